/*
 * Constants for the matcher type stored in a MatcherConfigurationManager, whose three-argument
 * constructor sets Android (code 4); getEnum maps codes back and returns null when none matches.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public enum MatcherType
{
    Any(0),
    Full(1),
    Windows(2),
    Silverlight(3),
    Android(4);

    private int _value;

    MatcherType(int value)
    {
        this._value = value;
    }

    public static int getValue(MatcherType matcherType)
    {
        return Objects.requireNonNull(matcherType)._value;
    }

    public static MatcherType getEnum(int value)
    {
        for (int i=0; i<MatcherType.values().length; i++) {
            if (MatcherType.values()[i]._value == value) {
                return MatcherType.values()[i];
            }
        }
        return null;
    }
}
