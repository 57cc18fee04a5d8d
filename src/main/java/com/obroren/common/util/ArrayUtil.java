package com.obroren.common.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtil {

    /**
     * Readable text of the array's items; a null array prints as null.
     */
    public static String toString(Object[] array) {
        // Items are written with their toString, comma separated in brackets, such as [a, b].
        return Arrays.toString(array);
    }
}
