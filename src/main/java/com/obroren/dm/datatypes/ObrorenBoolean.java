package com.obroren.dm.datatypes;

/**
 * Booleans as the switch writes them.
 */
public class ObrorenBoolean {

    /**
     * True for "true", "yes" and "1" in any case, around spaces; false otherwise, also for null.
     */
    public static boolean toBooleanValue(String value) {
        if (value == null) {
            return false;
        }
        String s = value.trim();
        // Unlike Boolean.parseBoolean, this also counts "yes" and "1" as true. "0" and "no" give
        // false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }
}
