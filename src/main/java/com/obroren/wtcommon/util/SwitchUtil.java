package com.obroren.wtcommon.util;

import com.obroren.dm.datatypes.ObrorenBoolean;

import java.util.Map;

/**
 * Reads values of the records of switch pages.
 */
public class SwitchUtil {

    /**
     * The value as text; "" when the key is missing.
     */
    public static String getSafeStringValue(Map map, String key) {
        Object value = map.get(key);
        // Only a missing key or a null value gives "". Any other value gives its text.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The value as a boolean (see ObrorenBoolean); the default when the key is missing.
     */
    public static boolean getSafeBooleanValue(Map map, String key, boolean defaultValue) {
        Object value = map.get(key);
        // The default is used only for a null value, not for text that cannot be read as a
        // boolean.
        return value == null ? defaultValue : ObrorenBoolean.toBooleanValue(String.valueOf(value));
    }
}
