/*
 * Java wrapper over a native comparison result, one entry of the array
 * Matcher.getIdentificationResult returns, holding a user id, a match flag and a similarity; each
 * getter passes the handle in ptr to a native call, and finalize destroys the handle on
 * collection.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public class ComparisonResult
{
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    public ComparisonResult()
    {
        ptr = nCreate();
    }

    /**
     * Wraps an existing native handle without creating one; this object's finalize destroys it.
     */
    public ComparisonResult(long ptr)
    {
        this.ptr = ptr;
    }

    public ComparisonResult( ComparisonResult other) throws MatcherException
    {
        Objects.requireNonNull(other);
        this.ptr = nCreate2(other.ptr);
    }

    public ComparisonResult( String id, boolean isPositiveMatch, double similarity) throws MatcherException
    {
        // Only id is checked for null before the native call; isPositiveMatch and similarity are
        // passed through unchecked.
        Objects.requireNonNull(id);
        this.ptr = nCreate3(id,isPositiveMatch, similarity);
    }

    protected void finalize() throws Throwable
    {
        nDestroy(ptr);
        super.finalize();
    }

    public String getId()
    {
        return nGetId(ptr);
    }

    public boolean getIsPositiveMatch()
    {
        return nGetIsPositiveMatch(ptr);
    }

    public double getSimilarity()
    {
        return nGetSimilarity(ptr);
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native long nCreate3(String id, boolean isPositiveMatch, double similarity);
    private native void nDestroy(long ptr);
    private native String nGetId(long ptr);
    private native boolean nGetIsPositiveMatch(long ptr);
    private native double nGetSimilarity(long ptr);
}
