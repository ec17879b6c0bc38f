package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server could not be reached: no connection, a TLS failure or a broken exchange.
 */
public class ConnectionFailedException extends IdentityGuardSCException {

    public ConnectionFailedException(String message) {
        super(message);
    }
}
