package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Outcome of an activation: the registration's policies, and the card's PIN as it stands after
 * encoding.
 */
public class ActivateResult extends RegisterResult {

    private boolean allowFingerPrint;
    private String pin;
    private boolean pinChangeRequired;

    public boolean getAllowFingerPrint() {
        return allowFingerPrint;
    }

    public void setAllowFingerPrint(boolean allowFingerPrint) {
        this.allowFingerPrint = allowFingerPrint;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isPinChangeRequired() {
        return pinChangeRequired;
    }

    public void setPinChangeRequired(boolean pinChangeRequired) {
        this.pinChangeRequired = pinChangeRequired;
    }
}
