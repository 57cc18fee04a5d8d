package com.obroren.wtcommon.access;

import java.util.EventListener;

/**
 * Told when a context changes.
 */
public interface ContextListener extends EventListener {

    /**
     * ADContext.updateContext sends an event of its own private subtype.
     */
    void contextChanged(ContextEvent event);
}
