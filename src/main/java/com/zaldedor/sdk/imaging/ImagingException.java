/*
 * Checked exception that carries an ImagingExceptionType; the int constructor maps a numeric code
 * through getEnum, which yields null for an unknown code.
 */
package com.zaldedor.sdk.imaging;

public class ImagingException extends Exception
{
    private ImagingExceptionType exceptionType;

    public ImagingException(int exceptionType)
    {
        this.exceptionType = ImagingExceptionType.getEnum(exceptionType);
    }
    public ImagingException(ImagingExceptionType exceptionType)
    {
        this.exceptionType = exceptionType;
    }

    public ImagingExceptionType getExceptionType()
    {
        return this.exceptionType;
    }
}
