/*
 * Holds one value of a multi-valued property with an optional type. Equality and hashing compare
 * the type and value as text.
 */
package com.obroren.transport;

import java.io.Serializable;

/**
 * One value of a multi-valued property, with its optional type (e.g. "AD0" for an adCapability
 * value).
 */
public class ValueMap implements Serializable {
    private String type;
    private String value;

    public ValueMap(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * String.valueOf turns null into "null", so two null types, or two null values, count as equal
     * without a separate null check.
     */
    public boolean equals(Object o) {
        return (o instanceof ValueMap) && String.valueOf(type).equals(String.valueOf(((ValueMap) o).type))
                && String.valueOf(value).equals(String.valueOf(((ValueMap) o).value));
    }

    public int hashCode() {
        return String.valueOf(type).hashCode() ^ String.valueOf(value).hashCode();
    }

    public String toString() {
        return (type != null ? type + ":" : "") + value;
    }
}
