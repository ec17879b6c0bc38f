/*
 * Failure reasons that activating a smart credential can report.
 */
package com.solrator.identityGuard.mobilesc.managers;

public enum SmartCredentialActivationErrors {
	REGISTRATION_PASSWORD_EXPIRED,
	REGISTRATION_PASSWORD_INVALID,
	ENCODING_FAILURE,
	UNABLE_TO_CONTACT_SERVER,
	SECURITY_POLICY_VIOLATION,
	CERTIFICATE_INVALID,
	INTERNAL_ERROR,
	INVALID_PIN
}
