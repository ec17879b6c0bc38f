package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Base of the SDK's checked errors. Thrown as is for an unknown server status or an internal
 * failure; the subclasses name the server statuses the SDK tells apart.
 */
public class IdentityGuardSCException extends Exception {

    public IdentityGuardSCException() {
        super();
    }

    public IdentityGuardSCException(String message) {
        super(message);
    }
}
