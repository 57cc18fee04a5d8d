package com.obroren.util;

import java.util.EventObject;

/**
 * A change of an element of a map; the source is the map, the value the element's new value.
 */
public class MapChangedEvent extends EventObject {

    /**
     * Final, so the new value is fixed when the event is made.
     */
    private final Object m_value;

    public MapChangedEvent(Object source, Object value) {
        super(source);
        m_value = value;
    }

    public Object getValue() {
        return m_value;
    }
}
