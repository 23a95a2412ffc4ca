/*
 * Renders byte arrays as upper-case hexadecimal text.
 */
package com.dorrotro.android.client.utils;

/**
 * Conversions between binary data and its text forms.
 */
public final class TypeConverter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private TypeConverter() {
    }

    /**
     * Two upper-case hex digits per byte, for example {0x0A, 0xFF} gives "0AFF". Null gives null.
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        // The capacity is exact: each byte becomes two characters, so 3 bytes need 6.
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift sign-extends a negative byte, and the mask keeps only the high nibble. For
            // 0xFF, -1 >> 4 is -1, and & 0x0F gives 15, which is 'F'.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }
}
