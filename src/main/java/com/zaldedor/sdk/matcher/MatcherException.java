package com.zaldedor.sdk.matcher;

/**
 * Represents an exception of the Matcher
 */
public class MatcherException extends Exception
{
    private MatcherExceptionType exceptionType;

    /**
     * Unlisted codes give a null exceptionType.
     */
    public MatcherException(int exceptionType)
    {
        this.exceptionType = MatcherExceptionType.getEnum(exceptionType);
    }

    /**
     * Stores its argument as is, null included.
     */
    public MatcherException(MatcherExceptionType exceptionType)
    {
        this.exceptionType = exceptionType;
    }

    /**
     * Returns the exception type of the exception
     * @return exceptionType
     */
    public MatcherExceptionType getExceptionType() {
        return exceptionType;
    }
}
