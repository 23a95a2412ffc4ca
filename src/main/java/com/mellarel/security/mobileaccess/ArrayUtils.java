/*
 * Static byte array helpers; the private constructor keeps the class from being instantiated.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * Returns a new array holding the bytes of first followed by those of second.
     */
    @NonNull
    static byte[] concat(@NonNull byte[] first, @NonNull byte[] second) {
        // For example, two bytes then three give five. Lengths that add up past Integer.MAX_VALUE
        // wrap negative, and the allocation then throws.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
