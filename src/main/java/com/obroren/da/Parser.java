package com.obroren.da;

import com.obroren.transport.ClassResponse;
import com.obroren.transport.OperationError;
import com.obroren.transport.OperationResponse;
import com.obroren.transport.Property;
import com.obroren.transport.TransportError;
import com.obroren.transport.TransportResponse;
import com.obroren.transport.ValueMap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads CAL responses (the JDK's SAX parser):
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;Response&gt;
 * &lt;Error code="-1"&gt;text&lt;/Error&gt;                      (optional top-level error)
 * &lt;Operation opcode="EnumerateInstances"&gt;              (one per operation of the request)
 * &lt;Instance class="Obroren_Account"&gt;
 * &lt;Property name="name"&gt;admin&lt;/Property&gt;
 * &lt;Property name="acl"&gt;&lt;Value&gt;admin,v,m&lt;/Value&gt;&lt;Value type="AD0"&gt;V&lt;/Value&gt;&lt;/Property&gt;
 * &lt;Error code="-5" warning="true"&gt;text&lt;/Error&gt;        (optional error, or warning)
 * &lt;PropertyError name="role"&gt;text&lt;/PropertyError&gt;   (optional, per refused property)
 * &lt;Association name="..."&gt;&lt;Instance class="..."&gt;...&lt;/Instance&gt;&lt;/Association&gt;
 * &lt;/Instance&gt;
 * &lt;/Operation&gt;
 * &lt;/Response&gt;
 * </pre>
 * A property's value is its text as a String, or with Value elements a List of ValueMap. The
 * answer to an association opcode is the source instance holding the associated instances in
 * its Association element. An instance in a transaction-in-progress error (code -9999) carries
 * "Id", "type", "owned" and "abortable"; a stale transaction (-9998) carries "Id". A request with
 * a txnId is answered with one Obroren_TxnResponse instance ("Id", "seqNum", "status" of Queued,
 * Progress, Done or Error, optional "statusString").
 */
public class Parser {
    private SAXParser saxParser;

    public Parser() throws ParserConfigurationException, SAXException {
        // One SAXParser per Parser. A SAXParser is not thread-safe, so one Parser must not parse
        // on two threads at once.
        saxParser = SAXParserFactory.newInstance().newSAXParser();
    }

    /**
     * @return a list whose first item is the TransportResponse
     */
    public List parse(String response) throws IOException, SAXException {
        // A new Handler on each call, so no state carries over from one response to the next.
        Handler handler = new Handler();
        saxParser.parse(new InputSource(new StringReader(response)), handler);
        // Well-formed XML without a Response element leaves response null.
        if (handler.response == null) {
            throw new SAXException("Not a CAL response");
        }
        List list = new ArrayList();
        list.add(handler.response);
        return list;
    }

    private static class Handler extends DefaultHandler {
        TransportResponse response;
        OperationResponse operation;
        /**
         * A stack of the open Instance elements, innermost first; instances nest through
         * Association elements.
         */
        LinkedList<ClassResponse> instances = new LinkedList<ClassResponse>();
        StringBuilder text = new StringBuilder();
        String name;
        List values;
        String valueType;
        int code;
        boolean warning;

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Text is cleared at every start tag, so an element's text is only what follows its
            // last child's start tag.
            text.setLength(0);
            if (qName.equals("Response")) {
                response = new TransportResponse();
            } else if (qName.equals("Operation")) {
                operation = new OperationResponse(atts.getValue("opcode"));
                response.addOperationResponse(operation);
            } else if (qName.equals("Instance")) {
                ClassResponse cr = new ClassResponse(atts.getValue("class"));
                // An outermost instance belongs to the operation. A nested one, inside an
                // Association, belongs to the enclosing instance.
                if (instances.isEmpty()) {
                    operation.addClassResponse(cr);
                } else {
                    instances.getFirst().addAssociationResponse(cr);
                }
                instances.addFirst(cr);
            } else if (qName.equals("Property") || qName.equals("PropertyError")) {
                name = atts.getValue("name");
                // values is reset so one property's Value list does not carry over to the next.
                values = null;
            } else if (qName.equals("Value")) {
                valueType = atts.getValue("type");
                if (values == null) {
                    values = new ArrayList();
                }
            } else if (qName.equals("Error")) {
                String c = atts.getValue("code");
                // A missing code gives 0. A code that is not a number throws NumberFormatException
                // out of parse.
                code = c != null ? Integer.parseInt(c.trim()) : 0;
                // Compared ignoring case; an absent attribute means false.
                warning = "true".equalsIgnoreCase(atts.getValue("warning"));
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            if (qName.equals("Instance")) {
                instances.removeFirst();
            } else if (qName.equals("Property")) {
                // With Value children the value is the List; otherwise it is the collected text as
                // a String, which is empty for an empty element.
                instances.getFirst().addProperty(new Property(name, values != null ? values : text.toString()));
            } else if (qName.equals("Value")) {
                values.add(new ValueMap(valueType, text.toString()));
                // Cleared after each Value so text between Values is not collected. The Property
                // then takes the List, not the text.
                text.setLength(0);
            } else if (qName.equals("PropertyError")) {
                instances.getFirst().addPropertyError(name, text.toString());
            } else if (qName.equals("Error")) {
                if (instances.isEmpty()) {
                    // An Error outside any Instance is the top-level error. Inside one, it belongs
                    // to the innermost open instance, with the code and warning read at its start
                    // tag.
                    response.setTopLevelError(new TransportError(code, text.toString()));
                } else {
                    instances.getFirst().setOperationError(new OperationError(code, text.toString(), warning));
                }
            }
        }
    }
}
