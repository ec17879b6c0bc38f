/*
 * Reports a failed PIN check as a checked exception that also records, in six separate flags,
 * which rules the PIN met: length, digit, upper and lower case letter, special character and
 * matching confirmation. Each flag starts false and changes only through its setter, so whoever
 * throws it must set every rule that passed, and a catcher reads the getters to tell which rules
 * failed.
 */
package com.solrator.identityGuard.mobilesc.exceptions;

/**
 * Pin Validation Exception
 */
public class PinValidationException extends Exception {

    /**
     * A flag that is never set reads false, the same as a failed rule.
     */
    private boolean pinLengthValid;

    private boolean pinDigitValid;

    private boolean pinUpperAlphaValid;

    private boolean pinLowerAlphaValid;

    private boolean pinSpecialCharValid;

    private boolean pinConfirmValid;

    public boolean isPinLengthValid() {
        return pinLengthValid;
    }

    public void setPinLengthValid(boolean pinLengthValid) {
        this.pinLengthValid = pinLengthValid;
    }

    public boolean isPinDigitValid() {
        return pinDigitValid;
    }

    public void setPinDigitValid(boolean pinDigitValid) {
        this.pinDigitValid = pinDigitValid;
    }

    public boolean isPinUpperAlphaValid() {
        return pinUpperAlphaValid;
    }

    public void setPinUpperAlphaValid(boolean pinUpperAlphaValid) {
        this.pinUpperAlphaValid = pinUpperAlphaValid;
    }

    public boolean isPinLowerAlphaValid() {
        return pinLowerAlphaValid;
    }

    public void setPinLowerAlphaValid(boolean pinLowerAlphaValid) {
        this.pinLowerAlphaValid = pinLowerAlphaValid;
    }

    public boolean isPinSpecialCharValid() {
        return pinSpecialCharValid;
    }

    public void setPinSpecialCharValid(boolean pinSpecialCharValid) {
        this.pinSpecialCharValid = pinSpecialCharValid;
    }

    public boolean isPinConfirmValid() {
        return pinConfirmValid;
    }

    public void setPinConfirmValid(boolean pinConfirmValid) {
        this.pinConfirmValid = pinConfirmValid;
    }

}
