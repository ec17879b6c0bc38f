/*
 * Liveness precision levels Off to High, sent to native code as 0 to 3 via getValue and mapped
 * back by getEnum, which yields null for any other code. Parcelling uses ordinals instead, so
 * reordering the constants would change parcels but not native codes.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * Precision level of the liveness detection.
 */
public enum LivenessDetectionPrecision {
    Off(0),
    Low(1),
    Medium(2),
    High(3);

    private int _value;

    LivenessDetectionPrecision(int value) {
        this._value = value;
    }

    public static int getValue(LivenessDetectionPrecision value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static LivenessDetectionPrecision getEnum(int value) {
        LivenessDetectionPrecision[] array = LivenessDetectionPrecision.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
