/*
 * Three PIN rule constants, NOT_ALLOWED, ALLOWED and REQUIRED, built with the same
 * private-constructor constant pattern as PinPromptPolicy but not Serializable.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class PinRulesValue
{

    public static final PinRulesValue NOT_ALLOWED = new PinRulesValue(
            "NOT_ALLOWED");
    public static final PinRulesValue ALLOWED = new PinRulesValue("ALLOWED");
    public static final PinRulesValue REQUIRED = new PinRulesValue("REQUIRED");

    private static final PinRulesValue[] ALL_VALUES =
    { NOT_ALLOWED, ALLOWED, REQUIRED };

    private final String value;

    private PinRulesValue(String newValue)
    {
        this.value = newValue;
    }

    /**
     * Returns the constant whose string equals code exactly, e.g. "REQUIRED" gives REQUIRED. Any
     * other text throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static PinRulesValue valueOf(String code)
            throws IllegalArgumentException, NullPointerException
    {

        if (code != null)
        {
            for (int i = 0; i < ALL_VALUES.length; i++)
            {
                if (ALL_VALUES[i].toString().equals(code))
                {
                    return ALL_VALUES[i];
                }
            }
        }
        else
        {
            throw new NullPointerException();
        }

        throw new IllegalArgumentException("No constant found for " + code);
    }

    @Override
    public String toString()
    {
        return value;
    }

}
