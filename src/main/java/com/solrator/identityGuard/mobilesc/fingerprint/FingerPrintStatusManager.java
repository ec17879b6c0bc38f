/*
 * Decides whether fingerprint unlock can be offered for a credential. It checks PIN attempts, the
 * fingerprint setting and fingerprint attempts in priority order, using the settings and
 * credential managers held by the app singleton.
 */
package com.solrator.identityGuard.mobilesc.fingerprint;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

public class FingerPrintStatusManager {
    public enum FINGERPRINT_AUTH_STATUS {PIN_LOCKED, INCOMPLETE_SETUP, FINGERPRINT_LOCKED, AVAILABLE}


    /**
     * The order of checks matters: with zero PIN attempts the result is PIN_LOCKED even if
     * fingerprint setup is incomplete or fingerprint is also locked. A count of zero or below
     * counts as locked. AVAILABLE is returned only when none of the three checks applies.
     */
    public static FINGERPRINT_AUTH_STATUS getFingerPrintAuthStatusForIdentity(SmartCredential smartCredential, Context context){
        FINGERPRINT_AUTH_STATUS fingerprintAuthStatus = FINGERPRINT_AUTH_STATUS.AVAILABLE;

        if (smartCredential.getPinAttemptsRemaining(context) <= 0) {
            fingerprintAuthStatus = FINGERPRINT_AUTH_STATUS.PIN_LOCKED;
        }
        else if (!getSettingsManager().isFingerPrintAuthEnabled(smartCredential)) {
            fingerprintAuthStatus = FINGERPRINT_AUTH_STATUS.INCOMPLETE_SETUP;
        }
        else if (getSmartCredentialManager().getFingerPrintAttemptsRemaining(smartCredential) <= 0) {
            fingerprintAuthStatus = FINGERPRINT_AUTH_STATUS.FINGERPRINT_LOCKED;
        }

        return fingerprintAuthStatus;


    }
    private static SettingsManager getSettingsManager(){
        return SmartCredentialApp.getInstance().getSettingsManager();
    }
    private static SmartCredentialManager getSmartCredentialManager(){
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }
}
