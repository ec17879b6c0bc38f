/*
 * Wraps a native template-information record through the handle in ptr, exposing an eyeglasses
 * score and a template score as floats read and written straight through native accessors. Like
 * the other wrappers here, it can allocate its own record, get one from nCreate2 given another
 * instance's handle, or adopt a raw handle. finalize destroys the held handle, and the native
 * library is loaded when the class initialises.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class TemplateInfo
{
    private long ptr;

    /**
     * Class constructor
     */
    public TemplateInfo(){
        ptr = nCreate();
    }

    /**
     * Class constructor
     * @param source, TemplateInfo object
     */
    public TemplateInfo(TemplateInfo source){
        Objects.requireNonNull(source);
        ptr = nCreate2(source.ptr);
    }

    /**
     * Class constructor
     * @param ptr, Pointer object
     */
    public TemplateInfo(long ptr){
        // Adopts the handle without copying it; finalize will later destroy it, so no other
        // wrapper should hold the same value.
        this.ptr = ptr;
    }

    public long getPtr(){
        return ptr;
    }

    @Override
    protected void finalize() throws Throwable {
        nDestroy(ptr);
        super.finalize();
    }

    private native long nCreate();
    private native long nCreate2(long tInfo);
    private native void nDestroy(long tInfoPtr);
    private native float nGetEyeGlassesScore(long tInfoPtr);
    private native void nSetEyeGlassesScore(long tInfoPtr, float fEyeGlassesScore);
    private native float nGetTemplateScore(long tInfoPtr);
    private native void nSetTemplateScore(long tInfoPtr, float fTemplateScore);

    public float getEyeGlassesScore(){
        return  nGetEyeGlassesScore(ptr);
    }
    public void setEyeGlassesScore(float fEyeGlassesScore){
        nSetEyeGlassesScore(ptr, fEyeGlassesScore);
    }
    public float getTemplateScore(){
        return  nGetTemplateScore(ptr);
    }
    public void setTemplateScore(float fTemplateScore){
        nSetTemplateScore(ptr, fTemplateScore);
    }

    static{
        System.loadLibrary("FPhi.Extractor");
    }
}
