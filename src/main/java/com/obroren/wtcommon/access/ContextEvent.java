package com.obroren.wtcommon.access;

import java.util.EventObject;

/**
 * A change of a context; the source is the context.
 */
public class ContextEvent extends EventObject {

    /**
     * EventObject throws IllegalArgumentException on a null source.
     */
    public ContextEvent(Object source) {
        super(source);
    }
}
