package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered INVALID_TRANSACTION: the security challenge is not known to it.
 */
public class SecurityChallengeInvalidException extends IdentityGuardSCException {
}
