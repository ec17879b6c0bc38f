/*
 * Manages smart credentials through SmartCredentialStore for listing, lookup by name or serial,
 * creation and deletion. It keeps a cached current credential whose name is persisted through the
 * inherited settingsManager and handed to bluetoothManager when it changes. validatePin checks a
 * PIN against the credential's pin rules and reports every failed rule in one exception.
 * activateSmartCredential reuses or creates a credential on a background thread, saves its
 * provider URL, waits 15 seconds and reports a fixed result through activityManager's intent.
 * initialize must run first, because it sets the context used by every store call. Most other
 * methods do nothing or return null, false, 0 or an empty array.
 */
package com.solrator.identityGuard.mobilesc.managers.stub;

import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.exceptions.PinValidationException;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialActivationErrors;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResponse;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;
import com.solrator.identityGuard.mobilesc.util.PinUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartCredentialManagerStub extends SmartCredentialManager {
    /**
     * Set by initialize and passed to every SmartCredentialStore call and to getPinRules, so
     * initialize must run before any of them.
     */
    Context ctx;
    /**
     * Created in initialize and read here only for the device id used in activateSmartCredential.
     */
    private PersistentAppData appDataStore;
    /**
     * Cache of the credential last made current. getCurrentSmartCredential refreshes it, and
     * setCurrentSmartCredential compares against it.
     */
    SmartCredential current = null;

    @Override
    public void initialize(Context context) throws ManagerInitException {
        this.ctx = context;
        appDataStore = new PersistentAppData();
    }

    @Override
    public List<SmartCredential> getSmartCredentials() {
        // A new list is built on each call by copying the store's array. A null or empty array
        // gives an empty list, never null.
        List<SmartCredential> ret = new ArrayList<>();
        SmartCredential[] creds = SmartCredentialStore.getInstance(ctx).getSmartCredentials();
        if (creds != null && creds.length != 0) {
            for (SmartCredential credential : creds) {
                ret.add(credential);
            }
        }
        return ret;
    }

    @Override
    public SmartCredential getCurrentSmartCredential() {
        // The current credential is tracked by name in the settings manager and looked up again in
        // the store on each call. If no name is stored, the cached value is returned unchanged,
        // possibly null. If a name is stored but no stored credential has it, current becomes
        // null.
        String currentSC = settingsManager.getCurrentSmartCredentialName();
        if (currentSC != null) {
            current = getSmartCredentialByName(currentSC);
        }
        return current;
    }

    @Override
    public SmartCredential getSmartCredentialByName(String name) {
        // Linear scan over a fresh copy of the store. The first credential whose name equals the
        // argument wins, credentials with a null name are skipped, and a null argument matches
        // nothing.
        List<SmartCredential> smartCredentials = getSmartCredentials();
        for (SmartCredential credential : smartCredentials) {
            if (credential.getName() != null) {
                if (credential.getName().equals(name)) {
                    return credential;
                }
            }
        }
        return null;
    }

    @Override
    public SmartCredential getSmartCredentialBySerial(String serialNumber) {
        // Same scan as getSmartCredentialByName but on serial number. Null serials are skipped,
        // and no match gives null.
        List<SmartCredential> smartCredentials = getSmartCredentials();
        for (SmartCredential credential : smartCredentials) {
            if (credential.getSerialNumber() != null) {
                if (credential.getSerialNumber().equals(serialNumber)) {
                    return credential;
                }
            }
        }
        return null;

    }

    /**
     * smartCredential must be non-null, since its name is read first. Only a credential the store
     * already lists can become current; an unknown name leaves the cache, the stored name and the
     * Bluetooth manager untouched.
     */
    @Override
    public void setCurrentSmartCredential(SmartCredential smartCredential) {
        //look the smart credential up among the stored ones
        SmartCredential s = getSmartCredentialByName(smartCredential.getName());
        if (current != null) {
            // When the looked-up credential equals the cached one, nothing is saved and the
            // Bluetooth manager is not called again.
            if (current.equals(s)) {
                return; //same smart credential
            }
        }
        if (s != null) {
            //save it as the current one and hand it to the Bluetooth manager
            settingsManager.setCurrentSmartCredentialName(s.getName());
            bluetoothManager.setSmartCredential(s);
            // The cache is updated only after the name is persisted and the Bluetooth manager is
            // told. A later call with the same credential then returns at the equality check.
            current = s;
            return;
        }
        return;
    }

    @Override
    public boolean isSmartCredentialNameUnique(String scName) {
        // Always true without consulting the store. createSmartCredential relies on the store's
        // own uniqueness check instead.
        return true;
    }

    @Override
    public boolean validatePin(String enteredPin, String confirmPin, SmartCredential smartCredential) throws PinValidationException {
        // A null credential falls back to the current one, which must then exist, because its pin
        // rules are read next.
        SmartCredential s = smartCredential;
        if (smartCredential == null) {
            s = getCurrentSmartCredential();
        }
        SmartCredentialPinRules pinRules = s.getPinRules(ctx);

        int pinLength = pinRules.getMinimumLength();
        PinRulesValue pinDigit = pinRules.getDigitPolicy();
        PinRulesValue upperAlphaChar = pinRules.getUppercasePolicy();
        PinRulesValue lowerAlphaChar = pinRules.getLowercasePolicy();
        PinRulesValue specialChar = pinRules.getSpecialCharactersPolicy();

        // Failures are gathered into one exception, so the caller sees every broken rule at once
        // rather than only the first.
        PinValidationException error = null;

        // Length is checked on the untrimmed PIN. With a minimum of 6, "1234" fails, while "1234
        // " passes this check.
        if (enteredPin.length() < pinLength) {
            error = new PinValidationException();
            error.setPinLengthValid(false);
        }
        // validForRule decides whether each policy accepts the presence result from PinUtils. Each
        // failing rule clears its own flag on the shared exception.
        if (!validForRule(pinDigit, PinUtils.containsDigitsInPin(enteredPin))) {
            if (error == null) {
                error = new PinValidationException();
            }
            error.setPinDigitValid(false);
        }

        if (!validForRule(upperAlphaChar, PinUtils.containsUpperAlphaInPin(enteredPin))) {
            if (error == null) {
                error = new PinValidationException();
            }
            error.setPinUpperAlphaValid(false);
        }

        if (!validForRule(lowerAlphaChar, PinUtils.containsLowerAlphaInPin(enteredPin))) {
            if (error == null) {
                error = new PinValidationException();
            }
            error.setPinLowerAlphaValid(false);
        }

        if (!validForRule(specialChar, PinUtils.containsSpecialCharacterInPin(enteredPin))) {
            if (error == null) {
                error = new PinValidationException();
            }
            error.setPinSpecialCharValid(false);
        }

        // Both PINs are trimmed before matching, so "1234 " confirms "1234", while a PIN of only
        // spaces always fails. confirmPin must be non-null.
        if (enteredPin.trim().length() == 0 || ((enteredPin.trim()).equals(confirmPin.trim()) == false)) {
            if (error == null) {
                error = new PinValidationException();
            }
            error.setPinConfirmValid(false);
        }

        // Example: with a minimum of 6, entered "12" and confirm "13" produce one exception with
        // both the length and confirm flags false. True is returned only when no check failed.
        if (error != null) {
            throw error;
        }
        return true;
    }

    /**
     * Always false whatever credential is passed. setPin below is not an override and does
     * nothing.
     */
    @Override
    public boolean showPinPrompt(SmartCredential smartCredential) {
        return false;
    }


    public void setPin(String smartCredential, String PIN) {

    }

    @Override
    public boolean getEncode() {
        return false;
    }

    @Override
    public void setEncode(boolean flag) {

    }

    @Override
    public void setUserFacialStructure(byte[] faceImage, SmartCredential smartCredential) {

    }

    @Override
    public byte[] getUserFacialStructure(SmartCredential smartCredential) {
        // Returns an empty array, not null. setUserFacialStructure stores nothing, so nothing set
        // is ever returned.
        return new byte[0];
    }

    @Override
    public void clearUserFacialStructure(SmartCredential smartCredential) {

    }

    /**
     * The biometric prompt, login rejection, app-kill and countdown accessors below keep no state:
     * setters do nothing and getters return false, null or 0.
     */
    @Override
    public boolean isBioMetricsEnablePromptAsked(SmartCredential smartCredential) {
        return false;
    }

    @Override
    public void setBioMetricsEnablePromptAsked(SmartCredential smartCredential, boolean isAsked) {

    }

    @Override
    public void removeBioMetricsEnablePromptAsked(SmartCredential smartCredential) {

    }

    @Override
    public void setBioMetricsPromptIsNotResponded(SmartCredential smartCredential, boolean isNotResponded) {

    }

    @Override
    public boolean isBioMetricsPromptIsNotResponded(SmartCredential smartCredential) {
        return false;
    }

    @Override
    public boolean isUserResponded() {
        return false;
    }

    @Override
    public void setIsUserResponded(boolean val) {

    }

    @Override
    public boolean getWhenAppKillIsLockSecondsRemaining() {
        return false;
    }

    @Override
    public void setWhenAppKillIsLockTimeRemaining(boolean isLock) {

    }

    @Override
    public boolean isLoginRejected() {
        return false;
    }

    @Override
    public void setIsLoginRejected(boolean val) {

    }

    @Override
    public void setRecievedChallengeNotification(Context ctx, String challengeID, String tag, String message) {

    }

    @Override
    public void setAuthenticatorTypeWhenAppKilled(String type) {

    }

    @Override
    public String getAuthenticatorTypeWhenAppKilled() {
        return null;
    }

    @Override
    public void setCaptureTimeWhenCountDownStarted(Long remainingCountDownTime) {

    }

    @Override
    public long getCaptureTimeWhenCountDownStarted() {
        return 0;
    }

    @Override
    public void setFaceAttemptsRemaining(Integer value, SmartCredential smartCredential) {

    }

    @Override
    public Integer getFaceAttemptsRemaining(SmartCredential smartCredential) {
        // Returns null rather than a count, so unboxing the result to int throws
        // NullPointerException.
        return null;
    }

    @Override
    public void setFaceLockTimeout(long value, SmartCredential smartCredential) {

    }

    @Override
    public long getFaceLockTimeout(SmartCredential smartCredential) {
        return 0;
    }

    @Override
    public void setFaceAuthEnabled(SmartCredential smartCredential) {

    }

    @Override
    public boolean isFaceAuthEnabled(SmartCredential smartCredential) {
        return false;
    }

    @Override
    public void setFingerPrintAttemptsRemaining(Integer value, SmartCredential smartCredential) {

    }

    @Override
    public Integer getFingerPrintAttemptsRemaining(SmartCredential smartCredential) {
        // Also null, so callers must check before unboxing.
        return null;
    }

    @Override
    public void setFingerPrintTimeout(long value, SmartCredential smartCredential) {

    }

    @Override
    public long getFingerPrintTimeout(SmartCredential smartCredential) {
        return 0;
    }

    @Override
    public void setFingerPrintAuthEnabled(SmartCredential smartCredential) {

    }

    @Override
    public boolean isFingerPrintAuthEnabled(SmartCredential smartCredential) {
        return false;
    }

    /**
     * Does nothing. Unlike activateSmartCredential, it never sends the intent it is given, and the
     * same holds for the other intent-taking methods here that have empty bodies.
     */
    @Override
    public void answerSecurityChallenge(Context ctx, String userInput, ChallengeResponse responses, SmartCredential sc, SecurityChallenge challenge, Intent intent) {

    }

    @Override
    public List<SmartCredential> getActivatedSmartCredentials() {
        // The list getters from here on return null rather than an empty list, unlike
        // getSmartCredentials.
        return null;
    }

    @Override
    public List<String> getExpiredSmartCredentialsPendingNotification() {
        return null;
    }

    @Override
    public SmartCredential getSmartCredentialDueForNotification() {
        return null;
    }

    @Override
    public List<String> getSmartCredentialNamesDueForNotification() {
        return null;
    }

    @Override
    public List<SmartCredential> getRegisteredSmartCredentials() {
        return null;
    }

    @Override
    public void checkFaceRecognitionLicense(Context ctx, Intent intent, String providerUrl, SmartCredential smartCredential) {

    }


    @Override
    public void checkFaceRecognitionLicenseForBioPrompt(Context ctx, Intent intent, SmartCredential selectedSmartCard) {

    }

    @Override
    public void resetPin(Context ctx, SmartCredential smartCredential, String providerUrl, String serviceUrl, Intent intent) {

    }

    @Override
    public SmartCredential getSmartCredentialByID(String SmartCredential) {
        return null;
    }

    @Override
    public void verifySmartCredentialPIN(SmartCredential smartCredential, String PIN, Context ctx, Intent intent) {

    }

    @Override
    public List<SecurityChallenge> getPendingSecurityChallenges() {
        return null;
    }

    @Override
    public void clearPendingSecurityChallenge(SecurityChallenge securityChallenge) {

    }

    @Override
    public void addPendingSecurityChallenge(SecurityChallenge securityChallenge) {

    }

    @Override
    public List<SecurityChallenge> getCompletedSecurityChallenges() {
        return null;
    }

    @Override
    public void clearCompletedSecurityChallenge() {

    }

    @Override
    public void printCertsAndKeys(SmartCredential smartCredential) {

    }

    @Override
    public void updateSmartCredential(Context context, String newProviderUrl, String requestToken, String serviceUrl, String newScName, final String PIN, final boolean createSession, Intent intent) {

    }

    @Override
    public void requestPinUnblockChallenge(Context ctx, SmartCredential smartCredential, Intent intent) {

    }

    @Override
    public void requestPinUnblockChallengeResponse(Context ctx, SmartCredential smartCredential, String pinUnblockKey, String properties, Intent intent) {

    }

    @Override
    public void fetchSecurityChallenges(Context ctx, Intent intent, final SecurityChallenge securityChallenge, final SmartCredential smartCredential, final String currentPublicKey) {

    }

    /**
     * An overload, not an override, and it does nothing.
     */
    public void getPendingSecurityChallenges(Context ctx, Intent intentToReceiveNotification, final String currentAppId) {
    }

    @Override
    public void getPolledSecurityChallenges(Context ctx, Intent intent, List<SmartCredential> smartCard) {

    }

    @Override
    public List<Date> getUpdateReminders(SmartCredential smartCard) {
        return null;
    }

    @Override
    public void activateSmartCredential(Context context, String providerURL, String registrationToken, String smartCredentialId, String deviceId, boolean createSession, Intent intent) {

        // All work runs on a new thread and the method returns at once. The outcome reaches the
        // caller only through the intent sent by activityManager.
        Thread t = new Thread(() -> {
            // Read from appDataStore and placed in the activation parameters as the device id.
            String fcmDeviceId = appDataStore.getString("pref_fcm_device_id");
            // deviceId is used as the credential name: an existing credential with that name is
            // reused, otherwise a new one is created.
            SmartCredential smartCredential = getSmartCredentialByName(deviceId);
            if (smartCredential == null) {
                // createSmartCredential also makes the new credential current. It returns null
                // when creation throws, and the caller is then told activation failed.
                smartCredential = createSmartCredential(deviceId, providerURL);
            }
            if (smartCredential == null) {
                // Failure path: the intent carries the name and INTERNAL_ERROR, and the thread
                // ends without saving anything.
                activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, deviceId);
                activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR, SmartCredentialActivationErrors.INTERNAL_ERROR);
                activityManager.sendIntent(context, intent);
                return;
            }
            // The provider URL is set and saved even on a reused credential, replacing its
            // previous URL.
            smartCredential.setProviderUrl(providerURL);
            smartCredential.save(ctx);

            SmartCredentialProvider smartCredentialProvider = new SmartCredentialProvider();
            smartCredentialProvider.loadSmartCredential(smartCredential, ctx);
            // The parameters are filled from the arguments, with the notification flag taken from
            // createSession.
            ActivateParms activateParms = new ActivateParms();
            activateParms.setAppId("entrust.mobilesc");
            activateParms.setDeviceId(fcmDeviceId);
            activateParms.setNotificationsEnabled(createSession);
            activateParms.setRegistrationPassword(registrationToken);
            activateParms.setSmartCredentialId(smartCredentialId);
            // simulated activation delay; no real activation is performed
            try {
                // 15 * 1000 ms is 15 seconds. An interrupt only prints the trace, and the success
                // intent is still sent.
                Thread.sleep(15 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, deviceId);
            // Success is reported with a fixed PIN of "123456", the pin-change flag set to true
            // and a null activation error, unlike the INTERNAL_ERROR path.
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, "123456");
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR,  null);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN_CHANGE, true);
            activityManager.sendIntent(context,intent);
        });
        t.start();

    }

    @Override
    public void savePin(Context ctx, final SmartCredential smartCredential, String providerUrl, String serviceUrl, boolean createSession, final Intent intent) {
    }

    @Override
    public void deleteSmartCredential(SmartCredential smartCredential) {
        // Delegates to the store. The cached current credential and the name stored in settings
        // are not cleared here.
        SmartCredentialStore.getInstance(ctx).deleteSmartCredential(smartCredential);
    }

    @Override
    public SmartCredential createSmartCredential(String scName, String providerUrl) {
        // A null name, or one the store reports as taken, returns null without creating anything.
        if (scName != null && SmartCredentialStore.getInstance(ctx).isSmartCredentialNameUnique(scName) == true) {
            try {
                SmartCredential smartCredential = SmartCredentialStore.getInstance(ctx).createSmartCredential(ctx, scName);
                // The provider URL is only set on the object and not saved here.
                // activateSmartCredential calls save afterwards.
                if (providerUrl != null) {
                    smartCredential.setProviderUrl(providerUrl);
                }
                // Making it current goes through a lookup by name, so it becomes current only if
                // the store already lists the new credential.
                setCurrentSmartCredential(smartCredential);
                return smartCredential;
            } catch (IdentityGuardSCException e) {
                // A creation failure is printed, and the method falls through to return null.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void deleteSmartCredentialByName(String smartCredentialName) {
        // A name with no match passes null on to deleteSmartCredential.
        SmartCredential sc = getSmartCredentialByName(smartCredentialName);
        deleteSmartCredential(sc);

    }

    /**
     * The authorized browser methods keep nothing: a null list, a count of 0, and remove and
     * respond calls that do nothing.
     */
    @Override
    public List<AuthorizeBrowserParams> getAuthorizedBrowsers(SmartCredential smartCredential) {
        return null;
    }

    @Override
    public int getAuthorizedBrowserCount(SmartCredential smartCredential) {
        return 0;
    }

    @Override
    public void removeAuthorizedBrowser(int index, SmartCredential smartCredential) {

    }

    @Override
    public void respondToAuthorizeBrowser(String serverUrl, String bsid, boolean isAuthorized, SmartCredential smartCredential, boolean rememberChoice) {

    }

}
