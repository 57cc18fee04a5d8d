package com.obroren.da.xml.wtpolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * One element of the policy file: its tag name and its attributes.
 */
public class XMLElement {
    private String name;
    /**
     * One value per name. A later setAttribute with the same name replaces the earlier value.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    public XMLElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for an attribute the element does not have.
     */
    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public String toString() {
        // e.g. "XMLElement[Entity{id=x}]".
        return "XMLElement[" + name + attributes + "]";
    }
}
