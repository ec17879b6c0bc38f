/*
 * Decides whether face authentication can be offered for a credential by checking, in turn, the
 * PIN attempt count, the face setting and the face attempt count. The managers come from the app
 * singleton on each call, and no state is kept between calls.
 */
package com.solrator.identityGuard.mobilesc.facerecognition;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

public class FaceRecognitionStatusManager
{

    /**
     * The order of checks in getFaceAuthStatusForIdentity decides which status wins when several
     * apply.
     */
    public enum FACE_AUTH_STATUS
    {
        PIN_LOCKED,
        INCOMPLETE_SETUP,
        FACE_LOCKED,
        AVAILABLE
    }

    /**
     * Example: a credential with zero PIN attempts left and face auth turned off is PIN_LOCKED,
     * because the PIN test runs first. AVAILABLE requires a positive PIN count, face auth enabled
     * and a positive face count.
     */
    public static FACE_AUTH_STATUS getFaceAuthStatusForIdentity(SmartCredential smartCredential, Context context)
    {
        if( smartCredential.getPinAttemptsRemaining(context)<=0 ){
            return FACE_AUTH_STATUS.PIN_LOCKED;
        }
        if(!getSettingsManager().isFaceAuthEnabled(smartCredential)){
            return FACE_AUTH_STATUS.INCOMPLETE_SETUP;
        }
        //use faceAttempts to check whether it is being locked.
        if(getSmartCredentialManager().getFaceAttemptsRemaining(smartCredential)<=0){
            return FACE_AUTH_STATUS.FACE_LOCKED;
        }
        return FACE_AUTH_STATUS.AVAILABLE;
    }

    private static SettingsManager getSettingsManager(){
        return SmartCredentialApp.getInstance().getSettingsManager();
    }
    private static SmartCredentialManager getSmartCredentialManager(){
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }
}
