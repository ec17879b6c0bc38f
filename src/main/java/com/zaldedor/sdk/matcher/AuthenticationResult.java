/*
 * Java wrapper over a native authentication result held as a handle in ptr; every getter forwards
 * that handle to a native call, and finalize releases it when the object is garbage collected.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public class AuthenticationResult
{
    /**
     * Loads the native library when the class initializes, so the native methods below can be
     * linked before any constructor runs.
     */
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    public AuthenticationResult()
    {
        ptr = nCreate();
    }

    public AuthenticationResult(boolean isPositiveMatch, double similarity)
    {
        ptr = nCreate3(isPositiveMatch, similarity);
    }

    /**
     * Wraps an existing native handle without creating a new one; finalize destroys it when this
     * object is collected.
     */
    public AuthenticationResult(long ptr)
    {
        this.ptr = ptr;
    }

    public AuthenticationResult( AuthenticationResult other) throws MatcherException
    {
        Objects.requireNonNull(other);
        this.ptr = nCreate2(other.ptr);
    }

    protected void finalize() throws Throwable
    {
        nDestroy(ptr);
        super.finalize();
    }

    public boolean getIsPositiveMatch()
    {
        return nGetIsPositiveMatch(ptr);
    }

    public double getSimilarity()
    {
        return nGetSimilarity(ptr);
    }

    public boolean getValidTimeStamp()
    {
        return nGetValidTimeStamp(ptr);
    }

    public byte[] getRetrainedUser()
    {
        return nGetRetrainedUser(ptr);
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native long nCreate3(boolean isPositiveMatch, double similarity);
    private native void nDestroy(long ptr);
    private native boolean nGetIsPositiveMatch(long ptr);
    private native double nGetSimilarity(long ptr);
    private native boolean nGetValidTimeStamp(long ptr);
    private native byte[] nGetRetrainedUser(long ptr);
}
