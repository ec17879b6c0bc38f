package com.solrator.identityGuard.mobilesc.sdk;

/**
 * RegisterLaunchUrlParams defines the functionality that can be defined on a
 * registration launch URL.
 */
public class RegisterLaunchUrlParams extends LaunchUrlParams
{
	private String mRegistrationUrl;

	private String mSerialNumber;

	/**
	 * Package-private setters mean only this package populates the fields. Both getters return
	 * null until set.
	 */
	void setRegistrationUrl(String registrationUrl)
	{
		mRegistrationUrl = registrationUrl;
	}

	void setSerialNumber(String serialNumber)
	{
		mSerialNumber = serialNumber;
	}

	public String getRegistrationUrl()
	{
		return mRegistrationUrl;
	}

	public String getSerialNumber()
	{
		return mSerialNumber;
	}

}
