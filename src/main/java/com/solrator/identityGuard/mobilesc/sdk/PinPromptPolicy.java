/*
 * Two named PIN prompt policy constants, TRANSACTION and SESSION, each with its own name as its
 * string form. valueOf resolves a name to the shared constant, and the private constructor
 * prevents further instances.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class PinPromptPolicy implements Serializable
{

    private static final long serialVersionUID = -4221435620977648585L;

    public static final PinPromptPolicy TRANSACTION = new PinPromptPolicy(
            "TRANSACTION");
    public static final PinPromptPolicy SESSION = new PinPromptPolicy("SESSION");

    private static final PinPromptPolicy[] ALL_VALUES =
    { TRANSACTION, SESSION };

    private final String policy;

    private PinPromptPolicy(String newPolicy)
    {
        this.policy = newPolicy;
    }

    /**
     * Exact, case-sensitive match against each constant's toString. For example, "SESSION" returns
     * SESSION, while "session" throws IllegalArgumentException. Null throws NullPointerException.
     */
    public static PinPromptPolicy valueOf(String code)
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
        return policy;
    }
}
