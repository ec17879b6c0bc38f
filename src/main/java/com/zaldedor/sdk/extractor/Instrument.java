/*
 * Gives static access to native instrumentation. Named times and values come back as maps from
 * name to double, and setValue passes one named value to the native library, which is loaded when
 * the class initialises.
 */
package com.zaldedor.sdk.extractor;

import java.util.HashMap;

public class Instrument {
    private long ptr;

    private static native HashMap<String,Double> nGetTimes();
    private static native HashMap<String,Double> nGetValues();
    private static native void nSetValue(String name, double value);

    public static HashMap<String,Double> getTimes(){
        return nGetTimes();
    }

    public static HashMap<String,Double> getValues(){
        return nGetValues();
    }

    public static void setValue(String name, double value){
        nSetValue(name, value);
    }

    static{
        System.loadLibrary("FPhi.Extractor");
    }
}
