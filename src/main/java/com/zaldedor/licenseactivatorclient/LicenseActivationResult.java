/*
 * Maps license-activation outcomes to the integer codes the service uses: 1 for success, 0 for
 * unknown, and negatives from -1 to -9 for specific failures.
 */
package com.zaldedor.licenseactivatorclient;

import java.util.Objects;

public enum LicenseActivationResult
{
    UnknownEror(0),
    InvalidActivationKeyFormat(-1),
    InvalidHostIdFormat		(-2),
    InvalidActivationkey(-3),
    InvalidHostId (-4),
    DatabaseError (-5),
    InvalidOrder(-6),
    ActivationError(-7),
    CommunicationError(-8),
    LicenseActivationCountExceeded(-9),
    Success (1)
    ;
    private int _value;
    LicenseActivationResult(int value) {
        this._value = value;
    }

    /**
     * A null argument throws NullPointerException.
     */
    public static int getValue(LicenseActivationResult licenseActivationResult)
    {
        Objects.requireNonNull(licenseActivationResult);
        return licenseActivationResult._value;
    }

    /**
     * Linear search over values(). A code that no constant carries, such as -10 or 2, returns
     * null.
     */
    public static LicenseActivationResult getEnum(int value)
    {
        for(int i = 0; i < com.zaldedor.licenseactivatorclient.LicenseActivationResult.values().length; i++)
        {
            if(com.zaldedor.licenseactivatorclient.LicenseActivationResult.values()[i]._value == value)
            {
                return com.zaldedor.licenseactivatorclient.LicenseActivationResult.values()[i];
            }
        }
        return null;
    }
}
