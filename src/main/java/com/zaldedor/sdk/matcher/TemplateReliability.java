/*
 * Template reliability settings, codes 0 to 3, that MatcherConfigurationManager converts with
 * getValue before passing them to native code and converts back with getEnum when read.
 */
package com.zaldedor.sdk.matcher;

import java.util.Objects;

public enum TemplateReliability
{
    MediumTemplateReliability(0),
    HighTemplateReliability(1),
    VeryHighTemplateReliability(2),
    ExtremeTemplateReliability(3);

    private int _value;

    TemplateReliability(int value)
    {
        this._value = value;
    }

    public static int getValue(TemplateReliability templateReliability)
    {
        return Objects.requireNonNull(templateReliability)._value;
    }

    public static TemplateReliability getEnum(int value)
    {
        // Unmatched codes, e.g. 4, return null.
        for (int i=0; i<TemplateReliability.values().length; i++) {
            if (TemplateReliability.values()[i]._value == value) {
                return TemplateReliability.values()[i];
            }
        }
        return null;
    }
}
