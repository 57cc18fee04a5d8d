package com.obroren.wtcommon.debug;

/**
 * The modules that log through WTLogger.
 */
public enum WTModule {
    /**
     * These names become part of logger names, so renaming a constant renames its logger.
     */
    ContextControl,
    DataAccess
}
