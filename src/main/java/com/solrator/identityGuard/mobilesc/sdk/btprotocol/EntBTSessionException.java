package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

/**
 * Raised when the Bluetooth session protocol or its cryptography cannot go on; runSession ends the
 * session with BLUETOOTH_SESSION_EXPIRED.
 */
public class EntBTSessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntBTSessionException(String message) {
        super(message);
    }
}
