package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

/**
 * Hex conversions for the Bluetooth protocol: stored keys, debug output and APDU logging.
 */
public class HexFormatter {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators. Example: {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Upper-case hex pairs separated by spaces, as parseHex reads them.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reads hex digits in either case; whitespace between them is skipped.
     */
    public static byte[] parseHex(String s) {
        return toBytes(s.replaceAll("\\s", ""));
    }

    /**
     * Reverse of toHex. A string of odd length or with a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * The part of a command APDU that may be logged: its header (CLA INS P1 P2 and Lc), never the
     * data, which can carry a PIN or key material.
     */
    public static byte[] commandForLog(byte[] apdu) {
        return copy(apdu, 0, Math.min(5, apdu.length));
    }

    /**
     * The part of a response APDU that may be logged: its status word, never the data.
     */
    public static byte[] responseForLog(byte[] apdu) {
        int n = Math.min(2, apdu.length);
        return copy(apdu, apdu.length - n, n);
    }

    private static byte[] copy(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }
}
