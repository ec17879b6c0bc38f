/*
 * Keeps an ordered list of JSON values in a Vector and writes them out through toString. Reads go
 * through get, which throws on a bad index, or through opt, which returns null instead. getString
 * and getJSONObject are built on those two. toString uses JSONObject's escaping and its static
 * flag, so a non-zero flag there changes this output too.
 */
package com.solrator.identityGuard.mobilesc.sdk.json;

import java.util.Vector;

public class JSONArray implements JSON
{	
	private Vector vector;

	private static final String[] decodedStrings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};
	private static String decodeString(char[] stringBytes) {
		int n = stringBytes.length;
		for (int i = 0; i < n; i++) {
			int q = 0;
			switch (i % 5) {
				case 0:
					q = 23;
					break;
				case 1:
					q = 23;
					break;
				case 2:
					q = 32;
					break;
				case 3:
					q = 27;
					break;
				default:
					q = 14;
					break;
			}
			stringBytes[i] = (char) (stringBytes[i] ^ q);
		}
		return new String(stringBytes).intern();
	}

	private static char[] decodeChars(String encodedBytes) {
		char chars[] = encodedBytes.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (int) (((int) chars[0]) ^ (14));
		}
		return chars;
	}

	public JSONArray()
	{
		vector = new Vector();
	}

	public void add(Object obj) throws JSONException
	{
		// Any other type, such as Float or Short, is rejected here. Null is stored as it is,
		// whereas JSONObject stores its NULL marker instead.
		if(obj==null||obj instanceof Boolean||obj instanceof Integer||obj instanceof Long||obj instanceof Double||obj instanceof String||obj instanceof JSON){
			vector.addElement(obj);
		}
		else{
			throw new JSONException(decodedStrings[1]); 
		}
	}

	public Object get(int index) throws JSONException
	{
		// Checks the bounds first, so a bad index gives a JSONException with the index appended
		// rather than a runtime exception.
		if(index<0||index>=vector.size()){
			throw new JSONException(decodedStrings[3]+index); 
		}
		
		return vector.elementAt(index);
	}

	public JSONObject getJSONObject(int index) throws JSONException
	{
		// An element that is not a JSONObject makes the cast throw ClassCastException, not
		// JSONException. A null element comes back as null.
		return (JSONObject) get(index);
	}

	public String getString(int i) throws JSONException
	{
		Object obj=opt(i);
		// Reads through opt, so an out-of-range index, a null element and a non-String element all
		// end in the same JSONException.
		if(obj==null||!(obj instanceof String)){
			throw new JSONException(decodedStrings[0]+i); 
		}
		return (String)obj;
	}

	public int length()
	{
		return vector.size();
	}

	public Object opt(int i)
	{
		Object obj=null;
		try{
			obj=vector.get(i);	// obj stays null in the exception case
		}
		catch(ArrayIndexOutOfBoundsException ex){}
		return obj;	
	}

	public void put(Object obj) throws JSONException
	{
		add(obj);
	}

	@Override
	public int size()
	{
		return vector.size();
	}

	@Override
	public String toString()
	{
		// Reads the shared flag once, so the whole call sees a single value. When that value is
		// non-zero, the loop stops after the first element.
		int flag = JSONObject.flag;
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("");

		for (int i = 0,n=vector.size(); i < n; i++)
		{
			if (i != 0)
			{
				stringBuffer.append("");
			}

			Object obj = vector.elementAt(i);

			if (obj == null)
			{
				stringBuffer.append(decodedStrings[2]);
				if (flag != 0)
				{
					stringBuffer.append(obj.toString());
				}
			}
			else if (obj instanceof String)
			{
				// Strings go through JSONObject's escaping. Any other value prints through its own
				// toString, which also writes out nested arrays and objects.
				JSONObject.appendJsonString(stringBuffer,(String)obj);
				if (flag != 0)
				{
					stringBuffer.append(obj.toString());
				}
			}
			else
			{
				stringBuffer.append(obj.toString());
			}

			if (flag != 0)
			{
				break;
			}
		}

		stringBuffer.append("");

		return stringBuffer.toString();
	}
}
