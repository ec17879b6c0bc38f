package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Parameters of an update: those of an activation, plus whether the card is re-encoded and
 * whether the PIN update is skipped.
 */
public class UpdateParms extends ActivateParms {

    private boolean encode;
    private boolean skipPinUpdate;

    public boolean isEncode() {
        return encode;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public boolean skipPinUpdate() {
        return skipPinUpdate;
    }

    public void setSkipPinUpdate(boolean skipPinUpdate) {
        this.skipPinUpdate = skipPinUpdate;
    }
}
