/*
 * Holds the card's PIN rules as plain fields that are set one by one, with no checks between them.
 */
package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The card's application PIN policy: minimum length, whether the PIN may be changed, and for
 * each character class whether it is not allowed, allowed or required.
 */
public class SmartCredentialPinRules {

    /**
     * The four character-class policies stay null until their setters run, so a reader can get
     * null for a class that was never set.
     */
    private PinRulesValue digitPolicy;
    private PinRulesValue lowercasePolicy;
    private PinRulesValue uppercasePolicy;
    private PinRulesValue specialCharactersPolicy;
    /**
     * Set only through setIsPinUpdateAllowed; it is false until then.
     */
    private boolean isPinUpdateAllowed;
    /**
     * Zero until setMinimumLength is called; the setter accepts any int without checking its
     * range.
     */
    private int minimumLength;

    public PinRulesValue getDigitPolicy() {
        return digitPolicy;
    }

    public void setDigitPolicy(PinRulesValue digitPolicy) {
        this.digitPolicy = digitPolicy;
    }

    public PinRulesValue getLowercasePolicy() {
        return lowercasePolicy;
    }

    public void setLowercasePolicy(PinRulesValue lowercasePolicy) {
        this.lowercasePolicy = lowercasePolicy;
    }

    public PinRulesValue getUppercasePolicy() {
        return uppercasePolicy;
    }

    public void setUppercasePolicy(PinRulesValue uppercasePolicy) {
        this.uppercasePolicy = uppercasePolicy;
    }

    public PinRulesValue getSpecialCharactersPolicy() {
        return specialCharactersPolicy;
    }

    public void setSpecialCharactersPolicy(PinRulesValue specialCharactersPolicy) {
        this.specialCharactersPolicy = specialCharactersPolicy;
    }

    public void setIsPinUpdateAllowed(boolean isPinUpdateAllowed) {
        this.isPinUpdateAllowed = isPinUpdateAllowed;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }
}
