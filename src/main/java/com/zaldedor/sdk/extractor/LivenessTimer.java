/*
 * Wraps a native liveness timer through the handle in ptr. Each public method passes ptr and its
 * arguments to the matching native call and returns the native result unchanged. The booleans from
 * setValues, add and isFull come from native code, and evaluate returns a LivenessTimerDiagnostic
 * that native code constructs. The native library is loaded when the class initialises.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class LivenessTimer {

    private long ptr;

    static{
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Class constructor
     */
    public LivenessTimer(){
        ptr = nCreate();
    }

    /**
     * Class constructor
     * @param source, LivenessTimer object
     */
    public LivenessTimer(LivenessTimer source){
        Objects.requireNonNull(source);
        ptr = nCreate2(source.ptr);
    }

    /**
     * Class constructor
     * @param ptr Pointer object
     */
    public LivenessTimer(long ptr){
        // Adopts a raw handle without copying it; finalize will destroy it, so it must not also be
        // owned by another wrapper.
        this.ptr = ptr;
    }

    public long getPtr(){
        return ptr;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native timer when the wrapper is collected; ptr must not be used afterwards.
        nDestroy(ptr);
        super.finalize();
    }

    private native long nCreate();
    private native long nCreate2(long lt);
    private native void nDestroy(long ltPtr);
    private native boolean nSetValues(long ltPtr, int nFps, int nTime);
    private native int nGetTimeLapse(long ltPtr);
    private native int nGetFps(long ltPtr);
    private native void nReset(long ltPtr);
    private native boolean nAdd(long ltPtr, int nNormalizedScore);
    private native boolean nIsFull(long ltPtr);
    private native LivenessTimerDiagnostic nEvaluate(long ltPtr);

    public boolean setValues(int nFps, int nTime)
    {
        return nSetValues(ptr, nFps, nTime);
    }
    public int getTimeLapse()
    {
        return nGetTimeLapse(ptr);
    }
    public int getFps()
    {
        return nGetFps(ptr);
    }
    public void reset()
    {
        nReset(ptr);
    }
    public boolean add(int score)
    {
        return nAdd(ptr, score);
    }
    public boolean isFull()
    {
        return nIsFull(ptr);
    }
    public LivenessTimerDiagnostic evaluate()
    {
        return nEvaluate(ptr);
    }
}
