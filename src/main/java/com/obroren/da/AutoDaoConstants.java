package com.obroren.da;

/**
 * Constants of the CAL data access.
 */
public class AutoDaoConstants {

    /**
     * The status of a transaction response whose request failed as a whole.
     */
    public static final String OBROREN_TXN_RESPONSE_TOP_LEVEL_ERROR = "TopLevelError";
}
