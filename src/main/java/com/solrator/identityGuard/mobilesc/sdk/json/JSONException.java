/*
 * Checked exception with a message, thrown for bad keys, types or indexes.
 */
package com.solrator.identityGuard.mobilesc.sdk.json;

public class JSONException extends Exception
{
	private static final long serialVersionUID = -3788906005279847283L;

	public JSONException(String message)
	{
		super(message);
	}

}
