package com.solrator.identityGuard.mobilesc.sdk;

import android.net.Uri;

/**
 * LaunchUrlParams defines the functionality that can be defined on a launch URL.
 */
public class LaunchUrlParams
{
	private String mAction;
	
	private String mScheme;
	
	private Uri    mUri;
	
	/**
	 * Setters are package-private, so only this package fills these fields. Getters return null
	 * until then.
	 */
	void setUrl(Uri uri)
	{
		mUri = uri;
	}
	
	void setScheme(String scheme)
	{
		mScheme = scheme;
	}
	
	void setAction(String action)
	{
		mAction = action;
	}

	public String getAction()
	{
		return mAction;
	}

	public String getScheme()
	{
		return mScheme;
	}
	
	public Uri getUrl()
	{
		return mUri;
	}
}
