/*
 * Wraps java.util.logging with one logger per module, named "com.obroren." plus the module name,
 * created the first time it is asked for and then cached. trace writes at FINEST, debug at FINE,
 * warn at WARNING and error at SEVERE.
 */
package com.obroren.wtcommon.debug;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One logger per module, written through java.util.logging.
 */
public class WTLogger {

    private static final Map<WTModule, WTLogger> loggers = new EnumMap<WTModule, WTLogger>(WTModule.class);

    private Logger logger;

    private WTLogger(WTModule module) {
        logger = Logger.getLogger("com.obroren." + module.name());
    }

    /**
     * Synchronized because EnumMap is not thread-safe; without the lock, two threads could each
     * create and store their own wrapper for the same module.
     */
    public static synchronized WTLogger getLogger(WTModule module) {
        WTLogger l = loggers.get(module);
        if (l == null) {
            l = new WTLogger(module);
            loggers.put(module, l);
        }
        return l;
    }

    public void trace(String message) {
        logger.finest(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
