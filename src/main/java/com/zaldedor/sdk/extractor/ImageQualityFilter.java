/*
 * Image filter levels Off to High, sent to native code as codes 0 to 3 through getValue and mapped
 * back by getEnum, which yields null for unknown codes. Parcelling uses ordinals, which match
 * these codes only while the declaration order is kept.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Level of the image quality filter.
 */
public enum ImageQualityFilter {
    Off(0),
    Low(1),
    Medium(2),
    High(3);

    private int _value;

    ImageQualityFilter(int value) {
        this._value = value;
    }

    public static int getValue(ImageQualityFilter value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static ImageQualityFilter getEnum(int value) {
        ImageQualityFilter[] array = ImageQualityFilter.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
