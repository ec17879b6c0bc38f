package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Updates NfcService sends to its listeners. Debug values reach them only after
 * setDebugNotification(true).
 */
public enum NfcStatus {
    ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL(false),
    DEBUG_APDU_RECEIVED(true),
    DEBUG_APDU_SENT(true);

    private final boolean debugStatus;

    NfcStatus(boolean debugStatus) {
        this.debugStatus = debugStatus;
    }

    public boolean isDebugStatus() {
        return debugStatus;
    }
}
