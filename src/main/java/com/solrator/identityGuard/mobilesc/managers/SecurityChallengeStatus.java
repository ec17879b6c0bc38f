/*
 * Outcomes a security challenge can report, from OK through network, server, PIN and internal
 * failures.
 */
package com.solrator.identityGuard.mobilesc.managers;

public enum SecurityChallengeStatus {
	OK,
	NONE,
	EXPIRED,
	INVALID,
	SERVER_UNAVAILABLE,
	UNAUTHORIZED,
	CONNECTION_FAILURE,
	BAD_SERVER_RESPONSE,
	BAD_SERVER_RESPONSE_MAX_SIZE,
	NO_NETWORK_AVAILABLE,
	CONNECTION_FAILURE_SSL,
	INVALID_PIN,
    INTERNAL_ERROR,
    ANONYMOUS
}
