package com.zaldedor.sdk.matcher;

import java.util.Objects;

/**
 * Class to set configuration for the Matcher
 * Save the configuration of the matcher and can be queried
 */
public class MatcherConfigurationManager
{
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    /**
     * Raw native handle, read by Matcher. This object still owns it and destroys it in finalize.
     */
    public long getPtr() { return ptr; }

    public MatcherConfigurationManager()
    {
        ptr = nCreate();
    }

    public MatcherConfigurationManager( MatcherConfigurationManager other) throws MatcherException
    {
        Objects.requireNonNull(other);
        this.ptr = nCreate2(other.ptr);
    }

    public MatcherConfigurationManager(MatchingSecurityLevel matchingSecurityLevel, TemplateReliability templateReliability, MatcherLicenseManager licenseManager) throws MatcherException
    {
        // The handle exists before the setters run, so if a setter throws on a null argument,
        // finalize still releases it.
        this.ptr = nCreate();
        // The matcher type is always forced to Android here; this constructor offers no way to
        // choose it.
        this.setMatcherType(MatcherType.Android);
        this.setMatchingSecurityLevel(matchingSecurityLevel);
        this.setTemplateReliability(templateReliability);
        // Only licenseManager's handle is passed on. No Java reference to it is kept here.
        this.setMatcherLicenseManager(licenseManager);
    }

    protected void finalize() throws Throwable
    {
        nDestroy(ptr);
        super.finalize();
    }

    /**
     * Matching security level in order to perform a match.
     * @return {@link com.zaldedor.sdk.matcher.MatchingSecurityLevel
     * MatchingSecurityLevel} object with de chosen setting.
     * @throws MatcherException
     */
    public MatchingSecurityLevel getMatcherSecurityLevel() throws MatcherException
    {
        // Returns null if the native code is not a listed level.
        return MatchingSecurityLevel.getEnum(nGetMatchingSecurityLevel(ptr));
    }

    /**
     * Matching security level in order to perform a match.
     * @param value {@link MatchingSecurityLevel}
     * object with de chosen setting.
     * @throws MatcherException
     */
    public void setMatchingSecurityLevel(MatchingSecurityLevel value) throws MatcherException
    {
        // Null is rejected in Java. Native code stores the enum's int code, not the enum.
        nSetMatchingSecurityLevel(ptr, MatchingSecurityLevel.getValue(Objects.requireNonNull(value)));
    }

    /**
     * Reliability template in order to search the best template in the user profile collection.
     * @return {@link com.zaldedor.sdk.matcher.TemplateReliability
     * TemplateReliability} object with de chosen setting.
     * @throws MatcherException
     */
    public TemplateReliability getTemplateReliability() throws MatcherException
    {
        return TemplateReliability.getEnum(nGetTemplateReliability(ptr));
    }

    /**
     * Reliability template in order to search the best template in the user profile collection.
     * @param value  {@link com.zaldedor.sdk.matcher.TemplateReliability
     * TemplateReliability} object with de chosen setting.
     * @throws MatcherException
     */
    public void setTemplateReliability(TemplateReliability value) throws MatcherException
    {
        nSetTemplateReliability(ptr, TemplateReliability.getValue(Objects.requireNonNull(value)));
    }

    /**
     * Matcher type according of the target framework.
     * @return {@link com.zaldedor.sdk.matcher.MatcherType
     * MatcherType} object with de chosen setting.
     * @throws MatcherException
     */
    public MatcherType getMatcherType() throws MatcherException
    {
        // Returns null for a code outside 0 to 4.
        return MatcherType.getEnum(nGetMatcherType(ptr));
    }

    /**
     * Matcher type according of the target framework.
     * @param value  {@link com.zaldedor.sdk.matcher.MatcherType
     * MatcherType} object with de chosen setting.
     * @throws MatcherException
     */
    public void setMatcherType(MatcherType value) throws MatcherException
    {
        nSetMatcherType(ptr, MatcherType.getValue(Objects.requireNonNull(value)));
    }

    /**
     * The maximum elapsed time allowed for identifications.
     * @return elapsed time allowed
     * @throws MatcherException
     */
    public int getElapsedTimeAllowed() throws MatcherException
    {
        return nGetElapsedTimeAllowed(ptr);
    }

    /**
     * The maximum elapsed time allowed for identifications.
     * @param value  elapsed time allowed
     * @throws MatcherException
     */
    public void setElapsedTimeAllowed(int value) throws MatcherException
    {
        // Passed through unchecked. No range or unit is enforced on this side.
        nSetElapsedTimeAllowed(ptr, value);
    }

    /**
     *  License manager to set to the matcher
     * @param value  {@link MatcherLicenseManager}
     * */
    public void setMatcherLicenseManager(MatcherLicenseManager value)
    {
        Objects.requireNonNull(value);
        // Only the handle is passed, and value is not stored. Its own finalize still calls
        // nDestroy on that handle.
        nSetMatcherLicenseManager(ptr, value.getPtr());
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native void nDestroy(long ptr);
    private native int nGetMatchingSecurityLevel(long ptr);
    private native void nSetMatchingSecurityLevel(long ptr, int value);
    private native int nGetTemplateReliability(long ptr);
    private native void nSetTemplateReliability(long ptr, int value);
    private native int nGetMatcherType(long ptr);
    private native void nSetMatcherType(long ptr, int value);
    private native int nGetElapsedTimeAllowed(long ptr);
    private native void nSetElapsedTimeAllowed(long ptr, int value);
    private native void nSetMatcherLicenseManager(long ptr, long licManager);
}
