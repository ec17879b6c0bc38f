package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered RETRY_LATER or OUT_OF_SERVICE.
 */
public class ServerUnavailableException extends IdentityGuardSCException {
}
