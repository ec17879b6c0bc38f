package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Outcome of an update: as an activation, plus whether the card was encoded.
 */
public class UpdateResult extends ActivateResult {

    private boolean encode;

    public void setEncode(boolean encode) {
        this.encode = encode;
    }
}
