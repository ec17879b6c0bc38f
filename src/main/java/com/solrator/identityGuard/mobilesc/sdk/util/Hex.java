/*
 * Formats byte arrays and ints as lowercase hex.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

public class Hex {
    private Hex() {
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String bytesToHexString(byte[] buf) {
        char[] result = new char[buf.length * 2];
        int c = 0;
        for (byte b : buf) {
            // Masking after the shift removes sign extension: byte 0xAB (-85) >> 4 is -6, and -6 &
            // 0x0F is 0xA, giving "ab".
            result[c++] = HEX_DIGITS[(b >> 4) & 0x0F];
            result[c++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(result);
    }

    public static String intToHexString(int i, int minWidth) {
        int bufLen = 8; // enough hex digits for an int
        char[] buf = new char[bufLen];

        int cursor = bufLen;
        do {
            buf[--cursor] = HEX_DIGITS[i & 0x0F];
        } while ((i >>>= 4) != 0 || (bufLen - cursor < minWidth));
        return new String(buf, cursor, bufLen - cursor);
    }
}
