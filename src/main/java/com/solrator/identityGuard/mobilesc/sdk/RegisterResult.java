package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Outcome of a registration. The defaults stand when the reply leaves a field out: TRANSACTION
 * prompting, and a timeout of -1, which SmartCredential reads as its default.
 */
public class RegisterResult {

    private boolean allowUnsecuredDevice;
    private PinPromptPolicy pinPromptPolicy = PinPromptPolicy.TRANSACTION;
    private int pinSessionTimeout = -1;
    private String smartCredentialId;

    public boolean getAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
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

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }
}
