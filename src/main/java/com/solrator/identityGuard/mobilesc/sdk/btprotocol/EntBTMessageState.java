/*
 * Send progress of a message: ready, sending, then complete.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

public enum EntBTMessageState {
    SEND_READY, SENDING, SEND_COMPLETE
}
