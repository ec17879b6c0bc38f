/*
 * Runs a face check for one smart credential and returns pass or fail to the caller. onCreate
 * reads the incoming extras, checks camera permission and launches the face capture screen;
 * onActivityResult then turns the capture result into a match attempt, a retry or a failure.
 * Authenticate compares the captured template with the stored one, and retryAuthentication spends
 * one face attempt for each failure, relaunching capture until the count reaches zero and then
 * starting the face lock countdown. Pass and fail are reported through handleResult, which sends
 * back the extras received along with the result code.
 */
package com.solrator.identityGuard.mobilesc.facerecognition;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.mobilesc.facerecognition.facephimatcher.MatcherManager;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.services.CountDownTimerService;
import com.solrator.identityGuard.mobilesc.util.AppConstants;
import com.solrator.identityGuard.mobilesc.util.PermissionsHandler;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCCustomized;
import com.zaldedor.sdk.library.UCMode;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.AuthenticationResult;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

import org.tinylog.Logger;

public class FaceAuthenticationActivity extends AppCompatActivity
{
    /**
     * Only camera access is checked before capture; without it the activity fails at once and no
     * face attempt is spent.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * These are read from the launching intent by getExtras and copied unchanged onto the result
     * intent, so the caller gets back what it sent.
     */
    private String regPwd;
    private String providerURL;
    private String smartCredentialID;
    private boolean notificationsEnabled;
    /**
     * Looked up from smartCredentialID; Authenticate fails straight away if it is null.
     */
    public SmartCredential smartCredential;
    private String browserType;
    private String publicKey;
    private boolean isBioMetricLogin;
    private boolean isUserOnLoginScreen;

