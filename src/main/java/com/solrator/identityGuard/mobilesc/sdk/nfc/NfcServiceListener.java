package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Receives NfcService status updates on the service's worker thread.
 */
public interface NfcServiceListener {
    void receiveUpdate(NfcStatus status, String data);
}
