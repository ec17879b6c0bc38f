package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered UNAUTHORIZED, or the cached PIN failed to verify before signing.
 */
public class UnauthorizedException extends IdentityGuardSCException {
}
