package com.meltarix.portal.android.lib.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class Array {

    private Array() {
    }

    /**
     * Concatenates the arrays in order into a new array of the first one's type.
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
