/*
 * Fixed set of challenge states as shared constants, with a case-sensitive lookup by name through
 * valueOf. SecurityChallenge writes toString into JSON and reads it back through valueOf. equals
 * and hashCode compare the state string, so copies made by Java serialization still equal the
 * constants.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * Model class to store the challenge state.
 */
public class SecurityChallengeState implements Serializable
{
	private static final long serialVersionUID = 387017368533457388L;

	public static final SecurityChallengeState POLLED = new SecurityChallengeState("POLLED");

    public static final SecurityChallengeState FETCHED = new SecurityChallengeState("FETCHED");

    public static final SecurityChallengeState COMPLETED = new SecurityChallengeState(
            "COMPLETED");

    private static final SecurityChallengeState[] ALL_STATES = { POLLED, FETCHED,
            COMPLETED };

    private final String state;

    private SecurityChallengeState(String state)
    {
        this.state = state;

    }

    /**
     * Linear search over the three constants; "polled" in lower case does not match. Null throws
     * NullPointerException and an unknown name throws IllegalArgumentException.
     */
    public static SecurityChallengeState valueOf(String str) throws IllegalArgumentException,
            NullPointerException

    {
        if (str == null)
            throw new NullPointerException();
        for (int i = 0; i < ALL_STATES.length; i++)
        {
            if (ALL_STATES[i].toString().equals(str))
            {
                return ALL_STATES[i];
            }
        }
        throw new IllegalArgumentException("No constant found for " + str);

    }

    /**
     * Compares by value rather than identity, so a deserialized state still equals COMPLETED and
     * the other constants.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SecurityChallengeState other = (SecurityChallengeState) obj;
        if (state == null)
        {
            if (other.state != null)
                return false;
        }
        else if (!state.equals(other.state))
            return false;
        return true;
    }

    public int hashCode()
    {
        return (state == null) ? 0 : state.hashCode();
    }

    public String toString()
    {
        return state;
    }
}
