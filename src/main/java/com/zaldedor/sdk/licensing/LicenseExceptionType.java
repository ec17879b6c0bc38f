/*
 * Maps integer license error codes to named constants and back; getEnum performs the lookup used
 * by LicenseActivationException, and getValue returns the code for a constant.
 */
package com.zaldedor.sdk.licensing;

import java.util.Objects;

public enum LicenseExceptionType
{
    Undefined(0),
    InvalidLicenseFile(1),
    InvalidDate(2),
    InvalidKey(3),
    FeatureNotFound(4),
    InvalidHostId(5),
    TooEarlyDate(6),
    TooLateDate(7),
    BadVersion(8),
    UnexpectedNetworkError(9),
    NoNetworkHost(10),
    NetworkDeny(11),
    NotEnoughLicenses(12),
    BadSystemClock(13),
    VirtualDeny(14),
    NoNetworkFeature(15),
    /**
     * Codes skip 16, so getEnum(16) finds no constant and returns null.
     */
    HeartbeatLostLicense(17),
    SingleLock(18),
    ServerAuthenticationError(19),
    NetworkSendError(20),
    NetworkReceiveError(21),
    HALLicenseError(22),
    NotLocalFeature(23),
    HostIdNotAvailable(24),
    FeatureAlreadyCheckout(25),
    InvalidProductType(26);

    private int _value;
    LicenseExceptionType(int value)
    {
        this._value = value;
    }

    public static LicenseExceptionType getEnum(int value)
    {
        // Scans constants in declaration order and returns the first whose code equals value, e.g.
        // 3 gives InvalidKey; no match falls through to null.
        for (int i=0; i<LicenseExceptionType.values().length; i++) {
            if (LicenseExceptionType.values()[i]._value == value) {
                return LicenseExceptionType.values()[i];
            }
        }
        return null;
    }

    public static int getValue(LicenseExceptionType licenseExceptionType)
    {
        return Objects.requireNonNull(licenseExceptionType)._value;
    }

}
