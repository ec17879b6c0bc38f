/*
 * Checked exception carrying an ExtractorExceptionType, given directly or looked up from a native
 * error code; a code with no match leaves the type null.
 */
package com.zaldedor.sdk.extractor;

public class ExtractorException extends Exception {
    private ExtractorExceptionType exceptionType;

    public ExtractorException(int errorCode) {
        exceptionType = ExtractorExceptionType.getEnum(errorCode);
    }

    public ExtractorException(ExtractorExceptionType _exceptionType) {
        exceptionType = _exceptionType;
    }

    public ExtractorExceptionType getExceptionType() {
        return exceptionType;
    }
}
