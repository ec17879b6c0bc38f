/*
 * Runnable that runs NfcService.processApdu as the body of the APDU worker thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

class ApduWorker implements Runnable {
    final NfcService owner;
    ApduWorker(NfcService nfcService) {
        this.owner = nfcService;
    }

    @Override
    public void run() {
        owner.processApdu();
    }
}
