package com.obroren.wtcommon.debug;

/**
 * Debug lines of a module, written through WTLogger (data access).
 */
public class Debug {

    /**
     * Logged at FINE under the data access logger whatever the module; the module only tags the
     * line.
     */
    public static void print(String module, String message) {
        WTLogger.getLogger(WTModule.DataAccess).debug("[" + module + "] " + message);
    }
}
