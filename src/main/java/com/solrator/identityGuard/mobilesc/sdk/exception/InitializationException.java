package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * A store was asked for before DataStore.init had run.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
