/*
 * Error categories for UserControlException, each with a fixed int code from 0 to 9; that code is
 * what gets written to parcels.
 */
package com.zaldedor.sdk.library;

public enum UserControlExceptionType {
    None(0),
    ExtractionLicenseError(1),
    UnexpectedCaptureError(2),
    ControlNotInitializedError(3),
    HardwareError(4),
    BadExtractorConfiguration(5),
    StoppedManually(6),
    Timeout(7),
    CameraPermissionDenied(8),
    SettingsPermissionDenied(9);

    private int _value;

    UserControlExceptionType(int Value) {
        this._value = Value;
    }

    public static int getValue(UserControlExceptionType value) {
        return value._value;
    }

    /**
     * Linear search; a code with no constant, such as 10, returns null.
     */
    public static UserControlExceptionType getEnum(int value) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i]._value == value)
                return values()[i];
        }
        return null;
    }
}
