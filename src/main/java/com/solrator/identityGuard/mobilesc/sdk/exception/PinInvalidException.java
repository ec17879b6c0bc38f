package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The card refused the PIN; carries how many attempts remain before it blocks.
 */
public class PinInvalidException extends IdentityGuardSCException {

    private final int attemptsRemaining;

    public PinInvalidException(int attemptsRemaining) {
        super("Invalid PIN. Attempts remaining: " + attemptsRemaining);
        this.attemptsRemaining = attemptsRemaining;
    }

    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }
}
