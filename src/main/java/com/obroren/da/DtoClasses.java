package com.obroren.da;

/**
 * The CAL classes requests may name, sorted (DaoImpl binary-searches them).
 */
public class DtoClasses {

    /**
     * Keep the names in ascending String order when adding one, since a binary search misses
     * entries of an unsorted array. Uppercase sorts before lowercase, so ADFilter precedes
     * Account.
     */
    public static final String[] classes = {
        "Obroren_ADFilter",
        "Obroren_Account",
        "Obroren_RBAC",
        "Obroren_Transaction",
        "Obroren_TxnResponse"
    };
}
