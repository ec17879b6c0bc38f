package com.zaldedor.sdk.extractor;

import java.util.Objects;

public class LivenessResult {
    /**
     * Native handle, destroyed in finalize whichever constructor set it.
     */
    private long ptr;

    static{
        // Loads the library at class initialization, so the native methods below resolve before
        // first use.
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Class constructor
     */
    public LivenessResult(){
        ptr = nCreate();
    }

    private native long nCreate();
    private native long nCreate2(long pLivenessResult);
    private native void nDestroy(long nClassPtr);

    /**
     * Returns the native liveness diagnostic value.
     * @return Liveness diagnostic value
     * @see LivenessDiagnostic
     */
    private native int nGetLivenessDiagnostic(long nClassPtr);

    /**
     * Sets the native liveness diagnostic value.
     * @param livenessDiagnostic
     * @see LivenessDiagnostic
     */
    private native void nSetLivenessDiagnostic(long nClassPtr, int livenessDiagnostic);

    /**
     * Returns the penalty.
     * @return Penalty
     */
    private native int nGetPenalty(long nClassPtr);

    /**
     * Sets the penalty.
     * @param nPenalty
     */
    private native void nSetPenalty(long nClassPtr, int nPenalty);

    /**
     * Class constructor
     * @param ptr Pointer object
     */
    public LivenessResult(long ptr) {
        // Takes over destruction of an existing handle. Wrapping the same handle in two instances
        // would destroy it twice.
        this.ptr = ptr;
    }

    public long getPtr() {
        return ptr;
    }

    /**
     * Returns the LivenessDiagnostic.
     * @return LivenessDiagnostic
     * @see LivenessDiagnostic
     */
    public LivenessDiagnostic getLivenessDiagnostic(){
        // Returns null when the native diagnostic matches no LivenessDiagnostic code.
        return LivenessDiagnostic.getEnum(nGetLivenessDiagnostic(ptr));
    }

    /**
     * Sets the LivenessDiagnostic.
     * @param livenessDiagnostic
     * @see LivenessDiagnostic
     */
    public void setLivenessDiagnostic(LivenessDiagnostic livenessDiagnostic){
        // A null argument throws NullPointerException before the native call.
        Objects.requireNonNull(livenessDiagnostic);
        nSetLivenessDiagnostic(ptr, LivenessDiagnostic.getValue(livenessDiagnostic));
    }

    /**
     * Returns the penalty.
     * @return Penalty
     */
    public int getPenalty(){
        return nGetPenalty(ptr);
    }

    /**
     * Sets the penalty.
     * @param nPenalty
     */
    public void setPenalty(int nPenalty){
        nSetPenalty(ptr, nPenalty);
    }

    /**
     * Class constructor
     * @param source LivenessResult object
     */

    public LivenessResult(LivenessResult source)
    {
        Objects.requireNonNull(source);
        // Gets a separate native object from nCreate2. This instance's finalize destroys it
        // independently of source.
        ptr = nCreate2(source.ptr);
    }

    @Override
    protected void finalize() throws Throwable {
        nDestroy(ptr);
        super.finalize();
    }
}
