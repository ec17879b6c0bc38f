/*
 * Maps matcher error codes, all between 20000 and 20107, to named constants, with getEnum for code
 * to constant and getValue for the reverse; MatcherException uses getEnum for its int constructor.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public enum  MatcherExceptionType
{
    Undefined(20000),
    InvalidSecurityLevel(20001),
    InvalidTemplateReliability(20002),
    InvalidMatcherType(20003),

    /**
     * Codes jump from 20003 to 20101, so values such as 20004 map to null in getEnum.
     */
    InvalidNumUsers(20101),
    InvalidNumResults(20102),
    InvalidTemplate(20103),
    InvalidUser(20104),

    IdentificationNotStarted(20105),
    IdentificationInProgress(20106),
    IdentificationFinished(20107);

    private int _value;

    MatcherExceptionType(int value)
    {
        this._value= value;
    }

    public static int getValue(MatcherExceptionType matcherExceptionType)
    {
        return Objects.requireNonNull(matcherExceptionType)._value;
    }

    public static MatcherExceptionType getEnum(int value)
    {
        for (int i=0; i<MatcherExceptionType.values().length; i++) {
            if (MatcherExceptionType.values()[i]._value == value) {
                return MatcherExceptionType.values()[i];
            }
        }
        return null;
    }
}
