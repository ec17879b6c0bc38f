package com.zaldedor.sdk.imaging;

import java.util.Objects;

/**
 * Codes start at 10000, and ImagingException maps an int code back through getEnum.
 */
public enum ImagingExceptionType
{
    /**
     * When a generic error occurs.
     */
    Undefined(10000),
    /**
     * When the image data is not in a valid format.
     */
    InvalidImage(10001),
    /**
     * When the ImageFormat is not valid.
     */
    InvalidImageFormat(10002);

    private int _value;
    /**
     * The codes are fixed per constant, so they stay the same whatever order the constants are
     * declared in.
     */
    ImagingExceptionType(int value)
    {
        this._value = value;
    }

    /**
     * Gets the value of an ImagingExceptionType instance
     *
     * @param imagingExceptionType The ImagingExceptionType instance
     * @return The value representing the instance
     * @throws NullPointerException
     */
    public static int getValue(ImagingExceptionType imagingExceptionType)
    {
        Objects.requireNonNull(imagingExceptionType);

        return imagingExceptionType._value;
    }
    /**
     * Gets an ImagingExceptionType instance from its value
     *
     * @param value An integer representing the ImagingExceptionType
     * @return A ImagingExceptionType instance
     */
    public static ImagingExceptionType getEnum(int value)
    {
        // Returns null for any code outside 10000 to 10002. For example, getEnum(0) is null, so an
        // ImagingException built from that code carries a null type.
        ImagingExceptionType[] imagingExceptionTypes = ImagingExceptionType.values();
        for (int i = 0; i < imagingExceptionTypes.length; i++)
        {
            if (imagingExceptionTypes[i]._value == value)
                return imagingExceptionTypes[i];
        }

        return null;
    }
}
