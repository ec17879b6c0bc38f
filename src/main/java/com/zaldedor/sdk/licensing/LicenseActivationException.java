/*
 * Checked exception whose integer license error code is mapped to a LicenseExceptionType;
 * unmatched codes give null.
 */
package com.zaldedor.sdk.licensing;

public class LicenseActivationException extends Exception{
    private LicenseExceptionType exceptionType;

    public LicenseActivationException(int exceptionType)
    {
        this.exceptionType = LicenseExceptionType.getEnum(exceptionType);
    }

    public LicenseExceptionType getExceptionType() { return exceptionType; }
}