    private static final int CUSTOM_TOAST_DURATION = 7000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("Face auth on create called..");
        super.onCreate(savedInstanceState);
        Logger.info("Print from getIntent: {}",getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_ID));
        // This must run before the permission check, because handleResult and the later face steps
        // read the fields it fills.
        this.getExtras(getIntent());
        // A denied permission ends the activity with failure without launching capture or touching
        // the attempt count.
        if(!getPermissionHandler().isPermissionGranted())
        {
            Logger.error(this.getResources().getString(R.string.perm_camera_face_authentication));
            Utils.showCustomDurationToast(this, this.getResources().getString(R.string.perm_camera_face_authentication), Toast.LENGTH_LONG, CUSTOM_TOAST_DURATION);
            handleResult(false);
        }
        else {
            Intent intentFacialis = new Intent(getBaseContext(), FPhiUserControlAndroid.class);
            // The configuration travels under the key "configuration". The result comes back
            // through onActivityResult, which cannot tell this launch apart from a retry because
            // both use request code 28.
            UCConfiguration configuration = new UCConfiguration(UCMode.WizardLiveness);

            intentFacialis.putExtra("configuration", configuration);
            this.startActivityForResult(intentFacialis, 28);
        }
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == -1) {
            this.finish();
        }

        // With no data there is nothing to inspect, so no attempt is used and the activity ends
        // with failure.
        if (data == null) {
            handleResult(false);
            return;
        }
        // The capture screen returns its UCResult under the key "result"; a missing one still
        // spends an attempt through retryAuthentication below.
        UCResult result = data.getParcelableExtra("result");
        // Only the exception cases below that must end the flow, instead of retrying, set this to
        // false.
        boolean shouldTryAgain = true;

        if(result != null) {
            String exceptionMessage = "";
            // The exception is examined only when resultCode is 0; with any other code its type is
            // ignored and liveness alone decides.
            if(resultCode == 0 && result.getException() != null &&
                    result.getException().getExceptionType() != null) {
                Logger.warn("Exception type: {}", result.getException().getExceptionType());
                switch (result.getException().getExceptionType()) {
                    // Permission denials end the flow at once, since another capture would meet
                    // the same refusal.
                    case CameraPermissionDenied:
                        exceptionMessage = this.getResources().getString(R.string.perm_camera_face_authentication);
                        Toast.makeText(getBaseContext(), exceptionMessage, Toast.LENGTH_LONG).show();
                        Logger.error(this.getResources().getString(R.string.perm_camera_face_authentication));
                        shouldTryAgain=false;
                        break;
                    case SettingsPermissionDenied:
                        exceptionMessage = this.getResources().getString(R.string.message_settings_permission_error);
                        Toast.makeText(getBaseContext(), exceptionMessage, Toast.LENGTH_LONG).show();
                        Logger.error(exceptionMessage);
                        shouldTryAgain=false;
                        break;
                    // Timeout leaves shouldTryAgain true, so the timeout text is shown and one
                    // attempt is spent on a retry.
                    case Timeout:
                        exceptionMessage = this.getResources().getString(R.string.message_timeout_error,
                                getString(R.string.face_recognition));
                        Logger.error(exceptionMessage);
                        break;
                    // A manual stop sets no message and ends with failure without spending an
                    // attempt.
                    case StoppedManually:
                        Logger.warn(this.getResources().getString(R.string.message_user_stopped_manually,
                                getString(R.string.face_recognition)));
                        shouldTryAgain=false;
                        break;
                    default:
                        exceptionMessage = this.getResources().getString(R.string.message_not_authenticated);
                        Logger.error(exceptionMessage);
                        break;
                }
            }


            LivenessDiagnostic livenessDiagnostic = result.getLivenessDiagnostic();
            // A template is sent for matching only when liveness was detected, even if an
            // exception was also reported.
            if( livenessDiagnostic!=null && livenessDiagnostic==LivenessDiagnostic.LivenessDetected){
                // Do Verification
                Authenticate(result.getTemplate());
            } else {
                // Example: a timeout leaves shouldTryAgain true with a message set, so the retry
                // toast shows the timeout text; with no exception the message is empty and the
                // liveness-failure text is used instead.
                if(shouldTryAgain) {
                    String message;
                    if (exceptionMessage.isEmpty() && livenessDiagnostic != LivenessDiagnostic.LivenessDetected) {
                        message = this.getResources().getString(R.string.message_liveness_fail);
                    } else if (!exceptionMessage.isEmpty()){
                        message = exceptionMessage;
                    }
                    else {
                        message = this.getResources().getString(R.string.message_not_authenticated);
                    }

                    retryAuthentication(message);
                } else{
                    handleResult(false);
                }
            }
        }else {
            // A missing result counts as a failed attempt and uses the generic message.
            retryAuthentication(this.getResources().getString(R.string.message_not_authenticated));
        }
    }

    /**
     * Decrements the remaining face attempts and retries face authentication if any remain,
     * otherwise starts the face lock countdown and finishes with failure
     */
    private void retryAuthentication(String message){
        int currentAttempts = getSmartCredentialManager().getFaceAttemptsRemaining(smartCredential);
        // The count is read, lowered by one and stored before it is tested, so each call spends
        // exactly one attempt, including the call that leads to the lock.
        currentAttempts-=1;
        getSmartCredentialManager().setFaceAttemptsRemaining(currentAttempts, smartCredential);
        // Example: with 2 left the count becomes 1, so the last-attempt text is appended; with 3
        // left it becomes 2 and the face_attempts format string receives 2.
        if( currentAttempts > 0 ){
            int remaining_attempts = getSmartCredentialManager().getFaceAttemptsRemaining(smartCredential);
            Logger.error("Retry face authentication. Attempt: {}",remaining_attempts);

            String remaining_attempts_message;

            if(remaining_attempts==1){
                remaining_attempts_message = message+" "+getString(R.string.face_attempt_last);
            }else{
                remaining_attempts_message = message+" "+this.getResources().getString(R.string.face_attempts,remaining_attempts);
            }

            Toast.makeText(getBaseContext(),remaining_attempts_message,Toast.LENGTH_LONG).show();

            Intent intentFacialis = new Intent(getBaseContext(), FPhiUserControlAndroid.class);
            UCConfiguration configuration = new UCConfiguration(UCMode.WizardLiveness);
            // Relaunches capture as onCreate does but with the logo shown, again with request code
            // 28, so the next result runs through onActivityResult.
            UCCustomized ucCustomized = new UCCustomized();
            ucCustomized.setShowLogo(true);
            configuration.setCustomizedUserControl(ucCustomized);
            intentFacialis.putExtra("configuration", configuration);
            this.startActivityForResult(intentFacialis, 28);

        } else{
            Logger.error("Face authentication attempts exhausted.Proceeding to lock");
            Toast.makeText(getBaseContext(),this.getResources().getString(R.string.failed_face_attempt_lock),Toast.LENGTH_LONG).show();
            // Once the count reaches zero, the countdown service is started in the foreground with
            // this credential ID so it can run the face lock.
            Intent countDownTimerService = new Intent(this, CountDownTimerService.class);
            countDownTimerService.setAction("Face"); //differentiate between Pin and Face lock
            getActivityManager().addIntentData(countDownTimerService, IntentData.SMART_CREDENTIAL_ID, smartCredentialID);

            getSettingsManager().removeIdentityPinMapForFaceAuth(smartCredential);
            startForegroundService(countDownTimerService);
            handleResult(false);
        }
    }

    /**
     * Matches a captured template against the credential's stored facial structure, using the
     * license from LicenseManager. A positive match restores the full attempt count, stores any
     * retrained structure in place of the old one and succeeds; a negative or null match spends an
     * attempt through retryAuthentication. A missing stored structure, a license failure or any
     * other exception ends with failure without spending an attempt.
     */
    public void Authenticate(byte[] byte_array){
        if( smartCredential!=null)
        {
            Logger.info("Successfully extracted face template");
            try {

                LicenseManager licenseManager = new LicenseManager();
                String license= licenseManager.getLicense(this);
                byte[] user_struc =getSmartCredentialManager().getUserFacialStructure(smartCredential);
                if(user_struc!=null){
                    AuthenticationResult authenticationResult = MatcherManager.AuthenticateRetrain(user_struc, byte_array, license, this);
                    if (authenticationResult != null && authenticationResult.getIsPositiveMatch()) {
                        Logger.info("Face successfully matched..");
                        // Resetting to MAX_FACE_ATTEMPTS means earlier failures do not carry over
                        // to the next check.
                        getSmartCredentialManager().setFaceAttemptsRemaining(AppConstants.MAX_FACE_ATTEMPTS, smartCredential);
                        if( authenticationResult.getRetrainedUser()!=null){
                            byte[] retrained_user_struc = authenticationResult.getRetrainedUser();
                            getSmartCredentialManager().setUserFacialStructure(retrained_user_struc,smartCredential);
                        }
                        handleResult(true);
                    } else
                    {
                        // Face didn't match so retry face authentication
                        Logger.error("Face recognition failed because of a negative match..");
                        retryAuthentication(this.getResources().getString(R.string.message_user_no_match));
                    }
                }else{
                    Logger.error("Cannot get facial structure for identity: {} finishing..",smartCredential.getName());
                    handleResult(false);
                }



            } catch (LicenseActivationException e) {
                // License activation problems get their own log line apart from other errors; both
                // end with failure and leave the attempt count as it is.
                Logger.error("Face recognition license activation failed due to:", e);
                handleResult(false);
            } catch (Exception e)
            {
                Logger.error("Face recognition authentication failed due to:", e);
                handleResult(false);
            }
        }
        else {
            // Return Failure
            Toast.makeText(getBaseContext(),this.getResources().getString(R.string.message_not_authenticated),Toast.LENGTH_LONG).show();
            Logger.error("Smart Credential is null.Finish the activity..");
            handleResult(false);
        }
    }

    /**
     * Back is a failed face check that hands the extras back, since callers read 0
     * (RESULT_CANCELED, what Back would leave) as success.
     */
    @Override
    public void onBackPressed() {
        handleResult(false);
    }

    /**
     * Sends the received extras back with code 0 for success or 1 for failure, then finishes the
     * activity.
     */
    public void handleResult(boolean result)
    {
        Intent returnIntent = new Intent();

        buildIntentExtras(returnIntent);         //Add back the data that was received.

        setResult(result ? 0 : 1, returnIntent);   //set the status
        finish();           //End the activity
    }

    /**
     * Writes the eight values captured by getExtras onto the given intent through
     * ActivityManager.addIntentData, passing each call the intent that the previous call returned.
     */
    private Intent buildIntentExtras(Intent intent)
    {
        Intent intentWithExtras = getActivityManager().addIntentData(intent, IntentData.REG_PASSWORD, regPwd);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.PROVIDER_URL, providerURL);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.SMART_CREDENTIAL_ID, smartCredentialID);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.NOTIFICATIONS_ENABLED, notificationsEnabled);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.BROWSER_CALLBACK_TYPE, browserType);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.BROWSER_CALLBACK_PUBLICKEY, publicKey);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.IS_BIOMETRIC_LOGON, isBioMetricLogin);
        intentWithExtras = getActivityManager().addIntentData(intentWithExtras, IntentData.IS_ON_LOGON, isUserOnLoginScreen);
        return intentWithExtras;
    }


    /**
     * Fills the fields from the launching intent and looks up smartCredential by its ID; the other
     * methods read these fields, which is why onCreate calls it first.
     */
    private void getExtras(Intent intent)
    {
        regPwd = getActivityManager().getIntentStringData(intent,IntentData.REG_PASSWORD);
        providerURL = getActivityManager().getIntentStringData(intent, IntentData.PROVIDER_URL);
        smartCredentialID = getActivityManager().getIntentStringData(intent, IntentData.SMART_CREDENTIAL_ID);
        notificationsEnabled = getActivityManager().getIntentBooleanData(intent, IntentData.NOTIFICATIONS_ENABLED);
        smartCredential = getSmartCredentialManager().getSmartCredentialByID(smartCredentialID);
        browserType = getActivityManager().getIntentStringData(intent, IntentData.BROWSER_CALLBACK_TYPE);
        publicKey = getActivityManager().getIntentStringData(intent, IntentData.BROWSER_CALLBACK_PUBLICKEY);
        isBioMetricLogin = getActivityManager().getIntentBooleanData(intent, IntentData.IS_BIOMETRIC_LOGON);
        isUserOnLoginScreen = getActivityManager().getIntentBooleanData(intent, IntentData.IS_ON_LOGON);
    }

    /**
     * A new handler is built on each call and checks only REQUIRED_PERMISSIONS against the
     * application context.
     */
    private PermissionsHandler getPermissionHandler()
    {
        return new PermissionsHandler(getApplicationContext(), REQUIRED_PERMISSIONS);
    }
    /**
     * Each manager is fetched from the app singleton on every call instead of being kept in a
     * field.
     */
    protected ActivityManager getActivityManager(){
        return SmartCredentialApp.getInstance().getActivityManager();
    }
    protected SmartCredentialManager getSmartCredentialManager(){
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }
    protected SettingsManager getSettingsManager(){ return SmartCredentialApp.getInstance().getSettingsManager(); }
}
