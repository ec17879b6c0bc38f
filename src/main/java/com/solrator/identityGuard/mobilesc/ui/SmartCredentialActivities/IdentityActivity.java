/*
 * Drives activating, updating and registering a smart credential from an Android screen and
 * reports each outcome through dialogs. Incoming intents are parsed on create and on every new
 * intent: a PIN-data intent feeds its PIN into update(), and an activation-callback intent routes
 * to notifyResultError or notifyActivatingComplete. actBasedOnStatus picks activate() or update()
 * from the action extra. update() may ask for confirmation, then processUpdateRequest either
 * collects a PIN through face, fingerprint or a PIN dialog, or hands the request to the smart
 * credential manager. The pinPromptState fields and pinRetry carry state between the PIN prompt,
 * its listener and the INVALID_PIN retry.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.facerecognition.FaceAuthenticationActivity;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialActivationErrors;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ChangePinActivity;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.SetPinActivity;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import org.tinylog.Logger;

/**
 * Subclasses supply the log tag and the description text that the registration-password and
 * generic failure alerts insert into their messages. All other flow lives here and runs on the
 * activity's instance fields.
 */
public abstract class IdentityActivity extends AppCompatActivity {
    /**
     * Resolved by name from the SMART_CREDENTIAL_NAME extra in parseIncomingIntent and kept when a
     * later intent lacks that extra. update, processUpdateRequest and onActivityResult dereference
     * it, so it must be resolved before any of them runs.
     */
    protected SmartCredential identity;
    /**
     * Overwritten on every parse from the SMART_CREDENTIAL_PIN extra, so it becomes null when the
     * latest intent carries no PIN. It is the PIN that actBasedOnStatus passes to update() and the
     * old value sent to SetPinActivity.
     */
    protected String resultPin = null;
    /**
     * Set true on a completed non-EDIT action, on registration-password errors and when no PIN
     * attempts remain.
     */
    protected boolean encodeComplete = false;
    protected ProgressDialog progressDialog;

    /**
     * False until a PIN prompt or an INVALID_PIN retry runs. This class only ever sets it to true,
     * and while it is true update() skips its confirmation dialog.
     */
    protected boolean pinRetry = false;

    protected boolean isSaveComplete = true;
    /**
     * action comes from the SMART_CREDENTIAL_ACTION extra in actBasedOnStatus. The values compared
     * against it are ACTIVATE, REGISTER, EDIT, UPDATE and FORCE_UPDATE. Several paths call
     * action.equals, so it must be set before they run.
     */
    protected String action, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, registrationId;
    protected boolean pinPromptNotificationsEnabled;
    protected SmartCredential pinPromptStateIdentity;
    /**
     * callbackIntent is stored by actBasedOnStatus and handed back to the manager after a
     * biometric result, because the result intent does not carry it.
     */
    protected Intent pinPromptCallbackIntent, callbackIntent;

