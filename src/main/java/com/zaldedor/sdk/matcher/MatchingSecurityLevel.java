package com.zaldedor.sdk.matcher;

import java.util.Objects;

/**
 * Matching security level in order to perform a match.
 */
public enum MatchingSecurityLevel
{
    /**
     * Matching security level in order to perform a Medium match.
     */
    MediumSecurityLevel(0),

    /**
     * Matching security level in order to perform a Medium High match.
     */
    MediumHighSecurityLevel(1),

    /**
     * Matching security level in order to perform a High match.
     */
    HighSecurityLevel(2),

    /**
     * Matching security level in order to perform a Very High match.
     */
    VeryHighSecurityLevel(3),

    /**
     * Matching security level in order to perform a Highest match.
     */
    HighestSecurityLevel(4);

    /**
     * Codes run 0 to 4 and reach native code through getValue. getEnum maps any other code, such
     * as 5, to null.
     */
    private int _value;
    MatchingSecurityLevel(int value)
    {
        this._value = value;
    }

    /**
     * Throws NullPointerException for null.
     */
    public static int getValue(MatchingSecurityLevel matchingSecurityLevel)
    {
        return Objects.requireNonNull(matchingSecurityLevel)._value;
    }

    public static MatchingSecurityLevel getEnum(int value)
    {
        for (int i=0; i<MatchingSecurityLevel.values().length; i++) {
            if (MatchingSecurityLevel.values()[i]._value == value) {
                return MatchingSecurityLevel.values()[i];
            }
        }
        return null;
    }
}
