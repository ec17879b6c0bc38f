/*
 * Names the template-creation states by their int codes 0 to 2. getValue and getEnum convert
 * between constant and code, and getEnum returns null for any other code, such as 3.
 */
package com.zaldedor.sdk.extractor;

import java.util.Objects;

/**
 * State of the template creation.
 */
public enum FinalDiagnostic {
    InsufficientValidSamples(0),
    TemplateCreationInProgress(1),
    TemplateCreated(2);

    private int _value;

    FinalDiagnostic(int value) {
        this._value = value;
    }

    public static int getValue(FinalDiagnostic value) {
        Objects.requireNonNull(value);
        return value._value;
    }


    public static FinalDiagnostic getEnum(int value) {
        FinalDiagnostic[] array = FinalDiagnostic.values();
        for (int i = 0; i < array.length; i++) {
            if (array[i]._value == value) {
                return array[i];
            }
        }
        return null;
    }
}
