/*
 * Java wrapper over a native user info object, as returned by Matcher.evaluateUser, exposing an
 * eyeglasses score and a template score through native getters and setters on the handle in ptr.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public class UserInfo
{
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    private long ptr;

    public UserInfo()
    {
        ptr = nCreate();
    }

    /**
     * Adopts an existing native handle without creating one; finalize destroys it on collection.
     */
    public UserInfo(long ptr)
    {
        this.ptr = ptr;
    }

    public UserInfo( UserInfo other)
    {
        Objects.requireNonNull(other);
        this.ptr = nCreate2(other.ptr);
    }

    protected void finalize() throws Throwable
    {
        nDestroy(ptr);
        super.finalize();
    }

    public float getEyeGlassesScore()
    {
        return nGetEyeGlassesScore(ptr);
    }

    /**
     * Writes the score into the native object; the value is not range-checked on the Java side.
     */
    public void setEyeGlassesScore(float value)
    {
        nSetEyeGlassesScore(ptr, value);
    }

    public float getTemplateScore()
    {
        return nGetTemplateScore(ptr);
    }

    public void setTemplateScore(float value)
    {
        nSetTemplateScore(ptr, value);
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native void nDestroy(long ptr);
    private native float nGetEyeGlassesScore(long ptr);
    private native void nSetEyeGlassesScore(long ptr, float value);
    private native float nGetTemplateScore(long ptr);
    private native void nSetTemplateScore(long ptr, float value);
}