    /**
     * Written inside the runnable that animateEncoding posts to the view, so the write happens on
     * the UI thread; volatile lets other threads read the latest value.
     */
    protected volatile boolean isAnimating = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, since parseIncomingIntent reads getIntent() and would
        // otherwise still see the intent that started the activity.
        setIntent(intent);
        parseIncomingIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        //Deregister callbackIntent from BlueToothMgr
        getBluetoothManager().registerCallbackIntent(null, null);
        // Runs after progressDialog is created, because both callback handlers reached from
        // parsing dismiss it.
        parseIncomingIntent();
    }

    @Override
    protected void onResume() {
        //Deregister callbackIntent from BlueToothMgr
        getBluetoothManager().registerCallbackIntent(null, null);
        super.onResume();
    }

    protected abstract String getLogTag();

    /**
     * Reads the credential name and PIN from the current intent, then branches on the intent type.
     * A SMART_CREDENTIAL_DATA intent that carries a PIN resumes an update. A
     * SMART_CREDENTIAL_ACTIVATION_CALLBACK intent ends the flow with either an error or a success
     * report. Any other type only refreshes identity and resultPin.
     */
    protected void parseIncomingIntent() {
        String identityId = null;

        if (getIntent() != null) {
            identityId = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);
            if (identityId != null) {
                identity = getSmartCredentialManager().getSmartCredentialByName(identityId);
            }

            resultPin = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_PIN);
        }

        // The PIN-data path depends on the prompt state saved earlier by promptForPin, since
        // notifyPinAvailable reads pinPromptStateIdentity.
        if (getActivityManager().isIntentType(getIntent(), IntentTypes.SMART_CREDENTIAL_DATA)) {
            if (getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_PIN) != null) {
                notifyPinAvailable(getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_PIN));
            }

        } else if (getActivityManager().isIntentType(getIntent(), IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK)) {

            Logger.debug("Intent type: Smart credential activation callback");

            Boolean isPinChange = getActivityManager().getIntentBooleanData(getIntent(), IntentData.SMART_CREDENTIAL_PIN_CHANGE);
            String identityIdCallback = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);

            // An activation-error extra takes priority over success. The registration flag is
            // derived from action being REGISTER, and the credential name read above is passed as
            // the identity to look up.
            if (getActivityManager().getIntentSerializableData(getIntent(), IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR) != null) {
                notifyResultError((SmartCredentialActivationErrors) getActivityManager().getIntentSerializableData(getIntent(), IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR), identityId, action.equals("REGISTER"), getIntent());
            } else {
                // Success path: the PIN-change flag and the credential name come from the callback
                // intent, and the class name comes from the intent's target component.
                notifyActivatingComplete(resultPin, isPinChange, action, identityIdCallback, getIntent().getComponent().getClassName());
            }
        }
    }

    /**
     * Stores the intent as callbackIntent so the biometric result handler can reuse it. ACTIVATE
     * goes to activate(); every other action, REGISTER, EDIT, UPDATE and FORCE_UPDATE included,
     * goes to update() with resultPin as the PIN.
     */
    protected void actBasedOnStatus(Intent freshIntent, String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, String pinPromptStateIdentity, boolean notificationsEnabled) {
        this.callbackIntent = freshIntent;
        action = getActivityManager().getIntentStringData(callbackIntent, IntentData.SMART_CREDENTIAL_ACTION);
        if (action.equals("ACTIVATE")) {
            activate(callbackIntent, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled);
        } else {
            update(callbackIntent, getResultPin(), pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled);
        }
    }

    protected abstract String getActivityDescriptionString();

    /**
     * Asks for confirmation before encoding. A yes starts the animation and hands everything to
     * the manager's activateSmartCredential; any other choice stops the animation and cancels the
     * dialog.
     */
    protected void activate(Intent freshIntent, String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, String pinPromptStateIdentity, boolean notificationsEnabled) {
        Logger.debug("Notifying UI activating is starting");
        Dialogs.askYesNo(this, getString(R.string.ota_encode_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                if (choice == DialogInterface.BUTTON_POSITIVE) {
                    notifyActivating();
                    //Encode the mobile
                    getSmartCredentialManager().activateSmartCredential(IdentityActivity.this, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled, freshIntent);
                } else {
                    animateEncoding(false);
                    dialog.cancel();
                }
            }
        });
    }

    protected void update(Intent freshIntent, String pin, String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, String pinPromptStateIdentity, boolean notificationsEnabled) {
        Logger.debug("Notifying UI updating is starting");
        Logger.info("Encode status is: {}", getSmartCredentialManager().getEncode());
        // The confirmation appears only when this is not a PIN retry and either the manager's
        // encode flag is set or the identity is not yet registered. Example: encode false,
        // identity registered and pinRetry false skips the dialog and goes straight to
        // processUpdateRequest. After any PIN prompt has run, the dialog never appears.
        if ((getSmartCredentialManager().getEncode() && !pinRetry) || (!identity.isRegistered() && !pinRetry)) {
            // An unregistered identity gets the registration prompt; a registered one gets the
            // re-encode prompt.
            Dialogs.askYesNo(this, getString(!(identity.isRegistered()) ? R.string.register_identity_prompt : R.string.ota_reencode_dialog), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    if (choice == DialogInterface.BUTTON_POSITIVE) {
                        processUpdateRequest(freshIntent, pin, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled);
                    } else {
                        animateEncoding(false);
                        dialog.cancel();
                    }
                }
            });
        } else {
            Logger.debug("Notifications Update Only,No Encode and Already registered");
            processUpdateRequest(freshIntent, pin, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled);
        }
    }

    /**
     * Decides whether a PIN still has to be collected. If not, it shows progress and passes the
     * PIN to the manager's updateSmartCredential. Collecting a PIN leads back here through
     * update() once the PIN is known.
     */
    private void processUpdateRequest(Intent freshIntent, String pin, String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, String pinPromptStateIdentity, boolean notificationsEnabled) {
        // Kept for the INVALID_PIN retry, which may come before any PIN prompt has run.
        this.pinPromptStateUrl = pinPromptStateUrl;
        this.pinPromptStateRegpwd = pinPromptStateRegpwd;
        this.pinPromptStateScId = pinPromptStateScId;
        // A PIN is collected when none is given and either the action is UPDATE, or the action is
        // REGISTER or EDIT and the manager says this identity needs a PIN prompt. Example: UPDATE
        // with a null PIN always collects one, while FORCE_UPDATE with a null PIN goes straight to
        // the manager.
        if ((pin == null && getSmartCredentialManager().showPinPrompt(identity) && (action.equals("REGISTER") || action.equals("EDIT"))) ||
                (pin == null && action.equals("UPDATE"))) {
            // Face authentication is checked first, then fingerprint, and only when neither is
            // enabled does the PIN dialog appear.
            if (getSettingsManager().isFaceAuthEnabled(identity)) {
                Logger.debug("Requesting Face Authentication");
                Intent intent = buildIntentExtras(new Intent(IdentityActivity.this, FaceAuthenticationActivity.class), pinPromptStateUrl, pinPromptStateRegpwd, identity.getSmartCredentialId(), notificationsEnabled);
                // Request code 21 is the one onActivityResult matches for the face authentication
                // result.
                startActivityForResult(intent, 21);
            } else if (getSettingsManager().isFingerPrintAuthEnabled(identity)) {
                Logger.debug("Requesting Fingerprint Verification");
                Intent intent = buildIntentExtras(new Intent(IdentityActivity.this, FingerprintVerify.class), pinPromptStateUrl, pinPromptStateRegpwd, identity.getSmartCredentialId(), notificationsEnabled);
                // Request code 24 is the one onActivityResult matches for the fingerprint result.
                startActivityForResult(intent, 24);
            } else {
                Logger.debug("Requesting pin input");
                promptForPin(pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, identity, notificationsEnabled, freshIntent);
            }
        } else {
            // Shows either the encoding animation or a blocking progress dialog, depending on the
            // manager's encode flag.
            showAnimation();

            if (pin == null && action.equals("UPDATE")) {
                Logger.info("Cached PIN will be used");
                pin = identity.getCachedPin();
            }
            getSmartCredentialManager().updateSmartCredential(IdentityActivity.this, pin, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity, notificationsEnabled, freshIntent);
        }
    }

    /**
     * Puts the provider URL, registration password, credential id and notification flag into the
     * given intent's extras and returns that same intent. onActivityResult reads these keys back
     * from the result data.
     */
    private Intent buildIntentExtras(Intent intentFace, String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, boolean notificationsEnabled) {
        getActivityManager().addIntentData(intentFace, IntentData.REG_PASSWORD, pinPromptStateRegpwd);
        getActivityManager().addIntentData(intentFace, IntentData.PROVIDER_URL, pinPromptStateUrl);
        getActivityManager().addIntentData(intentFace, IntentData.SMART_CREDENTIAL_ID, pinPromptStateScId);
        getActivityManager().addIntentData(intentFace, IntentData.NOTIFICATIONS_ENABLED, notificationsEnabled);
        Logger.info("Smart cred id in creation: {}", pinPromptStateScId);
        return intentFace;
    }

    /**
     * Each manager getter asks the application singleton on every call instead of caching the
     * manager in a field.
     */
    protected SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    protected BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    protected ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

    public String getResultPin() {
        return resultPin;
    }

    protected void notifyUpdating() {
        animateEncoding(true);
    }

    protected void notifyActivating() {
        animateEncoding(true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 21 and 24 are handled; any other result is ignored after the super
        // call.
        switch (requestCode) {
            case 21: {
                // A RESULT_CANCELED face result proceeds with the update, using the PIN the
                // settings manager maps to the identity's serial number. Any other result code
                // falls back to the PIN dialog. The remaining arguments are read back from the
                // result data's extras.
                if (resultCode == RESULT_CANCELED) {
                    showAnimation();
                    getSmartCredentialManager().updateSmartCredential(IdentityActivity.this,
                            getSettingsManager().getIdentityPinMapForFaceAuth(identity.getSerialNumber()),
                            getActivityManager().getIntentStringData(data, IntentData.PROVIDER_URL),
                            getActivityManager().getIntentStringData(data, IntentData.REG_PASSWORD),
                            getActivityManager().getIntentStringData(data, IntentData.SMART_CREDENTIAL_ID),
                            identity.getName(),
                            getActivityManager().getIntentBooleanData(data, IntentData.NOTIFICATIONS_ENABLED),
                            callbackIntent);
                } else {
                    promptForPin(getActivityManager().getIntentStringData(data, IntentData.PROVIDER_URL),
                            getActivityManager().getIntentStringData(data, IntentData.REG_PASSWORD),
                            getActivityManager().getIntentStringData(data, IntentData.SMART_CREDENTIAL_ID),
                            identity,
                            getActivityManager().getIntentBooleanData(data, IntentData.NOTIFICATIONS_ENABLED),
                            callbackIntent);
                }
            }
            break;

            // The fingerprint result is handled like the face result, including the same
            // serial-number PIN lookup on RESULT_CANCELED.
            case 24: {
                if (resultCode == RESULT_CANCELED) {
                    showAnimation();
                    getSmartCredentialManager().updateSmartCredential(IdentityActivity.this,
                            getSettingsManager().getIdentityPinMapForFaceAuth(identity.getSerialNumber()),
                            getActivityManager().getIntentStringData(data, IntentData.PROVIDER_URL),
                            getActivityManager().getIntentStringData(data, IntentData.REG_PASSWORD),
                            getActivityManager().getIntentStringData(data, IntentData.SMART_CREDENTIAL_ID),
                            identity.getName(),
                            getActivityManager().getIntentBooleanData(data, IntentData.NOTIFICATIONS_ENABLED),
                            callbackIntent);

                } else {
                    promptForPin(getActivityManager().getIntentStringData(data, IntentData.PROVIDER_URL),
                            getActivityManager().getIntentStringData(data, IntentData.REG_PASSWORD),
                            getActivityManager().getIntentStringData(data, IntentData.SMART_CREDENTIAL_ID),
                            identity,
                            getActivityManager().getIntentBooleanData(data, IntentData.NOTIFICATIONS_ENABLED),
                            callbackIntent);
                }
            }
            break;
        }
    }

    /**
     * Saves every argument in a field first, so the dialog listener and a later INVALID_PIN retry
     * or notifyPinAvailable can read them after this method returns.
     */
    protected void promptForPin(String pinPromptStateUrl, String pinPromptStateRegpwd, String pinPromptStateScId, final SmartCredential pinPromptStateIdentity, final boolean pinPromptNotificationsEnabled, final Intent pinPromptCallbackIntent) {

        this.pinPromptStateUrl = pinPromptStateUrl;
        this.pinPromptStateScId = pinPromptStateScId;
        this.pinPromptStateRegpwd = pinPromptStateRegpwd;
        this.pinPromptStateIdentity = pinPromptStateIdentity;

        this.pinPromptNotificationsEnabled = pinPromptNotificationsEnabled;
        this.pinPromptCallbackIntent = pinPromptCallbackIntent;

        // With zero attempts left, the user sees the blocked alert, the animation stops, and no
        // dialog is shown.
        if (pinPromptStateIdentity.getPinAttemptsRemaining(this) == 0) {
            Dialogs.displayAlert(this, getString(R.string.pin_blocked_error, pinPromptStateIdentity.getName()));
            animateEncoding(false);
            return;
        }

        final InputDialogFragment dialog = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.pin_prompt_title);
        //Mark as pin retry so update() skips its confirmation dialog
        pinRetry = true;
        bundle.putString("message",
                getString(R.string.pin_prompt_message, pinPromptStateIdentity.getName()) + " " + getString(R.string.to_update_identity));
        bundle.putString("dialogType", InputDialogFragment.DialogType.PIN_PROMPT.toString());
        dialog.setArguments(bundle);
        super.onPostResume();
        // The dialog is tagged with the prompt title string as its fragment tag.
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.pin_prompt_title));
        dialog.setListener(new InputDialogFragment.InputDialogListener() {
            @Override
            public void onFinishedDialog(String inputText, InputDialogFragment.DialogType dialogType) {
                if (dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)) {

                    // Null, empty or whitespace-only input, such as "  " (trimmed length 0), stops
                    // the animation and ends the flow without an update.
                    if (inputText != null && inputText.trim().length() > 0) {
                        animateEncoding(true);

                        // Because pinRetry is already true and the PIN is non-null, this update()
                        // skips confirmation and processUpdateRequest sends the entered PIN
                        // straight to the manager.
                        update(IdentityActivity.this.pinPromptCallbackIntent, inputText, IdentityActivity.this.pinPromptStateUrl, IdentityActivity.this.pinPromptStateRegpwd, IdentityActivity.this.pinPromptStateScId, IdentityActivity.this.pinPromptStateIdentity.getName(), IdentityActivity.this.pinPromptNotificationsEnabled);
                    } else {
                        animateEncoding(false);
                    }
                }
            }
        });
        Handler handler = new Handler();
        // The dialog is closed after the resource timeout even if the user has not answered.
        // dismissAllowingStateLoss lets the dismissal run after the activity's state has been
        // saved.
        handler.postDelayed(() -> dialog.dismissAllowingStateLoss(), getResources().getInteger(R.integer.prompt_dismiss_timeout));
    }

    /**
     * The identity parameter is a credential name and shadows the field, so this.identity is the
     * resolved credential and identity is the name used for lookups and messages.
     */
    protected void notifyResultError(SmartCredentialActivationErrors error, String identity, boolean isRegistration, final Intent freshIntent) {

        animateEncoding(false);
        progressDialog.dismiss();
        // A null credential list counts as zero identities, so the default is set only when
        // exactly one exists.
        int mScIdentitiesCount = getSmartCredentialManager().getSmartCredentials() != null ? getSmartCredentialManager().getSmartCredentials().size() : 0;
        if (mScIdentitiesCount == 1 && this.identity != null) {
            //if errors occur, then we need to set the current default identity; if there is only one identity because it is the current displayed on home page.
            getSettingsManager().setDefaultIdentity(this.identity.getName());
        }
        Logger.error("Action Failed. Cause: {}", error.name());
        // Every case except INVALID_PIN ends in a dialog whose button calls finish(), which in
        // this class navigates to the identities tab.
        switch (error) {

            case REGISTRATION_PASSWORD_INVALID:
            case REGISTRATION_PASSWORD_EXPIRED:

                Dialogs.displayAlert(this, getString(R.string.registration_password_expired_error, getActivityDescriptionString()), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int choosenOption) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // encodeComplete is set as soon as the alert is shown, not when it is dismissed.
                encodeComplete = true;
                break;

            case INVALID_PIN:

                //Remove the scaee extra before retrying
                freshIntent.removeExtra("scaee");
                // The remaining attempts are read from the credential looked up by name, so the
                // count reflects the failed attempt.
                final int pinAttemptsRemaining = getSmartCredentialManager().getSmartCredentialByName(identity).getPinAttemptsRemaining(this);
                // Message choice, example: 3 attempts gives the invalid message with 3, 1 gives
                // the one-attempt message, and 0 or fewer gives the blocked message. Each has a
                // registration variant and an update variant.
                Dialogs.displayAlert(this,
                        pinAttemptsRemaining > 1 ?
                                isRegistration ? getString(R.string.registration_pin_invalid, pinAttemptsRemaining) : getString(R.string.update_pin_invalid, pinAttemptsRemaining)
                                : pinAttemptsRemaining == 1 ? isRegistration ? getString(R.string.registration_pin_invalid_one_attempt, pinAttemptsRemaining) : getString(R.string.update_pin_invalid_one_attempt, pinAttemptsRemaining) :
                                isRegistration ? getString(R.string.registration_pin_invalid_blocked) : getString(R.string.update_pin_invalid_blocked),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // A retry is offered only while attempts remain. It reuses the
                                // state saved by the last promptForPin, or the failed identity
                                // when no prompt has run yet.
                                if (pinAttemptsRemaining > 0) {
                                    pinRetry = true;
                                    SmartCredential retryIdentity = pinPromptStateIdentity != null ? pinPromptStateIdentity : getSmartCredentialManager().getSmartCredentialByName(identity);
                                    promptForPin(pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, retryIdentity, retryIdentity.isNotificationsEnabled(), freshIntent);
                                } else {
                                    // With no attempts left, the flow stops: the activity stays
                                    // open and the options menu is refreshed.
                                    encodeComplete = true;
                                    invalidateOptionsMenu();
                                }
                            }
                        });
                break;
            case CERTIFICATE_INVALID:

                Dialogs.displayAlert(this, getString(R.string.invalid_certificate_error, identity), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int choosenOption) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
            case SECURITY_POLICY_VIOLATION:

                Dialogs.displayAlert(this, getString(R.string.unsecured_device_activation), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int choosenOption) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
            case UNABLE_TO_CONTACT_SERVER:
                Dialogs.displayAlert(this, getString(R.string.enroll_connection_error), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int choosenOption) {
                        dialog.dismiss();
                        finish();
                    }
                });

                break;
            default:
                Dialogs.displayAlert(this, getString(R.string.encode_failure_error, getActivityDescriptionString()), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int choosenOption) {
                        dialog.dismiss();
                        finish();
                    }
                });

        }
    }

    /**
     * Builds a fresh activation-callback intent aimed at IdentityUpdateActivity and reruns
     * update() with the state saved by the last promptForPin. It dereferences
     * pinPromptStateIdentity, so a prompt must have run first.
     */
    protected void notifyPinAvailable(String pin) {
        Intent intent = getActivityManager().buildIntent(IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK, IdentityUpdateActivity.class);
        update(intent, pin, pinPromptStateUrl, pinPromptStateRegpwd, pinPromptStateScId, pinPromptStateIdentity.getName(), pinPromptStateIdentity.isNotificationsEnabled());
    }

    /**
     * Stops progress, refreshes renewal reminders, then chooses the closing dialog from the
     * action. The identityId parameter is the credential name from the callback, and className is
     * accepted but not read here.
     */
    protected void notifyActivatingComplete(String pin, boolean isPinChange, String action, String identityId, String className) {

        animateEncoding(false);
        progressDialog.dismiss();

        SmartCredential smartCredential = getSmartCredentialManager().getSmartCredentialByName(identityId);
        // The existing renewal alarm is cancelled before the new reminders are registered, so the
        // identity keeps only the alarms from its latest reminder list.
        if (smartCredential != null && !getSmartCredentialManager().getUpdateReminders(smartCredential).isEmpty()) {
            getActivityManager().cancelRenewalAlarmForIdentity(identityId);
            getActivityManager().registerAlarmBroadcast(getSmartCredentialManager().getUpdateReminders(smartCredential), identityId);
        }

        // A null or EDIT action skips every completion dialog; only the alarms and isSaveComplete
        // are updated.
        if (action != null && !action.equals("EDIT")) {
            encodeComplete = true;
            int mScIdentitiesCount = getSmartCredentialManager().getSmartCredentials().size();
            // When exactly one credential exists, it becomes the default identity.
            if (mScIdentitiesCount == 1) {
                getSettingsManager().setDefaultIdentity(identity.getName());
            }

            if (action.equals("REGISTER")) {
                //Registration
                showChallengeRegistrationSuccess();
            } else {
                // UPDATE and FORCE_UPDATE are labelled as updated; any other action reaching here,
                // such as ACTIVATE, is labelled as activated.
                String actionLabel = action.equals("UPDATE") || action.equals("FORCE_UPDATE") ? getString(R.string.updated) : getString(R.string.activated);
                // The PIN is shown only when it is known and this was not a PIN change; otherwise
                // the user is sent to set a PIN.
                if (pin != null && !isPinChange) {
                    showPin(actionLabel, pin);
                } else {
                    notifyPinChangeRequired(actionLabel);
                }
            }
        }
        isSaveComplete = true;
    }

    /**
     * Two chained dialogs: the first shows the PIN and sets RESULT_OK, and the second warns the
     * user to record the PIN. Its button opens the identities tab with the serial number and PIN,
     * then calls finish().
     */
    protected void showPin(final String actionLabel, final String pin) {
        // Display the Encode Complete Dialog
        Dialogs.displayInfo(this, getString(R.string.pin_info, actionLabel, pin), R.string.ota_encode_complete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int choosenOption) {
                // Encode complete dialog button was clicked and
                // dismissed
                dialog.dismiss();

                invalidateOptionsMenu();

                IdentityActivity.this.setResult(RESULT_OK);

                // display warning message about recording the PIN
                Dialogs.displayInfo(IdentityActivity.this,
                        getString(R.string.record_pin_warning, pin),
                        R.string.record_pin_warning_title,
                        new DialogInterface.OnClickListener() {

                            // PIN recorded warning dialog button was
                            // clicked and dismissed
                            public void onClick(DialogInterface dialog,
                                                int choosenOption) {
                                dialog.dismiss();
                                getActivityManager().navigateToIdentitiesTab(
                                        IdentityActivity.this,
                                        identity.getSerialNumber(), pin);
                                finish();
                            }
                        });
            }
        });
    }

    /**
     * One information dialog, whose button refreshes the menu and calls finish().
     */
    protected void showChallengeRegistrationSuccess() {
        Dialogs.displayInfo(this, getString(R.string.registration_complete_message), R.string.registration_complete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int choosenOption) {
                dialog.dismiss();
                invalidateOptionsMenu();
                finish();
            }
        });
    }

    /**
     * After the success dialog, this opens ChangePinActivity for the current identity without
     * calling finish().
     */
    protected void changePin(final String pin) {
        // Display the Encode Complete Dialog
        Dialogs.displayInfo(this, getString(R.string.ota_success_pin_set), R.string.ota_encode_complete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int choosenOption) {
                // Encode complete dialog button was clicked and
                // dismissed
                dialog.dismiss();

                invalidateOptionsMenu();

                Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_DATA, ChangePinActivity.class);
                getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identity.getName());

                getActivityManager().sendIntent(IdentityActivity.this, intent);
            }
        });
    }

    /**
     * The dialog's button opens SetPinActivity with the credential name and resultPin as the old
     * PIN value.
     */
    protected void notifyPinChangeRequired(final String actionLabel) {
        Dialogs.displayInfo(this, getString(R.string.ota_success_pin_set, actionLabel), R.string.ota_encode_complete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int choosenOption) {
                // Encode complete dialog button was clicked and dismissed
                Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_DATA, SetPinActivity.class);
                getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identity.getName());
                getActivityManager().addIntentData(intent, IntentData.PIN_OLD_VALUE, getResultPin());
                getActivityManager().sendIntent(IdentityActivity.this, intent);
            }
        });
    }

    /**
     * Looks up the view and its drawable on the calling thread, then posts the visible changes to
     * the view so they run on the UI thread. A layout without the mobile_encoding view, or a view
     * with no background, is skipped.
     */
    public void animateEncoding(final boolean on) {

        final ImageView imageView = (ImageView) findViewById(R.id.mobile_encoding);
        if (imageView == null) {
            Logger.warn("animateEncoding: cannot find IamgeView 'mobile_encoding' to animate; skipping");
            return;
        }
        // The cast requires the view's background to be an AnimationDrawable.
        final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        if (frameAnimation == null) return;

        imageView.post(() -> {
            if (on) {
                // The screen orientation is locked while the animation runs and returned to the
                // sensor when it stops.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                imageView.setVisibility(View.VISIBLE);
                imageView.bringToFront();
                isAnimating = true;
                frameAnimation.start();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                frameAnimation.stop();
                imageView.setVisibility(View.GONE);
                isAnimating = false;
            }
        });
    }

    /**
     * The progress dialog cannot be cancelled by the user; only the error and completion handlers
     * dismiss it.
     */
    public void showAnimation() {
        if (getSmartCredentialManager().getEncode()) {
            animateEncoding(true);
        } else {
            animateEncoding(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void finish() {
        getActivityManager().navigateToIdentitiesTab(this, null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
