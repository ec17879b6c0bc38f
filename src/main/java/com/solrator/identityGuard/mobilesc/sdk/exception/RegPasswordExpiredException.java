package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered REGPW_EXPIRED: the registration password has expired.
 */
public class RegPasswordExpiredException extends IdentityGuardSCException {
}
