package com.obroren.wtcommon.access;

/**
 * A context decides the access of context aware entities and tells its
 * listeners when it changes.
 */
public interface Context {

    String getName();

    void addContextChangeListener(ContextListener l);

    /**
     * Drops every listener at once.
     */
    void removeAllContextChangeListener();

    void removeContextChangeListener(ContextListener l);

    void updateContext();

    /**
     * Returns Object; ADContext returns a UIPermission.
     */
    Object checkAccess(ContextAwareEntity entity);
}
