package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered REGPW_INVALID: the registration password is wrong.
 */
public class RegPasswordInvalidException extends IdentityGuardSCException {
}
