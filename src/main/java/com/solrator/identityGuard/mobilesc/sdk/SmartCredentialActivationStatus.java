package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Possible values: Activated, Not Activated, Partially Activated, Unknown
 */
public class SmartCredentialActivationStatus {
	
	/**
	 * Constants are compared by identity, for example with != in
	 * SmartCredential.isActivationOrUsageAllowed. The private constructor keeps these four as the
	 * only instances.
	 */
	public static final SmartCredentialActivationStatus ACTIVATED = new SmartCredentialActivationStatus("Activated");
	public static final SmartCredentialActivationStatus NOT_ACTIVATED = new SmartCredentialActivationStatus("Not Activated");
	public static final SmartCredentialActivationStatus PARTIALLY_ACTIVATED = new SmartCredentialActivationStatus("Partially Activated");
	public static final SmartCredentialActivationStatus UNKNOWN = new SmartCredentialActivationStatus("Unknown");

	private final String status;

	private SmartCredentialActivationStatus(String status) {
		this.status = status;
	}

	/**
	 * valueOf searches only this array, so every constant must be listed here.
	 */
	private static final SmartCredentialActivationStatus[] VALUES = new SmartCredentialActivationStatus[]
			{ ACTIVATED, NOT_ACTIVATED, PARTIALLY_ACTIVATED, UNKNOWN };

	/**
	 * Returns the {@link SmartCredentialActivationStatus} for the supplied
	 * string
	 * 
	 * @param name
	 *            the name of the {@link SmartCredentialActivationStatus} to
	 *            return
	 * 
	 * @return the {@link SmartCredentialActivationStatus} for the supplied
	 *         string
	 * @throws IllegalArgumentException
	 *             if the supplied name does not match the name of any
	 *             {@link SmartCredentialActivationStatus}
	 * @throws NullPointerException
	 *             if the supplied string is null
	 */
	public static SmartCredentialActivationStatus valueOf(String name)
			throws IllegalArgumentException, NullPointerException {
		// Forces a NullPointerException on null before the search runs.
		name.getClass();// throw NullPointerException if null
		// Matches the display string exactly and case-sensitively, for example "Not Activated",
		// not the constant name NOT_ACTIVATED.
		for (int i = 0; i < VALUES.length; i++)
			if (VALUES[i].toString().equals(name))
				return VALUES[i];
		throw new IllegalArgumentException("No constant found for " + name);
	}

	public String toString() {
		return status;
	}
}
