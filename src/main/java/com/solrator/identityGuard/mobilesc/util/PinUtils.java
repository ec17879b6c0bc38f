package com.solrator.identityGuard.mobilesc.util;

/**
 * Character-class checks used by the PIN rules (digit, upper case, lower case, special).
 */
public class PinUtils {

    public static boolean containsDigitsInPin(String pin) {
        for (char c : pin.toCharArray()) {
            if (Character.isDigit(c)) return true;
        }
        return false;
    }

    public static boolean containsUpperAlphaInPin(String pin) {
        for (char c : pin.toCharArray()) {
            if (Character.isUpperCase(c)) return true;
        }
        return false;
    }

    public static boolean containsLowerAlphaInPin(String pin) {
        for (char c : pin.toCharArray()) {
            if (Character.isLowerCase(c)) return true;
        }
        return false;
    }

    /**
     * A special character is anything that is neither a letter nor a digit.
     */
    public static boolean containsSpecialCharacterInPin(String pin) {
        for (char c : pin.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) return true;
        }
        return false;
    }
}
