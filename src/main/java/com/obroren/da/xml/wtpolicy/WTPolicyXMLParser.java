package com.obroren.da.xml.wtpolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the policy file: a root element holding one Entity element for each
 * UI element, its policy in the attributes.
 */
public class WTPolicyXMLParser {

    public static final String ENTITY = "Entity";

    /**
     * Returns the Entity elements in file order.
     */
    public List parse(InputStream in) throws Exception {
        final List<XMLElement> list = new ArrayList<XMLElement>();
        // Each call gets a new factory, parser and list, so separate calls share no state.
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                // Matched on the qualified name, with exact case. Other elements, the root
                // included, are skipped at any depth.
                if (ENTITY.equals(qName)) {
                    XMLElement e = new XMLElement(qName);
                    for (int i = 0; i < attrs.getLength(); i++) {
                        // Attributes are stored by qualified name, so a prefixed name keeps its
                        // prefix.
                        e.setAttribute(attrs.getQName(i), attrs.getValue(i));
                    }
                    list.add(e);
                }
            }
        });
        return list;
    }
}
