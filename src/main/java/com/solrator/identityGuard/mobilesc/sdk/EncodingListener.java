package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Told of the progress of the APDU exchange that personalizes the card.
 */
public interface EncodingListener {

    void encodingStarted();

    void apduProcessed();

    void encodingCompleted();

    void encodingFailed();
}
