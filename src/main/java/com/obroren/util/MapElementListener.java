package com.obroren.util;

import java.util.EventListener;

/**
 * Told when an element of a watched map changes.
 */
public interface MapElementListener extends EventListener {

    /**
     * Called with the map as the source and the element's new value.
     */
    void mapChanged(MapChangedEvent e);
}
