/*
 * Fixed set of challenge modes as shared constants, with a case-sensitive lookup by name through
 * valueOf. SecurityChallenge.fromJSON calls valueOf and treats either of its exceptions as "no
 * mode". equals and hashCode compare the mode string, so copies made by Java serialization still
 * equal the constants.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * Model class to store the security challenge mode information. Every security challenge is associated
 * with one of the following modes:
 * a) Authentication
 * b) Transaction
 * c) Signing
 * d) Anonymous
 */
public class SecurityChallengeMode implements Serializable
{
	private static final long serialVersionUID = -5378873685487472444L;

	public static final SecurityChallengeMode AUTHENTICATION = new SecurityChallengeMode("AUTHENTICATION");

    public static final SecurityChallengeMode TRANSACTION = new SecurityChallengeMode("TRANSACTION");

    public static final SecurityChallengeMode SIGNING = new SecurityChallengeMode("SIGNING");

    /**
     * The string is spelled exactly "ANONOYMOUS", and valueOf matches it exactly, so JSON input
     * must use this same spelling.
     */
    public static final SecurityChallengeMode ANONOYMOUS = new SecurityChallengeMode("ANONOYMOUS");

    private static final SecurityChallengeMode[] ALL_MODES = { AUTHENTICATION, TRANSACTION, SIGNING, ANONOYMOUS };

    private final String mode;

    private SecurityChallengeMode(String mode)
    {
        this.mode = mode;

    }

    /**
     * Case-sensitive linear search over the four constants; null throws NullPointerException and
     * an unknown name throws IllegalArgumentException.
     */
    public static SecurityChallengeMode valueOf(String str) throws IllegalArgumentException,
            NullPointerException

    {
        if (str == null)
            throw new NullPointerException();
        for (int i = 0; i < ALL_MODES.length; i++)
        {
            if (ALL_MODES[i].toString().equals(str))
            {
                return ALL_MODES[i];
            }
        }
        throw new IllegalArgumentException("No constant found for " + str);

    }

    /**
     * Compares the stored string rather than identity, because a deserialized instance is a new
     * object distinct from the constant.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SecurityChallengeMode other = (SecurityChallengeMode) obj;
        if (mode == null)
        {
            if (other.mode != null)
                return false;
        }
        else if (!mode.equals(other.mode))
            return false;
        return true;
    }

    public int hashCode()
    {
        return (mode == null) ? 0 : mode.hashCode();
    }

    /**
     * Returns the same name that valueOf accepts and that toJSON writes.
     */
    public String toString()
    {
        return mode;
    }
}
