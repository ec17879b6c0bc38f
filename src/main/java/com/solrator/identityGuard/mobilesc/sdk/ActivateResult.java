package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Outcome of an activation: the server's policies and the card's PIN as it stands after
 * encoding. A timeout of -1 means the reply gave none.
 */
public class ActivateResult {

    private boolean allowUnsecuredDevice;
    private boolean allowFingerPrint;
    private String pin;
    private boolean pinChangeRequired;
    private PinPromptPolicy pinPromptPolicy = PinPromptPolicy.TRANSACTION;
    private int pinSessionTimeout = -1;

    public boolean getAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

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

    public PinPromptPolicy getPinPromptPolicy() {
        return pinPromptPolicy;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public int getPinSessionTimeout() {
        return pinSessionTimeout;
    }

    public void setPinSessionTimeout(int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }
}
