package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.util.Base64;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stateless helpers for smart card APDUs, hex and JSON byte conversion, CPLC chip ids and string
 * escaping.
 */
public class SCUtils {
    //
    // static binary constants
    //
    public static final byte[] SELECT_CARD_MGR_REQUEST = new byte[]{
            0x00,           // class byte
            (byte) 0xA4,    // instruction Select File
            0x04,           // select by AID
            0x00,           // first occurrence
            0x07,           // length in bytes of AID
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00};     // AID bytes

    /**
     * Requests data object 9F7F, the tag the CPLC readers below strip when the response still
     * carries it; an Le of 0 asks for the full response.
     */
    public static final byte[] CARD_INFO_REQUEST = new byte[]{
            (byte) 0x80, // class byte
            (byte) 0xCA, // instruction
            (byte) 0x9F, // tag 1 byte
            (byte) 0x7F, // tag 2 byte
            (byte) 0x00};      // le

    /**
     * Calculates a CRC-32 from an array of bytes.
     *
     * @param buf buffer to checksum
     * @return CRC-32
     */
    private static int crc32(byte[] buf) {
        // initial crc-32 value: all bits set
        int crc = 0xffffffff;
        // Iterate over input buffer
        for (byte bt : buf) {
            // XOR value in
            int tmp = (crc ^ bt) & 0xff;

            // Eight steps consume one input byte, least significant bit first, using the reflected
            // CRC-32 polynomial; the standard check input "123456789" gives 0xCBF43926.
            for (int i = 0; i < 8; i++) {
                boolean b = ((tmp & 0x01) == 0x01);
                tmp >>>= 1;
                if (b) tmp = tmp ^ 0xEDB88320;
            }

            // shift out the least significant byte
            crc >>>= 8;
            // XOR the computed value with the crc
            crc ^= tmp;
        }
        // invert
        crc = ~crc;

        // Returned as a signed int; callers mask what they need, as formatCplcChipUniqueId keeps
        // only the low byte.
        return crc;
    }

    /**
     * Converts a byte to a two digit hex characters.
     *
     * @param i the byte
     * @return string of two hex characters for byte
     */
    private static String toHexByte(int i) {
        // Only the low 8 bits of i are used and the result is always two characters, so 0x0A gives
        // "0A" and 0x1F2 gives "F2".
        String str1 = Integer.toHexString((i & 0xF0) >> 4);
        String str2 = Integer.toHexString(i & 0x0F);
        return (str1 + str2).toUpperCase();
    }

