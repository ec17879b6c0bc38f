package com.zaldedor.sdk.matcher;

import android.content.Context;

import com.zaldedor.sdk.licensing.LicenseActivationException;

import java.util.Objects;

/**
 * Class to manage the license of the Matcher features
 */
public class MatcherLicenseManager
{
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    public long getPtr()
    {
        return ptr;
    }

    public MatcherLicenseManager()
    {
        // If nCreate throws, ptr stays 0 and finalize passes 0 to nDestroy.
        ptr = 0;
        ptr = nCreate();
    }

    public MatcherLicenseManager(MatcherLicenseManager other)
    {
        ptr = 0;
        Objects.requireNonNull(other);
        ptr = nCreate2(other.ptr);
    }

    /**
     * Creates a Matcher License Manager with the string in order to enable the matcher and Android Context
     * @param licenseData Matcher License that contains the features to enable
     * @param context Context of the Android app using the library
     */
    public MatcherLicenseManager(String licenseData, Context context) throws LicenseActivationException
    {
        // If nCreate or setLicenseData throws, this object is still finalized with whatever ptr
        // holds, which is 0 if nCreate never returned.
        ptr = 0;
        Objects.requireNonNull(licenseData);
        Objects.requireNonNull(context);
        ptr = nCreate();
        // The int result is discarded here. Call setLicenseData directly to read the code.
        setLicenseData(licenseData, context);
    }

    /**
     * Destroy the object from internal memory
     * @throws Throwable
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        nDestroy(ptr);
    }

    /**
     * set a new matcher license to activate
     * @param licenseData Matcher License that contains the features to enable
     * @param context Context of the Android app using the library
     * @return result code
     */
    public int setLicenseData(String licenseData, Context context)
    {
        Objects.requireNonNull(licenseData);
        Objects.requireNonNull(context);
        // Returns the native result code as is. No mapping to LicenseExceptionType is done here.
        return nSetLicenseData(ptr, licenseData, context);
    }

    /**
     * Generate a license request for this device
     * @param context Context of the Android app using the library
     * @return Request license
     * @throws LicenseActivationException
     */
    public String getLicenseRequest(Context context) throws LicenseActivationException
    {
        Objects.requireNonNull(context);
        // Null context is rejected before the native call, which receives it unchanged.
        return nGenerateLicenseRequest(ptr, context);
    }

    /**
     * Generate a license request for the device
     * @param context Context of the Android app using the library
     * @return Request license
     * @throws LicenseActivationException
     */
    public static String generateLicenseRequest(Context context) throws LicenseActivationException
    {
        Objects.requireNonNull(context);
        // A throwaway manager with no license data set. Its handle is released when it is
        // finalized.
        MatcherLicenseManager licenseManager = new MatcherLicenseManager();
        return licenseManager.getLicenseRequest(context);
    }

    /**
     * Return the expiration date in a license
     * @return Date in string format
     */
    public String getExpirationDate()
    {
        // Dates come back as native strings, unparsed.
        return nGetExpirationDate(ptr);
    }

    /**
     * Return the start date in a license
     * @return Date in string format
     */
    public String getStartDate()
    {
        return nGetStartDate(ptr);
    }

    /**
     * Return the package name in a license
     * @return package name configured in the license
     */
    public String getPackageName()
    {
        return nGetPackageName(ptr);
    }

    /**
     * Return the Licensee in a license
     * @return licensee name in the license
     */
    public String getLicensee()
    {
        return nGetLicensee(ptr);
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native void nDestroy(long ptr);
    private native int nSetLicenseData(long ptr, String value, Context context);
    private native String nGenerateLicenseRequest(long ptr, Context context);
    private native String nGetExpirationDate(long ptr);
    private native String nGetStartDate(long ptr);
    private native String nGetPackageName(long ptr);
    private native String nGetLicensee(long ptr);
}
