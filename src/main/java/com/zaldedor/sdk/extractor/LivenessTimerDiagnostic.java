/*
 * Wraps a native diagnostic record through the handle in ptr, holding a float relative FPS error
 * and an int performance goodness. Each value is read and written by forwarding ptr to a native
 * accessor. Instances come from the default constructor, from nCreate2 given another diagnostic's
 * handle, or by adopting a raw handle. In every case finalize destroys whichever handle is held.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class LivenessTimerDiagnostic {

    private long ptr;

    static{
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Class constructor
     */
    public LivenessTimerDiagnostic(){
        ptr = nCreate();
    }

    /**
     * Class constructor
     * @param source LivenessTimerDiagnostic object
     */
    public LivenessTimerDiagnostic(LivenessTimerDiagnostic source) {
        Objects.requireNonNull(source);
        ptr = nCreate2(source.ptr);
    }


    /**
     * Class constructor
     * @param ptr Pointer object
     */
    public LivenessTimerDiagnostic(long ptr) {
        // Adopts the handle as is, so this wrapper's finalizer becomes responsible for destroying
        // it.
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
    private native long nCreate2(long ltd);
    private native void nDestroy(long ltdPtr);
    private native float nGetRelativeFpsError(long ltdPtr);
    private native void nSetRelativeFpsError(long ltdPtr, float fRelativeFPSError);
    private native int nGetPerformanceGoodness(long ltdPtr);
    private native void nSetPerformanceGoodness(long ltdPtr, int nPerformanceGoodness);

    public float getRelativeFpsError()
    {
        return nGetRelativeFpsError(ptr);
    }
    public void setRelativeFpsError(float fRelativeFPSError)
    {
        nSetRelativeFpsError(ptr, fRelativeFPSError);
    }
    /**
     * The native int is widened to float on return, so setting 7 reads back as 7.0f.
     */
    public float getPerformanceGoodness()
    {
        return nGetPerformanceGoodness(ptr);
    }
    public void setPerformanceGoodness(int nPerformanceGoodness)
    {
        nSetPerformanceGoodness(ptr, nPerformanceGoodness);
    }
}
