/*
 * Pattern filter levels Off to High with native codes 0 to 3, converted by getValue and getEnum,
 * the latter giving null for unknown codes. The configuration's parcel uses ordinals, which match
 * these codes only while declaration order is kept.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Level of the pattern quality filter.
 */
public enum PatternQualityFilter {
    Off(0),
    Low(1),
    Medium(2),
    High(3);

    private int _value;

    PatternQualityFilter(int value) {
        this._value = value;
    }

    public static int getValue(PatternQualityFilter value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static PatternQualityFilter getEnum(int value) {
        PatternQualityFilter[] array = PatternQualityFilter.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
