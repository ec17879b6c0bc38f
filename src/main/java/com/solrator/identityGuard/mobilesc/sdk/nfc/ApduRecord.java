/*
 * Pairs an incoming APDU with the HostApduServiceImpl that must send its response.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

class ApduRecord {
    final HostApduServiceImpl responder;
    final byte[] apdu;
    ApduRecord(HostApduServiceImpl responder, byte[] apdu){
        this.responder = responder;
        this.apdu = apdu;
    }
}
