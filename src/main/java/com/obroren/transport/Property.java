package com.obroren.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named property of a CAL instance. The value is a String as read from a response, a List of
 * ValueMap for a multi-valued property, or any object set by the caller (written as its text).
 */
public class Property implements Serializable {
    private String name;
    private Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as text; null when there is no value.
     */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    /**
     * A Number gives its int part. Other values are read from their text with the ends trimmed, so
     * " 42 " gives 42. Text that is not an integer throws NumberFormatException.
     */
    public int getIntValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(getStringValue().trim());
    }

    /**
     * True for Boolean.TRUE and for the text "true" in any case.
     */
    public boolean getBooleanValue() {
        // String.valueOf keeps a null value from throwing here. Null and any text but "true" give
        // false.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * The values as ValueMaps: the list of a multi-valued property, else one untyped value (none
     * when the value is null).
     */
    public List getValues() {
        List values = new ArrayList();
        if (value instanceof List) {
            for (Object o : (List) value) {
                // Entries that are not ValueMaps are wrapped untyped with their text, so the
                // result holds only ValueMaps.
                values.add(o instanceof ValueMap ? o : new ValueMap(null, String.valueOf(o)));
            }
        } else if (value != null) {
            values.add(new ValueMap(null, getStringValue()));
        }
        return values;
    }

    public boolean equals(Object o) {
        return (o instanceof Property) && Objects.equals(name, ((Property) o).name)
                && Objects.equals(value, ((Property) o).value);
    }

    public int hashCode() {
        // Built from the same two fields as equals, so equal properties have equal hashes.
        return Objects.hashCode(name) ^ Objects.hashCode(value);
    }

    public String toString() {
        return name + "=" + value;
    }
}
