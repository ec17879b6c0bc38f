package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered TRANSACTION_EXPIRED: the security challenge has expired.
 */
public class SecurityChallengeExpiredException extends IdentityGuardSCException {
}
