package com.obroren.da;

import com.obroren.transport.Property;
import com.obroren.transport.ValueMap;
import com.obroren.wtcommon.access.SessionContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes CAL requests, the XML posted to the switch's cal.xml:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;Request opcode="GetInstance" txnId="7"&gt;          (txnId only in a transaction)
 * &lt;Operation opcode="GetInstance" class="Obroren_Account"&gt;
 * &lt;Property name="name"&gt;admin&lt;/Property&gt;
 * &lt;Property name="acl"&gt;&lt;Value&gt;admin,v,m&lt;/Value&gt;&lt;Value type="AD0"&gt;V&lt;/Value&gt;&lt;/Property&gt;
 * &lt;Association name="Obroren_TxnData"&gt;                 (association opcodes only)
 * &lt;Instance class="Obroren_Account"&gt;&lt;Property name="name"&gt;user&lt;/Property&gt;&lt;/Instance&gt;
 * &lt;/Association&gt;
 * &lt;/Operation&gt;
 * &lt;/Request&gt;
 * </pre>
 * The opcode names are OpCode's string values. A multi-opcode request ("Multi") has its header,
 * one Operation per request and the end tag. Without the request tag only the Operation is
 * written, and the xid is not used. A property with a List value is written as Value elements
 * (a ValueMap's type as the type attribute); a null value as an empty Property. Text and
 * attribute values are XML-escaped.
 */
public class DataFormatter {

    /**
     * @param session the session (not written)
     * @param includeRequestTag whether to write the whole request or only the Operation
     * @param xid the transaction id, or null
     * @param opcode the opcode name
     * @param clas the class operated on
     * @param props the properties, by name
     * @param association the association name, or null
     * @param dtos the associated instances, or null
     * @return the request text
     */
    public String format(SessionContext session, boolean includeRequestTag, String xid, String opcode, String clas,
            Map props, String association, List dtos) {
        StringBuffer sb = new StringBuffer();
        // Without the request tag neither the header nor the xid is written, so this Operation can
        // be placed inside a request built with formatRequestHeader and formatRequestEnd.
        if (includeRequestTag) {
            sb.append(formatRequestHeader(session, xid, opcode));
        }
        // A null opcode or class is written as an empty attribute, because escape maps null to "".
        sb.append("<Operation opcode=\"").append(escape(opcode)).append("\" class=\"").append(escape(clas))
                .append("\">\n");
        appendProperties(sb, props);
        // The Association element is written even when dtos is null or empty, and is then left
        // empty.
        if (association != null) {
            sb.append("<Association name=\"").append(escape(association)).append("\">\n");
            if (dtos != null) {
                for (Iterator it = dtos.iterator(); it.hasNext();) {
                    DTO dto = (DTO) it.next();
                    // Each Instance takes its class from its own DTO, not from clas.
                    sb.append("<Instance class=\"").append(escape(dto.getClassName())).append("\">\n");
                    appendProperties(sb, dto.getProperties());
                    sb.append("</Instance>\n");
                }
            }
            sb.append("</Association>\n");
        }
        sb.append("</Operation>\n");
        if (includeRequestTag) {
            sb.append(formatRequestEnd());
        }
        return sb.toString();
    }

    public String formatRequestHeader(SessionContext session, String xid, String opcode) {
        // A null xid leaves out the txnId attribute entirely. Example: opcode GetInstance with xid
        // 7 gives <Request opcode="GetInstance" txnId="7">. The session is not used.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Request opcode=\"" + escape(opcode) + "\""
                + (xid != null ? " txnId=\"" + escape(xid) + "\"" : "") + ">\n";
    }

    public String formatRequestEnd() {
        return "</Request>\n";
    }

    private void appendProperties(StringBuffer sb, Map props) {
        // A null map writes no Property elements.
        if (props == null) {
            return;
        }
        // Only the map's values are read. Each is cast to Property and written under its own name,
        // in the map's iteration order.
        for (Iterator it = props.values().iterator(); it.hasNext();) {
            Property p = (Property) it.next();
            sb.append("<Property name=\"").append(escape(p.getName())).append("\">");
            // The test is on getValue but the loop runs over getValues. Every item must be a
            // ValueMap or the cast throws.
            if (p.getValue() instanceof List) {
                for (Iterator vi = p.getValues().iterator(); vi.hasNext();) {
                    ValueMap vm = (ValueMap) vi.next();
                    // A null type leaves out the type attribute.
                    sb.append(vm.getType() != null ? "<Value type=\"" + escape(vm.getType()) + "\">" : "<Value>")
                            .append(escape(vm.getValue())).append("</Value>");
                }
            } else if (p.getValue() != null) {
                // A null value writes an empty element, <Property name="x"></Property>.
                sb.append(escape(p.getStringValue()));
            }
            sb.append("</Property>\n");
        }
    }

    /**
     * Escapes the XML special characters of text or an attribute value.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first, so the entities added after it are not escaped again. Example:
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Apostrophes are left alone; every attribute
        // here is double-quoted.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
