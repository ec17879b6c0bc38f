/*
 * Pairs each extraction mode with a fixed integer code and converts both ways between the constant
 * and its code.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

public enum ExtractionMode
{
	Register(0),
    Authenticate(1);

    private ExtractionMode(int value)
    {
        this._value = value;
    }

    public static int getValue(ExtractionMode extractionMode)
    {
        Objects.requireNonNull(extractionMode);
        return extractionMode._value;
    }

    public static ExtractionMode getEnum(int value)
    {
        for (int i = 0; i < ExtractionMode.values().length; i++)
        {
        	if (ExtractionMode.values()[i]._value == value)
            {
                return ExtractionMode.values()[i];
            }
        }
        // Reached when no constant carries the code, for example getEnum(5) returns null.
        return null;
    }

    private int _value;
}