    /**
     * Lower-case, two digits per byte, each followed by a space, including the last, so {0x0A,
     * 0xFF} gives "0a ff ". Null returns a message instead of throwing.
     */
    public static String arrayToHexStr(byte[] array) {
        StringBuffer sb = new StringBuffer();
        if (array == null) {
            return sb.append("Array is null").toString();
        }
        for (int i = 0; i < array.length; i++) {
            int b = array[i] & 0xFF;
            String hx = Integer.toHexString(b);
            if (hx.length() == 1) {
                sb.append(0);
            }
            sb.append(hx);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Lower-case with no separators; a null array throws NullPointerException.
     */
    public static String asHex(byte[] in) {
        final char[] HEX_DIGITS_LOWER = "0123456789abcdef".toCharArray();
        char[] out = new char[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            out[i * 2] = HEX_DIGITS_LOWER[(in[i] & 0xF0) >>> 4];
            out[i * 2 + 1] = HEX_DIGITS_LOWER[(in[i] & 0x0F)];
        }
        return new String(out);
    }

    /**
     * Convert a 32 bit integer value to 8 hex characters.
     *
     * @param i integer
     * @return hex characters
     */
    private static String toHex32(int i) {
        // Each nibble is converted on its own so leading zeros survive and the result is always
        // eight characters. The extra & 0x0F on the top nibble drops the sign bits that >> copies
        // in for negative values, so 0x80000001 gives "80000001".
        String str8 = Integer.toHexString((i & 0xF0000000) >> 28 & 0x0F);
        String str7 = Integer.toHexString((i & 0x0F000000) >> 24);
        String str6 = Integer.toHexString((i & 0x00F00000) >> 20);
        String str5 = Integer.toHexString((i & 0x000F0000) >> 16);
        String str4 = Integer.toHexString((i & 0x0000F000) >> 12);
        String str3 = Integer.toHexString((i & 0x00000F00) >> 8);
        String str2 = Integer.toHexString((i & 0x000000F0) >> 4);
        String str1 = Integer.toHexString(i & 0x0000000F);
        return (str8 + str7 + str6 + str5 + str4 + str3 + str2 + str1).toUpperCase();
    }

    /**
     * Utility method to verify that a data array contains a success status code.
     *
     * @param data data array
     * @return true if success code at the end of array
     */
    static boolean isSuccessStatus(byte[] data) {
        // The status word is the last two bytes of an APDU response. Only 90 00 counts as success;
        // null or arrays shorter than two bytes return false.
        if ((data != null) && (data.length >= 2)) {
            byte[] sw = {(byte) 0x90, (byte) 0x0};
            byte[] retSW = Arrays.copyOfRange(data, data.length - 2, data.length);
            if (Arrays.equals(sw, retSW)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a byte array to a string that is a representation of each byte
     * converted to a two digit hex character.
     *
     * @param bytes byte array
     * @return hex string
     */
    public static String byteArrayToHexString(byte[] bytes) {
        // Upper-case with no separators, so {0x0A, 0xFF} gives "0AFF"; a null array throws.
        final int len = bytes.length;
        // create and initialize the string builder
        StringBuilder strBuilder = new StringBuilder(len * 2);
        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            // add a 0 as the first character if value < 16
            if (v < 16) {
                strBuilder.append('0');
            }
            // add the hex character
            strBuilder.append(Integer.toHexString(v));
        }
        // return string (uppercase)
        return strBuilder.toString().toUpperCase();
    }

    /**
     * Converts a byte array to a JSON array string representation where each byte is
     * represented as an integer.
     *
     * @param bytes byte array
     * @return JSON containing an array of integers
     */
    public static String byteArrayToJsonIntArray(byte[] bytes) {
        // Bytes are written unsigned, 0 to 255, so {0x01, (byte) 0xFF} gives "[1,255]"; null or
        // empty input gives "[]".
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("[");

        if (bytes != null) {
            // for each value
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                strBuilder.append(v);
                if (i < (bytes.length - 1)) {
                    strBuilder.append(",");
                }
            }
        }
        strBuilder.append("]");

        return strBuilder.toString();
    }

    /**
     * Converts a byte array to a JSONArray where each byte is
     * represented as an integer.
     *
     * @param bytes byte array
     * @return JSONArray of integers
     */
    public static JSONArray byteArrayToJsonSimpleIntArray(byte[] bytes) {
        // Same unsigned values as byteArrayToJsonIntArray; null input gives an empty JSONArray.
        JSONArray jsArray = new JSONArray();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                jsArray.put(v);
            }
        }
        return jsArray;
    }

    /**
     * Read the period CPLC field from a CPLC in byte array format.
     *
     * @param cplc cplc data
     * @return CPLC period field
     */
    private static int readPeriodField(byte[] cplc) {
        // Data shorter than 10 bytes yields 0 rather than an exception.
        if (cplc.length < 10) {
            return 0;
        }
        // strip the wrapping tlv if included
        int offset = 0;
        // The first two bytes, read big-endian, are compared with the 9F7F wrapper tag; when it
        // matches, skipping the two tag bytes and one length byte puts offset at the first CPLC
        // field.
        final int tlvTag = (((cplc[0] & 0xFF) << 8)) | (0xFF & cplc[1]);
        if (tlvTag == 0x9F7F) {
            offset = 3;
        }
        if (cplc.length - offset < 10) {
            return 0;
        }
        // Period is the big-endian pair at offsets 16 and 17 past the wrapper.
        int msb = (cplc[offset + 16] & 0xFF) << 8;    // offset to the period field
        int lsb = (cplc[offset + 17] & 0xFF);
        return msb + lsb;
    }

    /**
     * Read the type CPLC field from a CPLC in byte array format.
     *
     * @param cplc cplc data
     * @return CPLC type field
     */
    private static int readTypeField(byte[] cplc) {
        if (cplc.length < 10) {
            return 0;
        }
        // strip the wrapping tlv if included
        int offset = 0;
        final int tlvTag = (((cplc[0] & 0xFF) << 8)) | (0xFF & cplc[1]);
        if (tlvTag == 0x9F7F) {
            offset = 3;
        }
        if (cplc.length - offset < 10) {
            return 0;
        }
        // Type is the big-endian pair at offsets 2 and 3.
        final int msb = (cplc[offset + 2] & 0xFF) << 8;    // offset to the type field
        final int lsb = (cplc[offset + 3] & 0xFF);
        return msb + lsb;
    }

    /**
     * Read the serial CPLC field from a CPLC in byte array format.
     *
     * @param cplc cplc data
     * @return CPLC serial field
     */
    private static int readSerialField(byte[] cplc) {
        if (cplc.length < 10) {
            return 0;
        }
        // strip the wrapping tlv if included
        int offset = 0;
        final int tlvTag = (((cplc[0] & 0xFF) << 8)) | (0xFF & cplc[1]);
        if (tlvTag == 0x9F7F) {
            offset = 3;
        }
        if (cplc.length - offset < 10) {
            return 0;
        }
        // Serial is four big-endian bytes at offsets 12 to 15; a top byte of 0x80 or more makes
        // the int negative, which toHex32 masks back to eight hex digits.
        int lsb = ((cplc[offset + 12] & 0xFF) << 24) +
                ((cplc[offset + 13] & 0xFF) << 16) +
                ((cplc[offset + 14] & 0xFF) << 8) +
                (cplc[offset + 15] & 0xFF);    // offset to the serial field
        return lsb;
    }

    /**
     * Read the date CPLC field from a CPLC in byte array format.
     *
     * @param cplc cplc data
     * @return CPLC date field
     */
    private static int readDateField(byte[] cplc) {
        if (cplc.length < 10) {
            return 0;
        }
        // strip the wrapping tlv if included
        int offset = 0;
        final int tlvTag = (((cplc[0] & 0xFF) << 8)) | (0xFF & cplc[1]);
        if (tlvTag == 0x9F7F) {
            offset = 3;
        }
        if (cplc.length - offset < 10) {
            return 0;
        }
        // Date is the big-endian pair at offsets 10 and 11.
        int msb = (cplc[offset + 10] & 0xFF) << 8;    // offset to the date field
        int lsb = (cplc[offset + 11] & 0xFF);
        return msb + lsb;
    }

    /**
     * Read the fabricator CPLC field from a CPLC in byte array format.
     *
     * @param cplc cplc data
     * @return CPLC fabricator field
     */
    private static int readFabricatorField(byte[] cplc) {
        if (cplc.length < 10) {
            return 0;
        }
        // strip the wrapping tlv if included
        int offset = 0;
        final int tlvTag = (((cplc[0] & 0xFF) << 8)) | (0xFF & cplc[1]);
        if (tlvTag == 0x9F7F) {
            offset = 3;
        }
        if (cplc.length - offset < 10) {
            return 0;
        }
        // Fabricator is the big-endian pair at offsets 0 and 1.
        int msb = (cplc[offset + 0] & 0xFF) << 8;    // offset to the fabricator field
        int lsb = (cplc[offset + 1] & 0xFF);
        return msb + lsb;
    }

    /**
     * Convert a 16 bit integer value to 4 hex characters.
     *
     * @param i integer
     * @return hex characters
     */
    private static String toHex16(int i) {
        // Only the low 16 bits are used and the result is always four characters, so 0x42 gives
        // "0042".
        String str4 = Integer.toHexString((i & 0x0000F000) >> 12);
        String str3 = Integer.toHexString((i & 0x00000F00) >> 8);
        String str2 = Integer.toHexString((i & 0x000000F0) >> 4);
        String str1 = Integer.toHexString(i & 0x0000000F);
        return (str4 + str3 + str2 + str1).toUpperCase();
    }

    /**
     * Formats the IC Manufacturer chip's unique value from the values of the
     * specified CPLC data. The unique value consists of the following concatenated
     * like this:  ICFabricator + ICType + ICPeriod + ICDate + ICSerialNumber + Checksum
     * where each value is in hex, and
     * at the end is a checksum (low byte of the CRC-32 of all previous fields).
     *
     * @param cplcData CPLC Data
     * @return formatted unique id
     */
    public static String formatCplcChipUniqueId(byte[] cplcData) {
        // The id is fabricator, type, period, date (four hex characters each) and serial (eight),
        // 24 characters, plus two checksum characters, 26 in all. The CRC runs over the upper-case
        // hex text, not the raw CPLC bytes, so changing field order or letter case changes the
        // checksum. Data too short for the readers gives 24 zeros plus a checksum.
        final String cplcChipUniqueId;
        String buf;
        // parse out the values from the CPLC data
        int icFabricator = readFabricatorField(cplcData);
        int icType = readTypeField(cplcData);
        int icPeriod = readPeriodField(cplcData);
        int icDate = readDateField(cplcData);
        int icSerialNumber = readSerialField(cplcData);

        //
        // format as a 26 character unformatted chip unique id including checksum
        buf = toHex16(icFabricator) + toHex16(icType) + toHex16(icPeriod) + toHex16(icDate) + toHex32(icSerialNumber);
        // calculate and append the CRC checksum value
        buf += toHexByte((crc32(buf.getBytes()) & 0x000000FF));

        // return the formatted unique chip id
        cplcChipUniqueId = buf.toUpperCase();
        return cplcChipUniqueId;
    }

    /**
     * Format utc date.
     *
     * @param date the date
     * @return the string
     */
    public static String formatUTCDate(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat between threads. Locale.ENGLISH
        // keeps the output independent of the device locale, and UTC with a literal Z gives, for
        // example, "1970-01-01T00:00:00Z" for time 0.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Converts a hex string value into a byte array.
     *
     * @param str hex string
     * @return binary
     */
    public static byte[] fromHex(String str) {
        // An odd-length string gets a leading zero so "ABC" becomes {0x0A, 0xBC}.
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }

        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Gets the group of tags that correspond to the possible 4 key types on a PIV
     *
     * @param type The key type
     * @return container tag group
     */
    public static HashMap<String, String> getPivContainerTags(PIVKeyAndCertType type) {
        // Both values are text: keyReference such as "0x9a" and dataTag as a bracketed byte list.
        // An unlisted type returns null, so callers must check before use.
        String dataTag;
        String keyReference;

        HashMap<String, String> tagMap = new HashMap<String, String>();
        switch (type) {
            case PIV_AUTH:
                keyReference = "0x9a";
                dataTag = "[0x5f, 0xc1, 0x05]";
                break;
            case DIGITAL_SIGN:
                keyReference = "0x9c";
                dataTag = "[0x5f, 0xc1, 0x0A]";
                break;
            case CARD_AUTH:
                keyReference = "0x9e";
                dataTag = "[0x5f, 0xc1, 0x01]";
                break;
            case ENCRYPT:
                keyReference = "0x9d";
                dataTag = "[0x5f, 0xc1, 0x0B]";
                break;
            default:
                // Key type is not recognized
                return null;
        }
        tagMap.put("keyReference", keyReference);
        tagMap.put("dataTag", dataTag);
        return tagMap;
    }

    /**
     * Decompress byte [ ].
     *
     * @param zippedContent the zipped content
     * @return the byte [ ]
     * @throws IOException the io exception
     *
     */
    public static byte[] gunzip(byte[] zippedContent) throws IOException {
        // Null input returns null and malformed gzip data throws IOException; output is read in
        // 1024-byte chunks until end of stream.
        if (zippedContent == null) return null;

        ByteArrayInputStream bais = new ByteArrayInputStream(zippedContent);
        InputStream in = new GZIPInputStream(bais);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Defaults to prepending a zero byte, so the result is never negative.
     */
    public static BigInteger jsonIntArrayToBigInteger(JSONArray jsonArray) {
        return jsonIntArrayToBigInteger(jsonArray, true);
    }

    /**
     * Json int array to big integer big integer.
     *
     * @param jsonArray the json array
     * @param prependNullByte whether to prefix a leading zero byte
     * @return the big integer
     */
    public static BigInteger jsonIntArrayToBigInteger(JSONArray jsonArray, boolean prependNullByte) {
        // The leading zero keeps the top bit from being read as a sign: [255] gives 255 with it
        // and -1 without it. Each element is cut to its low 8 bits, so 256 becomes 0; string
        // elements are parsed as decimal, and other element types leave their byte 0.
        byte[] byteArray;

        // a leading 0x0 tells the BigInteger constructor that the
        // two's complement number is positive
        byteArray = new byte[jsonArray.length() + (prependNullByte ? 1 : 0)];
        byteArray[0] = 0;

        for (int j = 0; j < jsonArray.length(); j++) {
            Object obj = jsonArray.opt(j);
            if (obj instanceof String) {
                byteArray[j + (prependNullByte ? 1 : 0)] = Integer.valueOf((String) obj).byteValue();
            } else if (obj instanceof Integer) {
                byteArray[j + (prependNullByte ? 1 : 0)] = ((Integer) obj).byteValue();
            } else if (obj instanceof Long) {
                byteArray[j + (prependNullByte ? 1 : 0)] = ((Long) obj).byteValue();
            }

        }
        return new BigInteger(byteArray);
    }

    /**
     * Json int array to byte array byte [ ].
     *
     * @param response the response
     * @return the byte [ ]
     */
    public static byte[] jsonIntArrayToByteArray(String response) {

        // Accepts JSON array text; if that fails to parse, the whole text is tried as one decimal
        // number, else an empty array results. "[1,2]" gives {1, 2}, "7" gives {7} and "abc" gives
        // {}. A non-numeric string element inside a valid array throws NumberFormatException,
        // which is not caught here.
        byte[] byteArray;
        try {
            JSONArray jsonArray = new JSONArray(response);
            byteArray = new byte[jsonArray.length()];
            for (int j = 0; j < jsonArray.length(); j++) {
                Object obj = jsonArray.opt(j);
                if (obj instanceof String) {
                    byteArray[j] = Integer.valueOf((String) obj).byteValue();
                } else if (obj instanceof Integer) {
                    byteArray[j] = ((Integer) obj).byteValue();
                } else if (obj instanceof Long) {
                    byteArray[j] = ((Long) obj).byteValue();
                }

            }
        } catch (JSONException e) {
            try {
                byteArray = new byte[1];
                byteArray[0] = Integer.valueOf(response).byteValue();
            } catch (NumberFormatException ee) {
                byteArray = new byte[0];
            }
        }

        return byteArray;
    }

    /**
     * Json int array to byte array byte [ ].
     *
     * @param jsonArray the json array
     * @return the byte [ ]
     */
    public static byte[] jsonIntArrayToByteArray(JSONArray jsonArray) {

        // Same element rules as the String overload; a null array throws.
        byte[] byteArray;
        byteArray = new byte[jsonArray.length()];
        for (int j = 0; j < jsonArray.length(); j++) {
            Object obj = jsonArray.opt(j);
            if (obj instanceof String) {
                byteArray[j] = Integer.valueOf((String) obj).byteValue();
            } else if (obj instanceof Integer) {
                byteArray[j] = ((Integer) obj).byteValue();
            } else if (obj instanceof Long) {
                byteArray[j] = ((Long) obj).byteValue();
            }
        }
        return byteArray;
    }

    /**
     * The result is Base64 of 4 random bytes (8 characters) followed by Base64 of 16 random bytes
     * (24 characters), 32 ASCII bytes in all. NO_WRAP keeps line breaks out, and the 4-byte part
     * must stay first.
     */
    public static byte[] createSessionPin() {
        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[4];
        byte[] aes_seed = new byte[16];
        random.nextBytes(seed);
        random.nextBytes(aes_seed);

        SecretKeySpec aesKey = new SecretKeySpec(aes_seed, "AES");
        byte[] aesBytes = aesKey.getEncoded();
        aesBytes = Base64.encode(aesBytes, Base64.NO_WRAP);

        byte[] ccmSeed = Base64.encode(seed, Base64.NO_WRAP);

        byte[] sessionPin = new byte[aesBytes.length + ccmSeed.length];

        System.arraycopy(ccmSeed, 0, sessionPin, 0, ccmSeed.length);
        System.arraycopy(aesBytes, 0, sessionPin, ccmSeed.length, aesBytes.length);
        return sessionPin;
    }

    /**
     * Null input returns "". The search resumes after the inserted text, so a replacement
     * containing the original is not rescanned: replaceAll("aa", "a", "ab") gives "abab".
     */
    public static String replaceAll(String input, String original, String replaceBy) {
        if (input == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int startIndex = 0;
        while (true) {
            int index = input.indexOf(original, startIndex);
            if (index == -1) {
                return input;
            }
            result.append(input.substring(0, index));
            result.append(replaceBy);
            result.append(input.substring(original.length() + index));
            input = result.toString();
            result.delete(0, result.length());
            // continue searching after the inserted replacement
            startIndex = index + replaceBy.length();
        }
    }

    /**
     * Backslashes are always doubled. Only the quote matching q is escaped; any other q escapes
     * both kinds. For example, it's "x" with q = '\'' becomes it\'s "x". Null returns null.
     */
    public static String escapeStringForJavascript(String s, char q) {
        if (s == null)
            return null;
        boolean escapeSingleQuotes = true;
        boolean escapeDoubleQuotes = true;
        if (q == '\'')
            escapeDoubleQuotes = false;
        else if (q == '"')
            escapeSingleQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append('\\');
                    sb.append('\\');
                    break;
                case '\'':
                    if (escapeSingleQuotes)
                        sb.append('\\');
                    sb.append('\'');
                    break;
                case '\"':
                    if (escapeDoubleQuotes)
                        sb.append('\\');
                    sb.append('\"');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
// end class definition
