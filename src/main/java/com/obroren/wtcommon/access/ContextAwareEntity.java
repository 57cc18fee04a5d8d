package com.obroren.wtcommon.access;

/**
 * A UI element whose access a context decides, known by its entity id.
 */
public interface ContextAwareEntity {

    /**
     * ADContext looks up the policy entity by this id and filters its debug output by it.
     */
    String getEntityID();
}
