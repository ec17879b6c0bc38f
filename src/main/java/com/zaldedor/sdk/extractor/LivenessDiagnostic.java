/*
 * Names the outcomes of a liveness evaluation by codes 0 to 6, from NotRated through the Unsuccess
 * variants. LivenessResult stores the code from getValue and reads it back with getEnum, which
 * returns null for a code outside this range.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Result of the liveness evaluation.
 */
public enum LivenessDiagnostic {
    NotRated(0),
    PhotoDetected(1),
    LivenessDetected(2),
    Unsuccess(3),
    UnsuccessLowPerformance(4),
    UnsuccessGlasses(5),
    UnsuccessLight(6);

    private int _value;

    LivenessDiagnostic(int value) {
        this._value = value;
    }

    public static int getValue(LivenessDiagnostic value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static LivenessDiagnostic getEnum(int value) {
        LivenessDiagnostic[] array = LivenessDiagnostic.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
