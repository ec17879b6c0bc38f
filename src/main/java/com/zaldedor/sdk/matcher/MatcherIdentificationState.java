/*
 * Names the three states of a 1:N identification, NotStarted, InProgress and Finished, which
 * Matcher.getMatcherIdentificationState converts from the native code with getEnum.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public enum MatcherIdentificationState
{
    NotStarted(0),
    InProgress(1),
    Finished(2);

    private int _value;

    MatcherIdentificationState(int value)
    {
        this._value = value;
    }

    public static int getValue(MatcherIdentificationState matcherIdentificationState)
    {
        return Objects.requireNonNull(matcherIdentificationState)._value;
    }

    public static MatcherIdentificationState getEnum(int value)
    {
        // Returns the constant whose code equals value, e.g. 1 gives InProgress, or null for
        // anything outside 0 to 2.
        for (int i=0; i<MatcherIdentificationState.values().length; i++) {
            if (MatcherIdentificationState.values()[i]._value == value) {
                return MatcherIdentificationState.values()[i];
            }
        }
        return null;
    }
}
