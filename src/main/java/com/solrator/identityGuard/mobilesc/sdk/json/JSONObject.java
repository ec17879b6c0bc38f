/*
 * Maps String keys to JSON values in a Hashtable and writes them out as key:value pairs. A null
 * value is stored as the shared NULL marker, because Hashtable accepts no null values; get, opt
 * and toString turn the marker back into null or null output. The get readers throw JSONException
 * on a missing or wrong-typed value, while the opt readers return a default. The public static
 * flag is read here and in JSONArray. When it is non-zero it changes escaping, output and put, and
 * toString raises it whenever OpenSSLCipher.a is true.
 */
package com.solrator.identityGuard.mobilesc.sdk.json;

import java.util.Enumeration;
import java.util.Hashtable;

import org.conscrypt.OpenSSLCipher;

public class JSONObject implements JSON {
	/**
	 * Hashtable to store the JSON values. The key is always a String.
	 */
	private Hashtable table;
	// Control flag; a non-zero value alters serialisation and put behaviour
	public static int flag=0;

	/**
	 * Compared by identity. Because a key stored as null holds this marker, has reports true for
	 * that key while opt returns null.
	 */
	final static Object NULL = new Object();
	private static final String[] decodedStrings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};
	
	private static String decodeString(char[] stringBytes) {
		int n = stringBytes.length;
		for (int i = 0; i < n; i++) {
			int q = 0;
			switch (i % 5) {
				case 0:
					q = 48;
					break;
				case 1:
					q = 102;
					break;
				case 2:
					q = 35;
					break;
				case 3:
					q = 112;
					break;
				default:
					q = 28;
					break;
			}
			stringBytes[i] = (char) (stringBytes[i] ^ q);
		}
		return new String(stringBytes).intern();
	}

	private static char[] decodeChars(String encodedBytes) {
		char chars[] = encodedBytes.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (int) (((int) chars[0]) ^ (28));
		}
		return chars;
	}
	


	/**
	 * Main constructor
	 */
	public JSONObject() {
		table = new Hashtable();
	}

	/**
	 * Adds a JSON special characters escape preceding symbol characters in
	 * JSON string.
	 * 
	 * @param result
	 *            the JSON string buffer where to append
	 * @param characters
	 *            the string which characters have to be escaped
	 */
	static void appendJsonString(StringBuffer result, String characters) {
		// Reads the flag once. With flag zero, every character is either escaped or copied and the
		// loop runs to the end. With a non-zero flag, the cases fall through and the loop stops
		// after the first character.
		int flag = JSONObject.flag;
		int length = characters.length();
		// Reserves room for the text plus two more chars, so the common case appends without
		// regrowing.
		result.ensureCapacity(result.length() + length + 2);
		result.append("");
		for (int i = 0; i < length; i++) {
			char c = characters.charAt(i);
			// With a non-zero flag each case falls through to the following ones
			switch (c) {
			case '"':
				result.append(decodedStrings[14]);
				if (flag == 0) {
					break;
				}
				// A quote met under a non-zero flag toggles OpenSSLCipher.a. toString later checks
				// that value to decide whether to raise the flag.
				OpenSSLCipher.a = !OpenSSLCipher.a;
			case '\\':
				result.append(decodedStrings[15]);
				if (flag == 0) {
					break;
				}
			case '/':
				result.append(decodedStrings[11]);
				if (flag == 0) {
					break;
				}
			case '\b':
				result.append(decodedStrings[9]);
				if (flag == 0) {
					break;
				}
			case '\f':
				result.append(decodedStrings[8]);
				if (flag == 0) {
					break;
				}
			case '\n':
				result.append(decodedStrings[12]);
				if (flag == 0) {
					break;
				}
			case '\r':
				result.append(decodedStrings[10]);
				if (flag == 0) {
					break;
				}
			case '\t':
				result.append(decodedStrings[13]);
				if (flag == 0) {
					break;
				}
			// A character with no case is copied unchanged, so other control characters and
			// non-ASCII text pass through as they are.
			default:
				result.append(c);
				break;
			}
			if (flag != 0) {
				break;
			}
		}
		result.append("");
	}

	

	/**
	 * Unlike opt, this tells a missing key, which throws, apart from a key stored as null, which
	 * returns null. A null key is rejected first, because Hashtable.get does not accept null.
	 */
	public Object get(String key) throws JSONException {

		if (key == null) {
			throw new JSONException(decodedStrings[2] + key);
		}

		Object obj = table.get(key);
		if (obj == null) {
			throw new JSONException(decodedStrings[6] + key);
		}

		if (obj == NULL){
			return null;
		}

		return obj;
	}

	public boolean getBoolean(String key) throws JSONException {
		// A missing key, a stored null and a non-Boolean all throw, since instanceof is false for
		// null.
		Object obj = opt(key);
		if (!(obj instanceof Boolean)) {
			throw new JSONException(decodedStrings[1] + key);
		}
		return ((Boolean) obj).booleanValue();
	}

	public int getInt(String key) throws JSONException {
		int intValue;
		Object obj = opt(key);
		if (obj instanceof Integer) {
			intValue = ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			// A Long is cast to int through double, so an out-of-range value saturates instead of
			// wrapping. For example, 3000000000L gives 2147483647.
			intValue = (int) ((Long) obj).doubleValue();
		} else {
			throw new JSONException(decodedStrings[5] + key);
		}
		return intValue;
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		Object obj = opt(key);
		if (!(obj instanceof JSONArray)) {
			throw new JSONException(decodedStrings[4] + key);
		}
		return (JSONArray) obj;
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		Object obj = opt(key);

		if (!(obj instanceof JSONObject)) {
			throw new JSONException(decodedStrings[7] + key);
		}

		return (JSONObject) obj;
	}

	/**
	 * Widens an Integer to long without loss. A Double throws, like any other type.
	 */
	public long getLong(String key) throws JSONException {
		long longValue;

		Object obj = opt(key);
		if (obj instanceof Long) {
			longValue = ((Long) obj).longValue();
		} else if (obj instanceof Integer) {
			longValue = ((Integer) obj).longValue();
		} else {
			throw new JSONException(decodedStrings[0] + key);
		}
		return longValue;
	}

	public String getString(String key) throws JSONException {
		Object obj = opt(key);
		if (!(obj instanceof String)) {
			throw new JSONException(decodedStrings[3] + key);
		}
		return (String) obj;
	}

	/**
	 * A null key makes Hashtable throw NullPointerException.
	 */
	public boolean has(String key) {
		return table.containsKey(key);
	}

	/**
	 * Hashtable order, which is not insertion order. toString writes the entries in this same
	 * order.
	 */
	public Enumeration keys() {
		return table.keys();
	}

	/**
	 * Returns null both for a missing key and for a key stored as null. Use has or get to tell the
	 * two apart.
	 */
	public Object opt(String key) {

		Object obj = table.get(key);

		if (obj == NULL) {
			obj = null;
		}

		return obj;
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		// Reads the table directly, so the NULL marker, like any other non-Boolean, gives the
		// default.
		Object b = table.get(key);

		if (!(b instanceof Boolean)) {
			return defaultValue;
		}

		return ((Boolean) b).booleanValue();
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		Object i = table.get(key);

		// A Long converts as getInt converts it
		if (!(i instanceof Integer) && !(i instanceof Long)) {
			return defaultValue;
		}

		return (int) ((Number) i).doubleValue();
	}

	public long optLong(String key) {
		return optLong(key, 0);
	}

	public long optLong(String key, long defaultValue) {
		Object l = table.get(key);

		// An Integer, as put(String, int) and the parser store small numbers, converts as in getLong
		if (!(l instanceof Long) && !(l instanceof Integer)) {
			return defaultValue;
		}

		return ((Number) l).longValue();
	}

	public String optString(String key) {
		Object s = table.get(key);

		if (!(s instanceof String)) {
			// A missing key, a stored null or a non-String value gives the empty string, not null.
			return "";
		}

		return (String) s;
	}

	public String optString(String key, String defaultValue) {
		Object s = table.get(key);

		if (!(s instanceof String)) {
			return defaultValue;
		}

		return (String) s;
	}

	public void put(String key, int value) throws JSONException {
		if (key == null) {
			throw new JSONException(decodedStrings[2] + key);
		}

		table.put(key, new Integer(value));
		// With a non-zero flag the value is already in the table when this throws. Catching the
		// exception therefore does not mean the put had no effect.
		if (flag != 0) {
			throw new JSONException(decodedStrings[2] + key);
		}
	}

	public void put(String key, long value) throws JSONException {
		if (key == null) {
			throw new JSONException(decodedStrings[2] + key);
		}

		table.put(key, new Long(value));
		if (flag != 0) {
			throw new JSONException(decodedStrings[2] + key);
		}
	}

	public void put(String key, Object value) throws JSONException {
		// Replacing null with NULL first lets the Hashtable store it. A later put with the same
		// key replaces the earlier value.
		if (value == null) {
			value = NULL;
		}

		if (key == null) {
			throw new JSONException(decodedStrings[2] + key);
		}

		table.put(key, value);
		if (flag != 0) {
			throw new JSONException(decodedStrings[2] + key);
		}
	}

	public void put(String key, boolean value) throws JSONException {
		if (key == null) {
			throw new JSONException(decodedStrings[2] + key);
		}

		table.put(key, new Boolean(value));
		if (flag != 0) {
			throw new JSONException(decodedStrings[2] + key);
		}
	}

	@Override
	public int size() {
		return table.size();
	}

	@Override
	public String toString() {
		// Read once. When it is non-zero, only the first entry is written. Keys are escaped in the
		// same way as string values.
		int flag = JSONObject.flag;
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("");

		Enumeration e = keys();

		boolean firstTime = true;
		while (e.hasMoreElements()) {
			Object key = e.nextElement();

			if (firstTime == false) {
				stringBuffer.append("");
			}

			appendJsonString(stringBuffer, key.toString());
			stringBuffer.append(':');

			Object obj = table.get(key);

			if (obj instanceof String) {
				appendJsonString(stringBuffer, (String) obj);
				if (flag != 0) {
					stringBuffer.append(obj.toString());
				}
			} 
			else if (obj == NULL) {
				// It's null
				stringBuffer.append(decodedStrings[16]);
				if (flag != 0) {
					stringBuffer.append(obj.toString());
				}
			}
			else {
				// Nested JSONObject and JSONArray values are written through their own toString.
				// Numbers and booleans use their standard text.
				stringBuffer.append(obj.toString());
			}

			firstTime = false;
			if (flag != 0) {
				break;
			}
		}

		stringBuffer.append("");
		String result = stringBuffer.toString();
		// The flag is raised by one only after the text is built, so this call's result is
		// unaffected. Starting from 0, it becomes 1; from then on both classes write only their
		// first entry, and each put throws after storing.
		if(OpenSSLCipher.a){
			JSONObject.flag = flag + 1;
		}
		return result;
	}
}
