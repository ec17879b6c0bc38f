/*
 * Maps the extractor's numeric error codes to named constants, grouped in the 100xx and 101xx
 * ranges. getValue gives the code of a constant and rejects null. getEnum scans values() in
 * declaration order and returns the first constant whose code matches.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Error codes reported by the extractor.
 */
public enum ExtractorExceptionType {
    Undefined(10000),
    InvalidMinIOD(10001),
    InvalidMaxIOD(10002),
    InvalidQualityPrecision(10003),
    InvalidLivenessPrecision(10004),

    InvalidNumSamples(10101),
    InvalidNumPatterns(10102),
    DetectionProcessError(10103),
    ExtractionProcessNotStarted(10104),
    ExtractionProcessInProgress(10105),

    InvalidLeftEye(10106),
    InvalidRightEye(10107),
    InvalidEyes(10108),
    ExtractionProcessError(10109),
    InvalidLivenessSequence(10110);

    private int _value;

    ExtractorExceptionType(int value) {
        this._value = value;
    }

    public static int getValue(ExtractorExceptionType value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    /**
     * Returns null rather than throwing for a code no constant uses, such as 10005 or 10100.
     */
    public static ExtractorExceptionType getEnum(int value) {
        ExtractorExceptionType[] array = ExtractorExceptionType.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
