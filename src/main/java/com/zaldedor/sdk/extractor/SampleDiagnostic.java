/*
 * Per-sample detection outcomes with codes 0 to 10, where Ok is 0 and NotRated is 10. getValue
 * returns a constant's code and rejects null, while getEnum scans the constants in order and
 * returns null for a code with no match, such as 11.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Result of the evaluation of a single sample.
 */
public enum SampleDiagnostic {
    Ok(0),
    FaceNotFound(1),
    RightEyeNotFound(2),
    LeftEyeNotFound(3),
    EyesNotFound(4),
    FaceTooFar(5),
    FaceTooClose(6),
    TooCloseToWindowSide(7),
    AngleExceeded(8),
    QualityCheckFailed(9),
    NotRated(10);

    private int _value;

    SampleDiagnostic(int value) {
        this._value = value;
    }

    public static int getValue(SampleDiagnostic value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static SampleDiagnostic getEnum(int value) {
        SampleDiagnostic[] array = SampleDiagnostic.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
