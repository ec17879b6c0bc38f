package com.solrator.identityGuard.mobilesc.sdk.json;

/**
 * A parsed JSON value of this package: a JSONObject or a JSONArray.
 */
public interface JSON
{
	int size();
}
