/*
 * Manages the device's smart credentials: it lists, looks up, creates, deletes and selects the
 * current credential through the credential store, and runs activation, update,
 * security-challenge, PIN and unblock work against a freshly loaded SmartCredentialProvider. Each
 * long-running operation starts its own Thread and reports back by adding extras to a
 * caller-supplied Intent and sending it through activityManager, so results arrive asynchronously.
 * In-memory state covers the current credential, the pending and completed challenge lists, an
 * encode flag and two response flags. Biometric settings live as custom values saved on each
 * credential, and app-kill lock state lives in default SharedPreferences. initialize must run
 * first, because it sets the context and data store that every other method depends on.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.exceptions.PinValidationException;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SecurityChallengeStatus;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialActivationErrors;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ActivateResult;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResponse;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.PinPromptPolicy;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallengeMode;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallengeState;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.UpdateParms;
import com.solrator.identityGuard.mobilesc.sdk.UpdateResult;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.exception.CertificateInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.EncodingFailureException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.RegPasswordInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeExpiredException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityChallengeInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityPolicyException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerUnavailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.UnauthorizedException;
import com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities.SecurityChallengeActivity;
import com.solrator.identityGuard.mobilesc.util.AppConstants;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;
import com.solrator.identityGuard.mobilesc.util.PinUtils;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.google.android.gms.common.util.Hex;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.tinylog.Logger;

/**
 * The worker threads started by the methods below read and write current and the challenge lists
 * directly, so these fields are shared between the caller's thread and those threads.
 */
public class SmartCredentialManagerImpl extends SmartCredentialManager {
    /**
     * Set only by initialize and used everywhere as the context for the store, provider loads and
     * credential saves; it stays null until initialize runs.
     */
    Context ctx;
    /**
     * Created in initialize; the activation and update threads read the device id stored under
     * "pref_fcm_device_id" from it.
     */
    private PersistentAppData appDataStore;
    /**
     * These two flags live only in memory and are read and written through their accessors near
     * the end of the class; a new instance starts with both false.
     */
    private boolean isLoginRejected;
    private boolean isUserResponded;

    /**
     * Cached current credential; getCurrentSmartCredential refreshes it from the name kept in
     * settingsManager, and setCurrentSmartCredential compares against it to skip reselecting the
     * same credential.
     */
    SmartCredential current=null;
    /**
     * addCompletedSecurityChallenge appends to this list after a successful answer, and the
     * getters hand out copies, never the list itself.
     */
    List<SecurityChallenge> completeChallenges = new ArrayList<SecurityChallenge>();
    List<SecurityChallenge> pendingChallenges = new ArrayList<SecurityChallenge>();
    /**
     * Defaults to true. Only updateSmartCredential reads it, through getEncode, to decide whether
     * an already activated credential is sent with encoding turned on.
     */
    boolean fullEncode=true;


    /**
     * The object is not usable until initialize supplies the context, because nearly every method
     * reads ctx or appDataStore.
     */
    public SmartCredentialManagerImpl()
    {
    }

    /**
     * On first run, when the store holds no credentials, it creates one named from the
     * first_identity string resource and makes it current. If creation returns null because the
     * name is taken or the store fails, setCurrentSmartCredential receives null and only logs, so
     * no credential becomes current.
     */
    @Override
    public void initialize(Context ctx) throws ManagerInitException {
        this.ctx = ctx;

        Logger.debug("Initializing  SmartCredentialManager");
        // The data store has to exist before any activation or update thread reads the device id
        // from it.
        appDataStore = new PersistentAppData();


        // getSmartCredentials returns an empty list rather than null, so the size check is the
        // case that matters here.
        List<SmartCredential> lcreds = getSmartCredentials();

        if(lcreds == null || lcreds.size() ==0)
        {
            String name = ctx.getString(R.string.first_identity);
            SmartCredential sc = createSmartCredential(name, null);
            setCurrentSmartCredential(sc);

        }

    }

    /**
     * Affects only later updateSmartCredential calls on credentials that are already activated;
     * new credentials decide encoding from the registration password and id instead.
     */
    @Override
    public void setEncode(boolean encode)
    {
        fullEncode = encode;
    }

    @Override
    public boolean getEncode()
    {
        return fullEncode;
    }

    /**
     * Get the list of smart credentials in the store
     *
     * @return List of smart credential
     */
    @Override
    public List<SmartCredential> getSmartCredentials() {

        SmartCredential[] lcreds=null;
        // The store's array is copied element by element into a new list, so adding to or removing
        // from the result leaves the store's array untouched.
        List<SmartCredential> converted = new ArrayList<SmartCredential>();

        lcreds = SmartCredentialStore.getInstance(ctx).getSmartCredentials();

        // A null or empty array from the store yields an empty list, so callers never receive
        // null.
        if(lcreds == null || lcreds.length == 0)
            return converted;

        for(SmartCredential cred: lcreds)
            converted.add(cred);

        return converted;
    }

    /**
     * Same copy as getSmartCredentials, keeping only the credentials whose activation status, read
     * against ctx, is ACTIVATED; the result may be empty.
     */
    @Override
    public List<SmartCredential> getActivatedSmartCredentials()
    {

        SmartCredential[] lcreds=null;
        List<SmartCredential> converted = new ArrayList<SmartCredential>();

        lcreds = SmartCredentialStore.getInstance(ctx).getSmartCredentials();

        if(lcreds == null || lcreds.length == 0)
            return converted;

        for(SmartCredential cred: lcreds)
        {
            // The comparison calls equals on the returned status, so getActivationStatus must not
            // return null for any stored credential.
            if (cred.getActivationStatus(ctx).equals(SmartCredentialActivationStatus.ACTIVATED))
                converted.add(cred);
        }

        return converted;
    }

    /**
     * A credential counts only if it is both activated and registered; a registered credential
     * that is not activated is left out.
     */
    @Override
    public List<SmartCredential> getRegisteredSmartCredentials()
    {

        List<SmartCredential> activated = getActivatedSmartCredentials();
        List<SmartCredential> converted = new ArrayList<SmartCredential>();

        for(SmartCredential cred: activated)
        {
            if (cred.isRegistered())
                converted.add(cred);
        }

        return converted;
    }

    /**
     * Get a smart credential by it's id
     *
     * @param id scid
     * @return SmartCredential
     */
    @Override
    public SmartCredential getSmartCredentialByID(String id) {

        // The id match ignores case, credentials with a null id are skipped, and the first match
        // in store order wins; a null id never matches, so the result is then null.
        for (SmartCredential sc : getSmartCredentials()) {
            if(sc.getSmartCredentialId() !=null && sc.getSmartCredentialId().equalsIgnoreCase(id))
                    return sc;
        }
        return null;
    }

    /**
     * Get the current smart credential
     *
     * @return SmartCredential
     */
    @Override
    public SmartCredential getCurrentSmartCredential() {
        //Lookup by name from preferences
        String cred_name = settingsManager.getCurrentSmartCredentialName();
        // The name is read from settings on every call, so a change made elsewhere is picked up.
        // When the name is null the previously cached current is kept. When no credential has that
        // name, current becomes null and the first credential in store order is selected and its
        // name written back. For example, a stored name of "Work" with no credential called Work
        // makes the first stored credential current.
        if(cred_name != null)
            current = getSmartCredentialByName(cred_name);

        //if it's null, then default to the first SC and set as current
        if(current==null)
            setCurrentSmartCredential(getSmartCredentials().get(0));

        // If settingsManager is null, setCurrentSmartCredential changes nothing, and this can
        // return null.
        return current;
    }

    /**
     * Get a smart credential by it's name
     *
     * @param name
     * @return SmartCredential
     */
    @Override
    public SmartCredential getSmartCredentialByName(String name) {

        // The name match ignores case, so "work" and "Work" find the same credential; the store's
        // uniqueness check decides whether both names may exist at once.
        for (SmartCredential sc : getSmartCredentials()) {
            if(sc.getName() !=null && sc.getName().equalsIgnoreCase(name))
                    return sc;

        }
        return null;
    }

    /**
     * Get a smart credential by its certificate's serial number
     * @param serial
     * @return SmartCredential
     */
    @Override
    public SmartCredential getSmartCredentialBySerial(String serial) {

        // Unlike the id and name lookups, the serial number is compared with case-sensitive
        // equals, and credentials without a serial are skipped.
        for (SmartCredential sc : getSmartCredentials()) {
            if(sc.getSerialNumber() != null && sc.getSerialNumber().equals(serial))
                return sc;
        }
        return null;
    }


    /**
     * Set the current Smart Credential
     *
     * @param smartCredential
     */
    @Override
    public void setCurrentSmartCredential(SmartCredential smartCredential) {
        // The steps run in a fixed order: persist the name in settings, notify the NFC manager,
        // push the credential to the bluetooth manager, then cache it in current. current is
        // assigned even when the bluetooth push returns false; that case is only logged. A null
        // argument or a missing settingsManager leaves everything unchanged and also logs the
        // failure message.
        Logger.debug("Setting current smart credential");

        //nothing to do if it is already the current one
        if (current !=null && current.equals(smartCredential))
            return;

        boolean success = false;
        if(smartCredential != null && settingsManager!= null)
        {
            //store in the preferences
            settingsManager.setCurrentSmartCredentialName(smartCredential.getName());

            this.nfcManager.notifyCredentialChange();

            success = this.bluetoothManager.setSmartCredential(smartCredential);


            //set current var
            current = smartCredential;
        }

        if (!success)
            Logger.debug("Failed to set the current credential in the bluetooth sdk");


    }


    /**
     * Each call builds and loads a new provider for the given credential; no provider is kept
     * between calls.
     */
    @Override
    public int getAuthorizedBrowserCount(SmartCredential smartCredential) {
        SmartCredentialProvider smartCredentialProvider = new SmartCredentialProvider();
        smartCredentialProvider.loadSmartCredential(smartCredential, ctx);
        return smartCredentialProvider.getAuthorizedBrowserCount(ctx);

    }

    /**
     * Uses the same per-call provider pattern as getAuthorizedBrowserCount, so the list reflects
     * whatever the provider reads for this credential at call time.
     */
    @Override
    public List<AuthorizeBrowserParams> getAuthorizedBrowsers(SmartCredential smartCredential) {
        SmartCredentialProvider smartCredentialProvider = new SmartCredentialProvider();
        smartCredentialProvider.loadSmartCredential(smartCredential, ctx);
        return smartCredentialProvider.getAuthorizedBrowserList(ctx);
    }

    /**
     * The index is passed to the provider unchanged; this method does not check it against the
     * list size.
     */
    @Override
    public void removeAuthorizedBrowser(int index, SmartCredential smartCredential) {
        SmartCredentialProvider smartCredentialProvider = new SmartCredentialProvider();
        smartCredentialProvider.loadSmartCredential(smartCredential, ctx);
        smartCredentialProvider.removeAuthorizedBrowser(index);
    }

    /**
     * The response is built and sent on a new thread. The provider loads the current credential,
     * while the session PIN is tied to the smartCredential argument.
     */
    @Override
    public void respondToAuthorizeBrowser(final String encodedPublicKey, final String browserType, final boolean success, final SmartCredential smartCredential, final boolean isBioMetricPin){

        Logger.info("Called respondToAuthorizeBrowser isBioMetricPin: {}",isBioMetricPin);
        // The pending notification is cancelled first so it disappears as soon as the user
        // answers, whether or not the reply succeeds.
        Thread t = new Thread(() -> {

            //dismiss notification once user responds
            NotificationManager notifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.cancel(45);

            SmartCredential sc = getCurrentSmartCredential();
            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(sc, ctx);

            AuthorizeBrowserParams authorizeBrowserParams = new AuthorizeBrowserParams();
            authorizeBrowserParams.setBioMetricPin(isBioMetricPin);
            // The computer name is filled in only while a bluetooth device is connected; otherwise
            // that field stays unset.
            if(bluetoothManager.getConnectedDevice()!=null)
                authorizeBrowserParams.setComputerName(bluetoothManager.getConnectedDevice().getName());

            // A successful biometric answer sends a freshly generated session PIN and leaves out
            // the public key and browser type. Every other case, including any rejection, sends
            // the key and browser type instead. The success flag is set on both paths.
            if(isBioMetricPin && success){

                byte[] pin =  SCUtils.createSessionPin();
                authorizeBrowserParams.setSessionPin(pin, smartCredential);
            } else {

                authorizeBrowserParams.setPublicKey(encodedPublicKey);
                authorizeBrowserParams.setBrowserType(browserType);

            }

            authorizeBrowserParams.setSuccess(success);
            provider.respondToAuthBrowserCall(authorizeBrowserParams);
        });
        t.start();
    }

    /**
     * The work runs on a new thread, and the result always comes back through the given intent,
     * never by return value. The identity is found by name or created with the activation URL,
     * saved with that URL, loaded into a provider and activated. Any failure becomes a
     * SmartCredentialActivationErrors value in the intent.
     */
    @Override
    public void activateSmartCredential(final Context context, final String activationUrl, final String regpwd, final String scId, final String identityName, final boolean notificationEnabled, final Intent intent) {
        Logger.info("Called Activate SmartCredential");
        if(Logger.isDebugEnabled())
        {
            Logger.debug("Activation url: {}", activationUrl);
            // Only whether a registration password was given is logged, never its value.
            Logger.debug("regpwd: {}", regpwd != null ? "<hidden>" : null);
            Logger.debug("scId: {}", scId);
            Logger.debug("identityName: {}", identityName);
            Logger.debug("notificationEnabled: {}", notificationEnabled);
        }

        // Captured parameters are final because the lambda runs later on the worker thread.
        Thread t = new Thread(() -> {

            SmartCredentialActivationErrors status = null;
            boolean pinChange = false;

            // Activation and update send the same fixed application id.
            String appId = "entrust.mobilesc";
            String deviceId = appDataStore.getString("pref_fcm_device_id");

            String pin = null;
            SmartCredential sc = getSmartCredentialByName(identityName);
            // An existing identity with this name, in any case, is reused, and a new one is
            // created only when the lookup finds none.
            if(sc == null)
                sc = createSmartCredential(identityName, activationUrl);
            // Creation fails for a duplicate or null name or a store error; the intent then
            // carries only the name and INTERNAL_ERROR, with no PIN or PIN-change extras.
            if (sc == null) {
                activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identityName);
                activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR, SmartCredentialActivationErrors.INTERNAL_ERROR);
                activityManager.sendIntent(context, intent);
                return;
            }

            // The URL is set and saved on the credential before the provider is loaded from it,
            // which also covers an existing credential activated against a new URL.
            sc.setProviderUrl(activationUrl);
            sc.save(ctx);


            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(sc, ctx);



            ActivateParms activateParms = new ActivateParms();
            activateParms.setAppId(appId);
            activateParms.setDeviceId(deviceId);
            activateParms.setNotificationsEnabled(notificationEnabled);
            activateParms.setRegistrationPassword(regpwd);
            activateParms.setSmartCredentialId(scId);

            //NOTE:
            //The PinSessionTimeout and PinPromptPolicy are also available from the ActivateResult;
            //they are read but not used here.

            try {
                // The catch order matters: the first matching handler wins, so the broad
                // IdentityGuardSCException and Exception handlers come last and the specific error
                // mappings above them take effect.
                ActivateResult result = provider.activateSmartCredential(activateParms,ctx, true);
                result.getAllowUnsecuredDevice();
                pin = result.getPin();


                result.getPinPromptPolicy();
                result.getPinSessionTimeout();
                pinChange = result.isPinChangeRequired();
                // The PIN is cached only when the server returned one and does not demand a
                // change; when a change is required the PIN is still returned in the intent, just
                // not cached.
                if(pin!=null && !pinChange) {
                    provider.cachePIN(pin);
                }

            } catch (SecurityPolicyException s) {
                // SECURITY_POLICY_VIOLATION, registration-password problems, server or connection
                // failures, encoding failures and invalid certificates each map to their own error
                // value; everything else becomes INTERNAL_ERROR.
                status = SmartCredentialActivationErrors.SECURITY_POLICY_VIOLATION;
                Logger.error("Activate failed: SECURITY_POLICY_VIOLATION", s);
            } catch (RegPasswordExpiredException r) {
                status = SmartCredentialActivationErrors.REGISTRATION_PASSWORD_EXPIRED;
                Logger.error("Activate failed: REGISTRATION_PASSWORD_EXPIRED", r);
            } catch (RegPasswordInvalidException r) {
                status = SmartCredentialActivationErrors.REGISTRATION_PASSWORD_INVALID;
                Logger.error("Activate failed: REGISTRATION_PASSWORD_INVALID", r);
            } catch (ServerUnavailableException | ConnectionFailedException r) {
                status = SmartCredentialActivationErrors.UNABLE_TO_CONTACT_SERVER;
                Logger.error("Activate failed: UNABLE_TO_CONTACT_SERVER", r);
            } catch (UnauthorizedException u) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Activate failed: INTERNAL_ERROR", u);
            } catch(EncodingFailureException e) {
                status = SmartCredentialActivationErrors.ENCODING_FAILURE;
                Logger.error("Activate failed: ENCODING_FAILURE", e);
            }catch(CertificateInvalidException c) {
                status = SmartCredentialActivationErrors.CERTIFICATE_INVALID;
                Logger.error("Activate failed: CERTIFICATE_INVALID", c);
            }catch(IdentityGuardSCException i) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Activate failed: IdentityGuardSC INTERNAL_ERROR", i);
            }catch(Exception e) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Activate failed: INTERNAL_ERROR", e);
            }

            // A null status means success, and the error extra is then sent as null.
            if (status == null) {
                Logger.info("Activation completed successfully");
            }

            // The intent is sent on every path after the attempt starts. The PIN extra holds
            // whatever result.getPin returned before any failure, and null if the failure came
            // earlier.
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identityName);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, pin);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR, status);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN_CHANGE, pinChange);
            activityManager.sendIntent(context, intent);

        });
        t.start();
    }

    /**
     * This mirrors activation but first stamps the last-prompt time and caches the supplied PIN on
     * the credential, asks the server not to update the PIN, and decides encoding per call. The
     * returned PIN, error and PIN-change flag go back in the same intent extras that activation
     * uses.
     */
    @Override
    public void updateSmartCredential(final Context context, final String pin, final String activationUrl, final String regpwd, final String scId, final String identityName, final boolean notificationEnabled, final Intent intent) {

        Logger.info("Called Update SmartCredential");
        if (Logger.isDebugEnabled()) {
            Logger.debug("Activation url: {}", activationUrl);
            Logger.debug("regpwd: {}", regpwd != null ? "<hidden>" : null);
            Logger.debug("scId: {}", scId);
            Logger.debug("identityName: {}", identityName);
            Logger.debug("notificationEnabled: {}", notificationEnabled);
        }
        // The whole update, including the optional PIN check, runs on this worker thread.
        Thread t = new Thread(() -> {


            SmartCredentialActivationErrors status = null;
            boolean pinChange = false;

            String appId = "entrust.mobilesc";
            String deviceId = appDataStore.getString("pref_fcm_device_id");

            String returnedPin = null;
            // As in activation, an identity with this name is reused and otherwise created with
            // the activation URL.
            SmartCredential sc = getSmartCredentialByName(identityName);
            if (sc == null)
                sc = createSmartCredential(identityName, activationUrl);

            // The supplied PIN is cached and the prompt time set before the update runs, so a
            // successful update leaves the PIN cached unless the server returns a different one.
            sc.setLastPinPrompt(System.currentTimeMillis());

            sc.setCachedPin(pin);
            sc.setProviderUrl(activationUrl);
            sc.save(ctx);

            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(sc, ctx);


            // The parameters mirror activation's, plus the skip-PIN-update flag and the encode
            // choice below.
            UpdateParms updateParms = new UpdateParms();
            updateParms.setAppId(appId);
            updateParms.setDeviceId(deviceId);
            updateParms.setNotificationsEnabled(notificationEnabled);
            updateParms.setRegistrationPassword(regpwd);
            updateParms.setSmartCredentialId(scId);
            // Asking the server to skip the PIN update is why the returned PIN is compared with
            // the cached one afterwards.
            updateParms.setSkipPinUpdate(true);

            //encode when a credential is activated through an update,
            //or when an activated credential is updated with full encoding on
            boolean isNewCredential = !sc.getActivationStatus(context).equals(SmartCredentialActivationStatus.ACTIVATED);
            // Worked cases: a credential not yet activated, with both a registration password and
            // an id, encodes. An activated credential encodes only while getEncode is true. A
            // non-activated credential without a registration password does not encode.
            boolean isFullyEncoded = (isNewCredential && regpwd != null && scId != null);
            boolean isMigration = sc.getActivationStatus(context).equals(SmartCredentialActivationStatus.ACTIVATED) && getEncode();
            // The two conditions cannot both hold, since one needs a non-activated credential and
            // the other an activated one; either one is enough to enable encoding.
            updateParms.setEncode(isFullyEncoded || isMigration);

            //NOTE:
            //The PinSessionTimeout and PinPromptPolicy are also available from the UpdateResult;
            //they are read but not used here.

            try {
                // The verification outcome is only logged, and the update goes ahead either way. A
                // PinInvalidException from this check or from the update lands in the handler
                // below, which clears the cached PIN.
                if (regpwd == null) { //verify the given pin only when no registration password is supplied

                    boolean booleanResult = provider.verifyPin(pin);
                    if (booleanResult) {
                        Logger.info("Pin verified");
                    } else {
                        Logger.error("Pin verification failed");
                    }

                }

                // The true argument is passed exactly as in activateSmartCredential.
                UpdateResult result = provider.updateSmartCredential(updateParms, ctx, true);
                result.getAllowUnsecuredDevice();
                returnedPin = result.getPin();


                result.getPinPromptPolicy();
                result.getPinSessionTimeout();
                pinChange = result.isPinChangeRequired();

                //auto cache the pin
                provider.cachePIN(returnedPin);
                // The PIN cached at the start is compared with the one the server returned. For
                // example, a cached "1234" against a returned "5678" is cleared and saved, and so
                // is any cached PIN when the server returns null.
                if (sc.getCachedPin() != null && !sc.getCachedPin().equals(returnedPin)) {
                    Logger.info("Removing Cached Pin,since pin has changed from update");
                    sc.setCachedPin(null);
                    sc.save(ctx);
                }

                // For identities with face authentication, the license is checked again, and the
                // face PIN mapping is removed when the license no longer allows it.
                if (settingsManager.isFaceAuthEnabled(sc)) {
                    Logger.info("Face Authentication enabled for identity: {}", sc.getName());
                    boolean isFaceAuth = provider.checkLicenseKeys();
                    if (!isFaceAuth) {
                        Logger.info("Face auth not allowed for identity: {}", sc.getName());
                        settingsManager.removeIdentityPinMapForFaceAuth(sc);
                    }
                }


            } catch (SecurityPolicyException s) {
                status = SmartCredentialActivationErrors.SECURITY_POLICY_VIOLATION;
                Logger.error("Update failed: SECURITY_POLICY_VIOLATION", s);
            } catch (RegPasswordExpiredException r) {
                status = SmartCredentialActivationErrors.REGISTRATION_PASSWORD_EXPIRED;
                Logger.error("Update failed: REGISTRATION_PASSWORD_EXPIRED", r);
            } catch (RegPasswordInvalidException r) {
                status = SmartCredentialActivationErrors.REGISTRATION_PASSWORD_INVALID;
                Logger.error("Update failed: REGISTRATION_PASSWORD_INVALID", r);
            } catch (ServerUnavailableException | ConnectionFailedException r) {
                status = SmartCredentialActivationErrors.UNABLE_TO_CONTACT_SERVER;
                Logger.error("Update failed: UNABLE_TO_CONTACT_SERVER", r);
            } catch (PinInvalidException r) {
                // Remove the cached PIN since it was rejected
                sc.setCachedPin(null);
                sc.save(ctx);
                // INVALID_PIN occurs only in the update path, because activation takes no PIN from
                // the user.
                status = SmartCredentialActivationErrors.INVALID_PIN;
                Logger.error("Update failed: INVALID_PIN", r);
            } catch (UnauthorizedException u) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Activate failed: INTERNAL_ERROR", u);
            } catch (EncodingFailureException e) {
                status = SmartCredentialActivationErrors.ENCODING_FAILURE;
                Logger.error("Update failed: ENCODING_FAILURE", e);
            } catch (CertificateInvalidException c) {
                status = SmartCredentialActivationErrors.CERTIFICATE_INVALID;
                Logger.error("Update failed: INVALID CERTIFICATE", c);
            } catch (IdentityGuardSCException i) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Update failed: INTERNAL_ERROR", i);
            } catch (Exception e) {
                status = SmartCredentialActivationErrors.INTERNAL_ERROR;
                Logger.error("Update failed: PIN_ERROR", e);
            }

            if (status == null) {
                Logger.info("Update completed successfully");
            }

            // The extras match activation's, with the server-returned PIN in place of the
            // activation PIN.
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identityName);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, returnedPin);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTIVATION_ERROR, status);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN_CHANGE, pinChange);
            activityManager.sendIntent(context, intent);

        });
        t.start();
    }

    /**
     * Returns null for a null name, a name the store reports as not unique, or a store failure.
     * The new credential is not made current here; callers such as initialize do that.
     */
    @Override
    public SmartCredential createSmartCredential(String name, String registrationUrl) {

        Logger.info("Creating smart credential: {} regUrl: {}", name, registrationUrl);
        // Uniqueness is decided by the store, so the rule the name must satisfy is the store's,
        // not this class's.
        if (name == null || !SmartCredentialStore.getInstance(ctx).isSmartCredentialNameUnique(name)) {
            Logger.error("Smart credential name is null or not unique");
            return null;
        }

        SmartCredential smartCred = null;


        try {
            // The provider URL is set only when one is given; activation sets it again and saves,
            // so a null URL here is filled in later.
            smartCred = SmartCredentialStore.getInstance(ctx).createSmartCredential(ctx, name);
            if (registrationUrl != null) {
                smartCred.setProviderUrl(registrationUrl);
            }

            Logger.info("Smart credential created.  Setting current credential to: {}", smartCred.getName());


        } catch (IdentityGuardSCException i) {
            // Callers must handle null; activateSmartCredential reports it as INTERNAL_ERROR.
            i.printStackTrace();
            return null;
        }

        return smartCred;
    }


    @Override
    public void deleteSmartCredentialByName(String name) {
        // The name is looked up case-insensitively, as in getSmartCredentialByName.
        SmartCredential sc = this.getSmartCredentialByName(name);
        deleteSmartCredential(sc);
    }

    /**
     * Delete a smart credential
     *
     * @param smartCredential
     */
    @Override
    public void deleteSmartCredential(SmartCredential smartCredential) {
        // The store removes the credential, but current and the name in settings are left as they
        // were. The next getCurrentSmartCredential finds no credential with that name and falls
        // back to the first remaining one.
        Logger.info("Deleting smart credential: {}", smartCredential.getName());
        SmartCredentialStore.getInstance(ctx).deleteSmartCredential(smartCredential);
    }



    /**
     * The instance id is matched against certificate serial numbers. When nothing matches, the
     * single-element list holds null, the poll skips it and the intent reports NONE. The hash
     * algorithm and transaction id are only logged.
     */
    @Override
    public void setRecievedChallengeNotification(Context context, String hashAlgorithm, String transId, String instanceId) {
        Logger.info("Received challenge notification");
        if (Logger.isDebugEnabled()) {
            Logger.debug("Hash algorithm: {}", hashAlgorithm);
            Logger.debug("Transaction id: {}", transId);
            Logger.debug("Instance id: {}", instanceId);
        }

        // The notification always routes to SecurityChallengeActivity with the
        // CHALLENGE_NOTIFICATION_DATA intent type.
        Intent challengeIntent = activityManager.buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_DATA, SecurityChallengeActivity.class);
        this.getPolledSecurityChallenges(context, challengeIntent, Collections.singletonList(getSmartCredentialBySerial(instanceId)));
    }

    /**
     * Poll each given smart credential for a security challenge and send the first one found.
     */
    @Override
    public void getPolledSecurityChallenges(Context context, Intent intent, List<SmartCredential> smartCredentials) {
        // Credentials are polled in list order on a worker thread. The first challenge found is
        // sent with OK and stops the loop, so later credentials are not polled. A null or empty
        // list, or one holding only nulls, sends NONE. A found challenge is not added to the
        // pending list here.
        Logger.info("Poll for security challenges");

        // status is set only in the catch handlers; the success paths pass OK or NONE directly.
        Thread t = new Thread(() -> {
            SecurityChallengeStatus status;
            SecurityChallenge chal = null;

            try {

                if (smartCredentials != null && smartCredentials.size() >= 1) {


                    for (SmartCredential smartCredential : smartCredentials) {
                        // Null entries are skipped so that an unmatched serial lookup does not
                        // stop the poll.
                        if (smartCredential == null) continue;
                        Logger.info("Polling Identity: {}", smartCredential.getName());

                        // An exception while polling any credential ends the whole loop, and the
                        // mapped status is sent without a credential name.
                        chal = SmartCredentialProvider.pollForChallenges(smartCredential);

                        if (chal != null) {

                            Logger.info("Found security challenge during poll");
                            // The PIN extra is null here; it is filled only on paths that echo
                            // back the user's PIN.
                            this.challengeResponseIntent(context, smartCredential, chal, null, intent, SecurityChallengeStatus.OK);
                            break;
                        }
                    }


                }

                // chal stays null unless the loop broke on a found challenge, so this catches
                // every no-challenge case.
                if (chal == null) {
                    Logger.info("No security challenge found during poll");
                    this.challengeResponseIntent(context, null, null, null, intent, SecurityChallengeStatus.NONE);

                }

            } catch (RegPasswordExpiredException | UnauthorizedException r) {
                // Expired registration passwords and unauthorized responses both report
                // UNAUTHORIZED; the handlers below map expiry, connection, SSL certificate,
                // encoding and invalid-challenge failures to their own statuses.
                status = SecurityChallengeStatus.UNAUTHORIZED;
                Logger.error("Poll failed: UNAUTHORIZED", r);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (SecurityChallengeExpiredException et) {
                status = SecurityChallengeStatus.EXPIRED;
                Logger.error("Poll failed: EXPIRED", et);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (ServerUnavailableException | ConnectionFailedException r) {
                status = SecurityChallengeStatus.CONNECTION_FAILURE;
                Logger.error("Poll failed: CONNECTION_FAILURE", r);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (CertificateInvalidException ce) {
                status = SecurityChallengeStatus.CONNECTION_FAILURE_SSL;
                Logger.error("Poll failed: CONNECTION_FAILURE_SSL", ce);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (EncodingFailureException e) {
                status = SecurityChallengeStatus.INTERNAL_ERROR;
                Logger.error("Poll failed: INTERNAL_ERROR", e);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (SecurityChallengeInvalidException cv) {
                status = SecurityChallengeStatus.INVALID;
                Logger.error("Poll failed: INVALID", cv);
                this.challengeResponseIntent(context, null, null, null, intent, status);

            } catch (IdentityGuardSCException i) {
                status = SecurityChallengeStatus.INTERNAL_ERROR;
                Logger.error("Poll failed: INTERNAL_ERROR", i);
                this.challengeResponseIntent(context, null, null, null, intent, status);


            }


        });
        t.start();
    }

    /**
     * Verify the PIN, poll again for the pending challenge and fetch it
     */
    @Override
    public void fetchSecurityChallenges(Context context, Intent intent, SecurityChallenge chal, SmartCredential cred, String pin) {

        // The PIN is verified and the pending challenge is fetched from a fresh poll, not from the
        // chal argument; the fetched challenge goes back in the intent with the PIN.
        Logger.info("Fetch security challenges");

        Thread t = new Thread(() -> {
            SecurityChallengeStatus status;

            try {

                // A new provider is loaded for the given credential, as in every other operation
                // here.
                SmartCredentialProvider provider = new SmartCredentialProvider();
                provider.loadSmartCredential(cred, ctx);

                //set the pin
                cred.setCachedPin(pin);
                cred.setLastPinPrompt(System.currentTimeMillis());
                // The PIN and prompt time are saved before verification, so a rejected PIN is
                // stored until the PinInvalidException handler clears it.
                cred.save(ctx);


                boolean bresult = provider.verifyPin(pin);
                // When verifyPin returns false without throwing, the failure is only logged and
                // this thread sends no intent.
                if (!bresult) {
                    Logger.error("Pin verification failed");

                } else {
                    Logger.info("Pin verification passed");

                    //recheck our poll
                    SecurityChallenge polled = SmartCredentialProvider.pollForChallenges(cred);
                    // Polling again after verification finds the challenge that is still open on
                    // the server; finding none is reported as EXPIRED.
                    if (polled != null) {
                        SecurityChallenge fetch = provider.fetchChallenge(polled, ctx);

                        if (fetch != null)
                            Logger.info("Security challenge fetched: {}", fetch.getChallengeId());
                        else
                            Logger.info("Security challenge fetch returned no result");

                        // A null fetch result clears every pending challenge, because
                        // clearPendingSecurityChallenge treats null as clear-all; a non-null one
                        // removes only entries with its id.
                        this.clearPendingSecurityChallenge(fetch);

                        this.challengeResponseIntent(context, cred, fetch, pin, intent, SecurityChallengeStatus.OK);

                    } else {
                        // The credential name still goes in the intent, so the receiver knows
                        // which identity's challenge has lapsed.
                        status = SecurityChallengeStatus.EXPIRED;
                        Logger.error("Challenge Fetch Failed: EXPIRED");
                        this.challengeResponseIntent(context, cred, null, null, intent, status);
                    }


                }

            } catch (RegPasswordExpiredException | UnauthorizedException r) {
                status = SecurityChallengeStatus.UNAUTHORIZED;
                Logger.error("Poll failed: UNAUTHORIZED", r);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (SecurityChallengeExpiredException et) {
                status = SecurityChallengeStatus.EXPIRED;
                Logger.error("Poll failed: EXPIRED", et);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (ServerUnavailableException | ConnectionFailedException r) {
                status = SecurityChallengeStatus.CONNECTION_FAILURE;
                Logger.error("Poll failed: CONNECTION_FAILURE", r);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (CertificateInvalidException ce) {
                status = SecurityChallengeStatus.CONNECTION_FAILURE_SSL;
                Logger.error("Poll failed: CONNECTION_FAILURE_SSL", ce);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (EncodingFailureException e) {
                status = SecurityChallengeStatus.INTERNAL_ERROR;
                Logger.error("Poll failed: INTERNAL_ERROR", e);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (SecurityChallengeInvalidException cv) {
                status = SecurityChallengeStatus.INVALID;
                Logger.error("Poll failed: INVALID", cv);
                this.challengeResponseIntent(context, cred, null, null, intent, status);

            } catch (PinInvalidException pe) {
                // Unlike the other failures, an invalid PIN echoes the entered PIN back in the
                // intent, alongside clearing the cached copy.
                status = SecurityChallengeStatus.INVALID_PIN;
                // Remove the cached PIN since it was rejected
                cred.setCachedPin(null);
                cred.save(ctx);

                Logger.info("Poll failed: PIN_INVALID");
                this.challengeResponseIntent(context, cred, null, pin, intent, status);
            } catch (IdentityGuardSCException i) {
                status = SecurityChallengeStatus.INTERNAL_ERROR;
                Logger.error("Poll failed: INTERNAL_ERROR", i);
                this.challengeResponseIntent(context, cred, null, null, intent, status);


            }


        });
        t.start();
    }

    /**
     * Null challenges are ignored, and duplicates are kept; nothing checks whether the challenge
     * is already in the list.
     */
    public void addCompletedSecurityChallenge(SecurityChallenge challenge) {

        // Rebuilding the list guards against a null field; the initializers and the clear method
        // otherwise keep it non-null.
        if (completeChallenges == null) completeChallenges = new java.util.ArrayList<SecurityChallenge>();
        if (challenge != null)
            completeChallenges.add(challenge);


    }

    /**
     * The list is replaced, not emptied, so copies returned earlier by
     * getCompletedSecurityChallenges keep their contents.
     */
    @Override
    public void clearCompletedSecurityChallenge() {

        completeChallenges = new java.util.ArrayList<SecurityChallenge>();


    }

    /**
     * A null argument discards every pending challenge; otherwise each entry whose challenge id
     * equals the argument's is removed.
     */
    @Override
    public void clearPendingSecurityChallenge(SecurityChallenge challenge) {

        if (challenge == null) {
            pendingChallenges = new java.util.ArrayList<SecurityChallenge>();
        } else {

            // Each pending entry must have a non-null challenge id, because equals is called on
            // it.
            for (int x = 0; x < pendingChallenges.size(); x++) {
                SecurityChallenge found = pendingChallenges.get(x);
                // Decrementing x after a removal re-examines the element that slid into that
                // index. For example, ids [A, B, B, C] with B removed give [A, C]; without the
                // decrement the second B would be skipped.
                if (found.getChallengeId().equals(challenge.getChallengeId())) pendingChallenges.remove(x--);

            }

        }
    }

    @Override
    public void addPendingSecurityChallenge(SecurityChallenge challenge) {

        if (pendingChallenges == null) pendingChallenges = new java.util.ArrayList<SecurityChallenge>();
        if (challenge != null)
            pendingChallenges.add(challenge);


    }

    /**
     * A snapshot copy is returned, so callers can iterate while challenges are added or the list
     * is replaced.
     */
    @Override
    public List<SecurityChallenge> getCompletedSecurityChallenges() {
        List<SecurityChallenge> compList = new ArrayList<SecurityChallenge>();
        // The copy is taken once, and later changes to completeChallenges do not reach it.
        compList.addAll(completeChallenges);
        return compList;

    }

    /**
     * A snapshot copy, as with the completed list.
     */
    @Override
    public List<SecurityChallenge> getPendingSecurityChallenges() {
        List<SecurityChallenge> compList = new ArrayList<SecurityChallenge>();
        compList.addAll(pendingChallenges);
        return compList;

    }

    /**
     * Answer the pending security challenge and attempt to complete the challenge credential with the server.
     */
    @Override
    public void answerSecurityChallenge(Context context, String pin, ChallengeResponse response, SmartCredential cred, SecurityChallenge challenge, Intent intent) {

        // cred and response must be non-null, because they are read for logging on the calling
        // thread before the worker starts.
        Logger.info("Answer security challenge");
        if (Logger.isDebugEnabled()) {
            Logger.debug("Smart credential: {}", cred.getName());
            Logger.debug("Answer: {}", response.toString());
        }

        // When challenge is null the thread does nothing and no intent is sent.
        Thread t = new Thread(() -> {

            SecurityChallengeStatus status;

            // On success the order is: verify the PIN, attach the response, complete it on the
            // server, mark it COMPLETED, move it from pending to completed, then send OK without a
            // PIN.
            if (challenge != null) {
                try {
                    SmartCredentialProvider provider = new SmartCredentialProvider();
                    provider.loadSmartCredential(cred, ctx);

                    //call verifyPin to make sure that the pin provided by user is valid
                    boolean result = provider.verifyPin(pin);

                    // A false result clears the cached PIN, echoes the entered PIN with
                    // INVALID_PIN and returns before the response is attached or anything is sent
                    // to the server.
                    if (result) {
                        Logger.info("Pin verification passed");
                    } else {
                        Logger.error("Pin verification failed");
                        status = SecurityChallengeStatus.INVALID_PIN;
                        // Remove the cached PIN since it was rejected
                        cred.setCachedPin(null);
                        cred.save(ctx);

                        this.challengeResponseIntent(context, cred, challenge, pin, intent, status);
                        return;
                    }

                    //add the user's response
                    challenge.setChallengeResponse(response);


                    // ANONOYMOUS is the enum constant's spelling. Anonymous challenges go through
                    // handleAnonymousChallenge, and all others through completeChallenge.
                    if (challenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
                        Logger.info("Handle anonymous challenge");
                        provider.handleAnonymousChallenge(challenge);
                    } else {
                        provider.completeChallenge(challenge);
                    }

                    //set the challenge as completed
                    challenge.setSecurityChallengeState(SecurityChallengeState.COMPLETED);
                    // The pending entry is removed by challenge id before the challenge is added
                    // to the completed list.
                    this.clearPendingSecurityChallenge(challenge);
                    this.addCompletedSecurityChallenge(challenge);


                    this.challengeResponseIntent(context, cred, challenge, null, intent, SecurityChallengeStatus.OK);

                    Logger.info("Answer challenge complete");


                } catch (RegPasswordExpiredException | UnauthorizedException r) {
                    // On authorization, expiry and connection failures the challenge is still
                    // marked COMPLETED, but it stays in the pending list and is not added to the
                    // completed list.
                    status = SecurityChallengeStatus.UNAUTHORIZED;
                    Logger.error("Poll failed: UNAUTHORIZED", r);
                    challenge.setSecurityChallengeState(SecurityChallengeState.COMPLETED);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);

                } catch (SecurityChallengeExpiredException et) {
                    status = SecurityChallengeStatus.EXPIRED;
                    Logger.error("Poll failed: EXPIRED", et);
                    challenge.setSecurityChallengeState(SecurityChallengeState.COMPLETED);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);

                } catch (ServerUnavailableException | ConnectionFailedException r) {
                    status = SecurityChallengeStatus.CONNECTION_FAILURE;
                    Logger.error("Poll failed: CONNECTION_FAILURE", r);
                    challenge.setSecurityChallengeState(SecurityChallengeState.COMPLETED);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);
                } catch (PinInvalidException pe) {
                    // An invalid PIN does not mark the challenge COMPLETED, and the entered PIN is
                    // echoed back with the status.
                    status = SecurityChallengeStatus.INVALID_PIN;
                    // Remove the cached PIN since it was rejected
                    cred.setCachedPin(null);
                    cred.save(ctx);
                    Logger.info("Poll failed: PIN_INVALID");

                    // The challenge is included so the receiver can answer it again with another
                    // PIN.
                    this.challengeResponseIntent(context, cred, challenge, pin, intent, status);

                } catch (CertificateInvalidException ce) {
                    status = SecurityChallengeStatus.CONNECTION_FAILURE_SSL;
                    Logger.error("Poll failed: CONNECTION_FAILURE_SSL", ce);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);

                } catch (EncodingFailureException e) {
                    status = SecurityChallengeStatus.INTERNAL_ERROR;
                    Logger.error("Poll failed: INTERNAL_ERROR", e);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);

                } catch (SecurityChallengeInvalidException cv) {
                    status = SecurityChallengeStatus.INVALID;
                    Logger.error("Poll failed: INVALID", cv);
                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);

                } catch (IdentityGuardSCException i) {
                    status = SecurityChallengeStatus.INTERNAL_ERROR;
                    Logger.error("Poll failed: INTERNAL_ERROR", i);

                    this.challengeResponseIntent(context, cred, challenge, null, intent, status);


                }

            }
        });
        t.start();
    }


    /**
     * Every call sends the intent. The name and challenge extras are added only when non-null, and
     * the status and PIN only when a status is given; the PIN extra may be null.
     */
    private void challengeResponseIntent(Context context, SmartCredential smartCredential, SecurityChallenge challenge, String pin, Intent intent, SecurityChallengeStatus status) {
        if (smartCredential != null)
        {
            Logger.debug("Sending challenge response intent: {}", smartCredential.getName());
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, smartCredential.getName());
        }

        if (challenge != null)
        {
            Logger.debug("SecurityChallenge: {}", challenge.getChallengeId());
            activityManager.addIntentData(intent, IntentData.SECURITY_CHALLENGE_DATA, challenge);
        }

        // The PIN is added only together with a status, so it travels with the status even when
        // that status is OK.
        if (status != null)
        {
            Logger.debug("Security challenge state: {}", status.name());
            activityManager.addIntentData(intent, IntentData.SECURITY_CHALLENGE_STATUS, status);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, pin);
        }



        // The same intent object receives the extras and is sent in one step, with no copy made
        // here.
        activityManager.sendIntent(context, intent);
    }

    /**
     * On a worker thread, the unblock challenge is requested from the provider. Any provider
     * exception leaves the challenge null in PIN_UNBLOCK_DATA, and no separate error extra is set;
     * the intent is always sent with the credential name.
     */
    @Override
    public void requestPinUnblockChallenge(final Context context, final SmartCredential smartcred, final Intent intent) {
        Logger.info("PIN Unblock challenge requested for: {}", smartcred.getName());
        Thread t = new Thread(() -> {
            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartcred, ctx);
            String unblockChallenge = null;

            try {
                // null is sent when this throws, so receivers must treat a null unblock challenge
                // as failure.
                unblockChallenge = provider.getResetPinChallenge();
            } catch (IdentityGuardSCException i) {
                Logger.error("Exception while getting pin unblock challenge", i);
            }

            // The intent goes out even after a failure, so the waiting screen always gets a reply.
            activityManager.addIntentData(intent, IntentData.PIN_UNBLOCK_DATA, unblockChallenge);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, smartcred.getName());
            activityManager.sendIntent(context, intent);
            Logger.info("Challenge received");

        });
        t.start();
    }


    /**
     * Sends the two answers to the provider on a worker thread. PIN_RESET_STATUS is true only when
     * the provider returns without an exception, and PIN_UNBLOCK_DATA then holds its response;
     * otherwise it is false with null data.
     */
    @Override
    public void requestPinUnblockChallengeResponse(final Context context, final SmartCredential smartcred, final String c1ans, final String c2ans, final Intent intent) {
        Logger.info("PIN Unblock challenge requested for: {}", smartcred.getName());
        Thread t = new Thread(() -> {
            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartcred, ctx);

            Boolean padIsEnabled = false;
            String pad = null;

            try {
                pad = provider.getResetChallengeResponse(smartcred, c1ans, c2ans);
                // The flag is set only after the call returns, so any exception keeps it false.
                padIsEnabled = true;
            } catch (PinInvalidException pe) {
                Logger.error("PIN invalid exception", pe);
            } catch (IdentityGuardSCException th) {
                Logger.error("Generic exception", th);
            }

            // Unlike requestPinUnblockChallenge, no credential name is added to this intent.
            activityManager.addIntentData(intent, IntentData.PIN_UNBLOCK_DATA, pad);
            activityManager.addIntentData(intent, IntentData.PIN_RESET_STATUS, padIsEnabled);
            activityManager.sendIntent(context, intent);
            Logger.info("Challenge received");

        });
        t.start();
    }

    /**
     * Resets the PIN with the unblock answer and caches the new PIN in the provider. Under the
     * SESSION prompt policy it also stores the new PIN on the credential, updates one biometric
     * PIN map, face first and fingerprint otherwise, and saves. The intent carries the success
     * flag and the credential name.
     */
    @Override
    public void resetPin(final Context context, final SmartCredential smartcred, final String newPin, final String answer, final Intent intent) {
        Logger.info("Reset PIN Challenge received for: {}", smartcred.getName());
        Thread t = new Thread(() -> {

            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartcred, ctx);
            Boolean resetSuccess = false;
            Integer padAttemptRemaining = 0;

            try {
                // Nothing after this line runs if the reset fails, so the cached PIN and biometric
                // maps change only on success.
                provider.resetPin(answer, newPin);
                provider.cachePIN(newPin);
                // Under any policy other than SESSION the credential itself is not changed or
                // saved here.
                if (smartcred.getPinPromptPolicy().equals(PinPromptPolicy.SESSION)) {
                    smartcred.setCachedPin(newPin);
                    // Face and fingerprint are exclusive here: when face is enabled, the
                    // fingerprint map is not updated even if fingerprint is enabled too.
                    if (settingsManager.isFaceAuthEnabled(smartcred)) {
                        Logger.info("Face Auth enabled for identity: {}. Updating cached PIN", smartcred.getName());
                        settingsManager.updateIdentityPinMapForFaceAuth(smartcred.getSerialNumber(), newPin);
                    }else if(settingsManager.isFingerPrintAuthEnabled(smartcred)){
                        Logger.info("FingerPrint Auth enabled for identity: {}. Updating cached PIN", smartcred.getName());
                        settingsManager.updateIdentityPinMapForFingerPrintAuth(smartcred.getSerialNumber() , newPin);
                    }
                    smartcred.save(context);
                }
                Logger.debug("Reset PIN success");
                // Success is set last, so an exception from caching, the biometric updates or the
                // save leaves it false.
                resetSuccess = true;
            } catch (PinInvalidException pe) {
                Logger.error("PIN invalid exception", pe);
                resetSuccess = false;
                padAttemptRemaining = pe.getAttemptsRemaining();
            } catch (IdentityGuardSCException th) {
                Logger.error("Generic IdentityGuardSC exception", th);
            } catch (Exception th) {
                Logger.error("Generic exception", th);
            }

            activityManager.addIntentData(intent, IntentData.PIN_RESET_STATUS, resetSuccess);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, smartcred.getName());
            activityManager.sendIntent(context, intent);
            Logger.debug("Reset PIN complete");

        });
        t.start();
    }


    /**
     * Changes the PIN on a worker thread, then caches the new PIN in the provider. It updates the
     * face or fingerprint PIN map under any prompt policy, and stores the PIN on the credential
     * only under SESSION. The intent reports status, new PIN, originating screen and name, plus
     * attempts remaining on failure.
     */
    @Override
    public void savePin(final Context context, final SmartCredential smartcred, final String oldPin, final String newPin, boolean isFromChangePinScreen, final Intent intent) {
        Logger.info("Save PIN for: {}", smartcred.getName());
        Thread t = new Thread(() -> {
            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartcred, ctx);
            Boolean changeSuccess = false;
            Integer padAttemptRemaining = 0;

            try {
                // A wrong old PIN raises PinInvalidException, whose remaining-attempts count goes
                // back to the caller.
                provider.changePin(oldPin, newPin);
                provider.cachePIN(newPin);
                // The biometric maps are updated before the policy check, unlike resetPin, where
                // they are updated only under SESSION.
                if (settingsManager.isFaceAuthEnabled(smartcred)) {
                    Logger.info("Face Auth enabled for identity: {}. Updating cached PIN", smartcred.getName());
                    settingsManager.updateIdentityPinMapForFaceAuth(smartcred.getSerialNumber(), newPin);
                }else if(settingsManager.isFingerPrintAuthEnabled(smartcred)){
                    Logger.info("FingerPrint Auth enabled for identity: {}. Updating cached PIN", smartcred.getName());
                    settingsManager.updateIdentityPinMapForFingerPrintAuth(smartcred.getSerialNumber(), newPin);
                }
                // Under SESSION the new PIN is cached on the credential and saved, so the next
                // showPinPrompt can skip the prompt.
                if (smartcred.getPinPromptPolicy().equals(PinPromptPolicy.SESSION)) {
                    smartcred.setCachedPin(newPin);
                    smartcred.save(context);
                }
                changeSuccess = true;
            } catch (PinInvalidException pe) {
                Logger.error("Pin invalid", pe);
                changeSuccess = false;
                padAttemptRemaining = pe.getAttemptsRemaining();
            } catch (IdentityGuardSCException th) {
                Logger.error("Generic IdentityGuardSC exception", th);
            } catch (Exception th) {
                Logger.error("Generic exception", th);
            }

            activityManager.addIntentData(intent, IntentData.PIN_SAVE_STATUS, changeSuccess);
            activityManager.addIntentData(intent, IntentData.PIN_NEW_VALUE, newPin);
            activityManager.addIntentData(intent, IntentData.PIN_SAVE_FROM_CHANGE_PIN_SCREEN, isFromChangePinScreen);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, smartcred.getName());

            // The attempts extra is added only on failure. For example, a PinInvalidException
            // reporting 2 remaining sends false and 2, while a generic exception sends false and
            // 0.
            if (!changeSuccess) {
                activityManager.addIntentData(intent, IntentData.PIN_ATTEMPTS_REMAINING, padAttemptRemaining);
            } else {
                Logger.debug("PIN save successful");
            }
            activityManager.sendIntent(context, intent);

        });
        t.start();

    }


    /**
     * Every rule is checked even after one fails, and all per-rule results are gathered in one
     * exception that is thrown when any rule fails. The method therefore returns true or throws,
     * and never returns false. pin and confirmPin must be non-null.
     */
    @Override
    public boolean validatePin(String pin, String confirmPin, SmartCredential cred) throws PinValidationException {
        // A null credential falls back to the current one, so the current identity's PIN rules
        // apply.
        if (cred == null)
            cred = getCurrentSmartCredential();

        // The minimum length and the four character-class policies all come from the credential's
        // own rules.
        SmartCredentialPinRules pinRules = cred.getPinRules(ctx);

        int minLength = pinRules.getMinimumLength();

        // Get pin rules
        PinRulesValue digit = pinRules.getDigitPolicy();
        PinRulesValue uppercase = pinRules.getUppercasePolicy();
        PinRulesValue lowercase = pinRules.getLowercasePolicy();
        PinRulesValue character = pinRules.getSpecialCharactersPolicy();


        // Validate pin
        // default to true, then set to false if there's an error
        PinValidationException pve = new PinValidationException();
        // One exception object collects a pass or fail flag for every rule, so the caller can show
        // all problems at once.
        boolean valid = true;

        // The length check uses the untrimmed PIN. For example, with a minimum of 4, "abc" fails
        // here while the remaining rules are still evaluated.
        if (pin.length() < minLength) {
            pve.setPinLengthValid(false);
            valid = false;
        } else pve.setPinLengthValid(true);

        // validForRule combines each policy value with whether the PIN contains that character
        // class.
        if (!validForRule(digit, PinUtils.containsDigitsInPin(pin))) {
            pve.setPinDigitValid(false);
            valid = false;
        } else pve.setPinDigitValid(true);

        if (!validForRule(uppercase, PinUtils.containsUpperAlphaInPin(pin))) {
            pve.setPinUpperAlphaValid(false);
            valid = false;
        } else pve.setPinUpperAlphaValid(true);

        if (!validForRule(lowercase, PinUtils.containsLowerAlphaInPin(pin))) {
            pve.setPinLowerAlphaValid(false);
            valid = false;
        } else pve.setPinLowerAlphaValid(true);

        if (!validForRule(character, PinUtils.containsSpecialCharacterInPin(pin))) {
            pve.setPinSpecialCharValid(false);
            valid = false;
        } else pve.setPinSpecialCharValid(true);

        // Both sides are trimmed before comparing, so "1234 " confirms "1234", and a
        // whitespace-only PIN always fails confirmation.
        if (pin.trim().length() == 0 || !pin.trim().equals(confirmPin.trim())) {
            pve.setPinConfirmValid(false);
            valid = false;
        } else pve.setPinConfirmValid(true);

        // The exception is thrown only after every flag has been set.
        if (!valid) throw pve;

        return true;
    }

    /**
     * Considers every stored credential; non-activated ones drop out because getUpdateReminders
     * returns no dates for them. Among those due today, the credential with the smallest day
     * difference is returned, or null when none is due.
     */
    @Override
    public SmartCredential getSmartCredentialDueForNotification() {

        List<SmartCredential> smartCredentials = getSmartCredentials();
        // The TreeMap sorts by day difference. Credentials with the same difference share a key,
        // so the later one in store order replaces the earlier.
        TreeMap<Long, SmartCredential> expiringSoon = new TreeMap<Long, SmartCredential>();

        for (SmartCredential smartCredential : smartCredentials) {
            if (isDueForRenewal(smartCredential)) {
                // The day difference is computed between the most recent certificate expiry and
                // now.
                long daysBeforeExpiry = Utils.getDifferenceBetweenDatesInDays(smartCredential.getMostRecentCertificateExpiryDate(), new Date());
                expiringSoon.put(daysBeforeExpiry, smartCredential);
            }
        }

        if (!expiringSoon.isEmpty()) {
            // firstKey is the smallest day difference among the due credentials.
            SmartCredential smartCredential = expiringSoon.get(expiringSoon.firstKey());
            Logger.info("{} is picked to be notified since it's the most closest", smartCredential.getName());
            return smartCredential;
        }
        return null;
    }

    /**
     * Unlike getSmartCredentialDueForNotification, this returns every activated credential due
     * today, not just one.
     */
    @Override
    public List<String> getSmartCredentialNamesDueForNotification() {
        List<String> smartCredentialNames = new ArrayList<String>();
        // The qualified this refers to this same instance.
        List<SmartCredential> smartCredentials = SmartCredentialManagerImpl.this.getActivatedSmartCredentials();

        for (SmartCredential smartCredential : smartCredentials) {
            if (isDueForRenewal(smartCredential)) {
                Logger.info("{} is due for notification today", smartCredential.getName());
                smartCredentialNames.add(smartCredential.getName());
            }
        }

        return smartCredentialNames;
    }

    /**
     * Returns an empty list for a non-activated credential or one with no known certificate
     * expiry. Otherwise it returns seven dates in the order 15, 10, 5, 4, 3, 2 and 1 days before
     * expiry, each at the expiry's time of day. For an expiry on day 100 that gives days 85, 90,
     * 95, 96, 97, 98 and 99.
     */
    @Override
    public List<Date> getUpdateReminders(SmartCredential smartCredential) {
        List<Date> reminderDates = new ArrayList<>();

        //make sure the credential is activated and certificate information is known
        if (!smartCredential.getActivationStatus(ctx).equals(SmartCredentialActivationStatus.ACTIVATED)
                || smartCredential.getMostRecentCertificateExpiryDate() == null)
            return reminderDates;

        //Reminders happen on days
        int[] reminder = {15, 10, 5, 4, 3, 2, 1};


        // One Calendar is reused for all seven dates; it takes the device's default time zone.
        Calendar calendarReference = Calendar.getInstance();

        // The bound of 7 matches the length of the reminder array.
        for (int i = 0; i < 7; i++) {
            int delta = reminder[i];
            // The calendar is reset to the expiry date on each pass, so each offset counts from
            // expiry and does not accumulate.
            calendarReference.setTime(smartCredential.getMostRecentCertificateExpiryDate());
            calendarReference.add(Calendar.DATE, -delta);
            reminderDates.add(calendarReference.getTime());
        }

        return reminderDates;

    }

    /**
     * True only on the seven reminder days, judged by DateUtils.isToday in the device's local
     * time; the expiry day itself and the days between reminders return false.
     */
    public boolean isDueForRenewal(SmartCredential smartCredential) {

        // An empty reminder list, for a non-activated credential or unknown expiry, gives false.
        List<Date> reminderDates = getUpdateReminders(smartCredential);
        for (Date date : reminderDates) {
            //ignore null dates
            if (date != null && DateUtils.isToday(date.getTime()))
                return true;

        }

        return false;

    }

    /**
     * Each expired activated credential appears only once: its alert flag is set and saved before
     * the method returns, so later calls omit it.
     */
    @Override
    public List<String> getExpiredSmartCredentialsPendingNotification() {
        List<String> smartCredentialNames = new ArrayList<String>();
        List<SmartCredential> smartCredentials = SmartCredentialManagerImpl.this.getActivatedSmartCredentials();
        for (SmartCredential smartCredential : smartCredentials) {
            // Credentials that have expired but were already alerted are skipped.
            if (smartCredential.hasExpired() && !smartCredential.expiredAlertDisplayed()) {
                smartCredentialNames.add(smartCredential.getName());
                //update so it won't notify user for this expired SC again
                smartCredential.setExpiredAlertDisplayed();
                smartCredential.save(ctx);
            }
        }
        return smartCredentialNames;
    }

    /**
     * Delegates to the same store check that createSmartCredential uses, so the two always agree.
     */
    @Override
    public boolean isSmartCredentialNameUnique(String name) {
        return SmartCredentialStore.getInstance(ctx).isSmartCredentialNameUnique(name);
    }

    /**
     * Returns false, meaning hide the prompt, only for a SESSION-policy credential with a cached
     * PIN whose timeout has not yet passed. A null credential and every other policy always
     * prompt.
     */
    @Override
    public boolean showPinPrompt(SmartCredential sc) {

        if (sc != null) {
            //check if a pin is cached
            Logger.debug("Pin Prompt Policy: {}", sc.getPinPromptPolicy());

            // Only the SESSION policy can skip the prompt; no other policy is checked.
            if (sc.getPinPromptPolicy().equals(PinPromptPolicy.SESSION)) {
                int mins;
                // The elapsed time is truncated to whole minutes, so with a 5-minute timeout a
                // prompt 299 seconds ago gives 4 and is hidden, while 300 seconds gives 5 and is
                // shown.
                mins = (int) ((System.currentTimeMillis() - sc.getLastPinPrompt()) / 1000 / 60);


                // A timeout of 0 keeps the prompt hidden for as long as a PIN is cached.
                if (sc.getCachedPin() != null && (mins < sc.getPinPromptTimeout() || sc.getPinPromptTimeout() == 0)) {
                    Logger.debug("Hide Pin Prompt");
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Asks the credential for five PIV key and certificate types and logs, for each type, the
     * certificate bytes in hex with its expiry and the private key's length and format. A null
     * credential or an empty result logs nothing beyond the first line.
     */
    @Override
    public void printCertsAndKeys(SmartCredential sc) {
        Logger.info("Retrieving the piv and cert key pairs");
        if (sc != null) {

            // These are the types passed to getPIVKeyAndCertPairsWithTypes; the logging below
            // reads them back in a different order.
            List<PIVKeyAndCertType> piVKeyAndCertTypes = new ArrayList<PIVKeyAndCertType>();
            piVKeyAndCertTypes.add(PIVKeyAndCertType.PIV_AUTH);
            piVKeyAndCertTypes.add(PIVKeyAndCertType.RETIRED_CERTS);
            piVKeyAndCertTypes.add(PIVKeyAndCertType.CARD_AUTH);
            piVKeyAndCertTypes.add(PIVKeyAndCertType.DIGITAL_SIGN);
            piVKeyAndCertTypes.add(PIVKeyAndCertType.ENCRYPT);

            // The result is a raw Map keyed by type, whose values are maps from certificate byte
            // lists to key byte lists.
            Map pivKeyAndCertPairsWithTypes = sc.getPIVKeyAndCertPairsWithTypes(piVKeyAndCertTypes);

            if (pivKeyAndCertPairsWithTypes != null && pivKeyAndCertPairsWithTypes.size() != 0) {
                Logger.info("Cert Pairs Retrieved: {}", pivKeyAndCertPairsWithTypes.size());
                // A type with no entry yields null, which printCertificateAndKeys logs as not
                // found.
                Map<List<byte[]>, List<byte[]>> pivKeyAndCertPair = (Map) pivKeyAndCertPairsWithTypes.get(PIVKeyAndCertType.PIV_AUTH);
                printCertificateAndKeys(pivKeyAndCertPair, PIVKeyAndCertType.PIV_AUTH);

                pivKeyAndCertPair = (Map) pivKeyAndCertPairsWithTypes.get(PIVKeyAndCertType.CARD_AUTH);
                printCertificateAndKeys(pivKeyAndCertPair, PIVKeyAndCertType.CARD_AUTH);

                pivKeyAndCertPair = (Map) pivKeyAndCertPairsWithTypes.get(PIVKeyAndCertType.DIGITAL_SIGN);
                printCertificateAndKeys(pivKeyAndCertPair, PIVKeyAndCertType.DIGITAL_SIGN);

                pivKeyAndCertPair = (Map) pivKeyAndCertPairsWithTypes.get(PIVKeyAndCertType.ENCRYPT);
                printCertificateAndKeys(pivKeyAndCertPair, PIVKeyAndCertType.ENCRYPT);

                pivKeyAndCertPair = (Map) pivKeyAndCertPairsWithTypes.get(PIVKeyAndCertType.RETIRED_CERTS);
                printCertificateAndKeys(pivKeyAndCertPair, PIVKeyAndCertType.RETIRED_CERTS);
            }
        }
    }

    /**
     * On a worker thread, asks the provider whether face recognition is licensed for this
     * credential and sends the answer with the given PIN echoed back.
     */
    @Override
    public void checkFaceRecognitionLicense(final Context context, final Intent intent, String pin, SmartCredential smartCredential) {
        Logger.info("Poll for face recognition license");
        // The license check runs off the calling thread, and only the intent carries its result.
        Thread t = new Thread(() -> {

            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartCredential, ctx);
            boolean isLicense = provider.checkLicenseKeys();
            activityManager.addIntentData(intent, IntentData.FACE_LICENSED, isLicense);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, pin);
            activityManager.sendIntent(context, intent);
        });
        t.start();
    }

    /**
     * The stored facial structure and the face-auth PIN mapping are removed together, then the
     * credential is saved.
     */
    @Override
    public void clearUserFacialStructure(SmartCredential smartCredential) {
        smartCredential.removeCustomValue("user_facial_structure");
        settingsManager.removeIdentityPinMapForFaceAuth(smartCredential);
        smartCredential.save(ctx);
    }

    /**
     * The bytes are stored as a Base64 string custom value and saved at once.
     */
    @Override
    public void setUserFacialStructure(byte[] userStructure, SmartCredential smartCredential) {
        // Base64.DEFAULT may insert line breaks, and getUserFacialStructure decodes with the same
        // flag, so the round trip restores the same bytes.
        String maskString = Base64.encodeToString(userStructure, Base64.DEFAULT);
        smartCredential.setCustomValue("user_facial_structure", maskString);
        smartCredential.save(ctx);
    }

    /**
     * Returns null when no structure is stored or the string is empty; a store exception is logged
     * and also yields null.
     */
    @Override
    public byte[] getUserFacialStructure(SmartCredential smartCredential) {
        byte[] maskBytes = null;
        String maskString;
        try {
            maskString = (String) smartCredential.getCustomValue("user_facial_structure");
            // An empty string is treated as absent, so nothing is decoded for it.
            if (maskString != null && !maskString.isEmpty()) {
                maskBytes = Base64.decode(maskString, Base64.DEFAULT);
            }
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return maskBytes;
    }

    /**
     * A null credential is ignored; otherwise the count is saved immediately.
     */
    @Override
    public void setFaceAttemptsRemaining(Integer remaining, SmartCredential smartCredential) {
        if (smartCredential != null) {
            smartCredential.setCustomValue("face_attempts_remaining", remaining);
            smartCredential.save(ctx);
        }

    }

    /**
     * A stored Double, such as 3.0, is converted to 3; any other value is cast to Integer, and a
     * missing value comes back as null. The maximum is returned only when reading the custom value
     * throws.
     */
    @Override
    public Integer getFaceAttemptsRemaining(SmartCredential smartCredential) {
        try {
            Object remaining = smartCredential.getCustomValue("face_attempts_remaining");
            // The stored number may come back as a Double instead of the Integer that was written,
            // hence this check.
            if (remaining instanceof Double) {
                return ((Double) remaining).intValue();
            } else {
                return (Integer) remaining;
            }
        } catch (IdentityGuardSCException e) {
            Logger.error(e);
        }
        // Reached only through the catch; a missing value returns null above, not the maximum.
        return AppConstants.MAX_FACE_ATTEMPTS;
    }


    /**
     * A null credential is ignored; the remaining seconds are stored as a long and saved.
     */
    @Override
    public void setFaceLockTimeout(long seconds, SmartCredential smartCredential) {
        if (smartCredential != null) {
            smartCredential.setCustomValue("face_lock_remaining", seconds);
            smartCredential.save(ctx);
        }
    }

    /**
     * Unlike most methods here, the credential and PIN come before the context and intent. The PIN
     * is verified on a worker thread, and the status and PIN are sent back, with attempts
     * remaining added only on failure.
     */
    @Override
    public void verifySmartCredentialPIN(SmartCredential smartcred, String pin, final Context context, final Intent intent){
        Logger.info("verifySmartCredentialPIN called");
        // verifyPin runs on this worker thread, and its outcome reaches the caller only through
        // the intent.
        Thread t = new Thread(() -> {
            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartcred, ctx);
            Integer padAttemptRemaining = 0;
            boolean verifyPin = false;

            try {
                verifyPin = provider.verifyPin(pin);
                Logger.info("verifySmartCredentialPIN returned: {}",verifyPin);
            } catch (PinInvalidException pe){
                Logger.error("Pin invalid", pe);
                verifyPin = false;
                padAttemptRemaining = pe.getAttemptsRemaining();
            } catch(IdentityGuardSCException th) {
                Logger.error("Generic exception", th);
                verifyPin = false;
            }

            // The entered PIN is echoed back whatever the outcome.
            activityManager.addIntentData(intent, IntentData.PIN_STATUS, verifyPin);
            activityManager.addIntentData(intent, IntentData.SMART_CREDENTIAL_PIN, pin);
            // The attempts count comes from PinInvalidException; a generic exception reports 0.
            if (!verifyPin){
                activityManager.addIntentData(intent, IntentData.PIN_ATTEMPTS_REMAINING, padAttemptRemaining);
            } else {
                Logger.debug("PIN verification successful");
            }
            activityManager.sendIntent(context, intent);
        });
        t.start();
    }



    /**
     * get() blocks the calling thread until the background task finishes, so this method is
     * synchronous for its caller.
     */
    @Override
    public long getFaceLockTimeout(final SmartCredential smartCredential) {
        //computes the remaining face lock time on a background task and waits for the result
        class MyAsyncTask extends AsyncTask<SmartCredential, Void, Long> {
            @Override
            protected Long doInBackground(SmartCredential... params) {
                long remaining = 0;
                try {
                    // Acts only when the app was closed during a lock countdown started by the
                    // face authenticator; otherwise it returns 0 and leaves the stored timeout
                    // untouched.
                    if (getWhenAppKillIsLockSecondsRemaining() && getAuthenticatorTypeWhenAppKilled().equalsIgnoreCase("Face")) {
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(SmartCredentialManagerImpl.this.ctx.getApplicationContext()).edit();

                        // A capture time of 0, the default, makes the difference the full epoch
                        // time, which takes the expiry branch.
                        long captureTimeWhenCountDownStarted = getCaptureTimeWhenCountDownStarted();

                        // Elapsed milliseconds since the countdown began, measured against a
                        // 30-second lock.
                        long diff = Calendar.getInstance().getTimeInMillis() - captureTimeWhenCountDownStarted;
                        // For example, 12,400 ms elapsed gives 12 whole seconds, so 18 seconds
                        // remain and are stored on the credential.
                        if (diff < 30000) {
                            remaining = 30 - (diff / 1000);
                            setFaceLockTimeout(remaining, smartCredential);
                        } else {
                            // Once 30 seconds have passed the lock is lifted: the timeout is set
                            // to 0, attempts go back to the maximum, and the app-kill flag and
                            // authenticator type are cleared.
                            setFaceLockTimeout(0L, smartCredential);
                            setFaceAttemptsRemaining(AppConstants.MAX_FACE_ATTEMPTS, smartCredential);
                            setWhenAppKillIsLockTimeRemaining(false);
                            setAuthenticatorTypeWhenAppKilled("");
                        }
                        editor.apply();
                    }
                    // remaining is 0 whenever the lock was not active or has expired.
                    return remaining;
                } catch (Exception e) {
                    Logger.error(e);
                }
                return 0L;
            }
        }

        // A new task is created per call, since an AsyncTask can be executed only once.
        MyAsyncTask asyncTask = new MyAsyncTask();
        asyncTask.execute(smartCredential);
        long remaining = 0;
        try {
            // Interruption or a failure inside the task returns 0.
            remaining = asyncTask.get();
        } catch (ExecutionException e) {
            Logger.error(e.getMessage());
            return remaining;
        } catch (InterruptedException ie) {
            Logger.error(ie.getMessage());
            return remaining;
        }

        return remaining;

    }

    /**
     * Only the first certificate and first key of each entry are used. The certificate is parsed
     * as X.509 to log its expiry, and the key as a PKCS#8 RSA private key to log its format. Parse
     * errors are logged, and the remaining entries are still processed.
     */
    private void printCertificateAndKeys(Map<List<byte[]>, List<byte[]>> pivKeyAndCertPair, PIVKeyAndCertType pivKeyAndCertType) {
        if (pivKeyAndCertPair != null) {
            // Each entry pairs a certificate list with a key list, and either side may be null or
            // empty and is skipped independently.
            for (Map.Entry<List<byte[]>, List<byte[]>> entry : pivKeyAndCertPair.entrySet()) {
                List<byte[]> certList = entry.getKey();
                if (certList != null && !certList.isEmpty()) {
                    // The certificate's raw bytes are written to the info log as lowercase hex.
                    Logger.info("{} Certificate: {}", pivKeyAndCertType.name(), Hex.bytesToStringLowercase(certList.get(0)));
                    try {
                        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
                        // A parse failure raises CertificateException, which is caught so the key
                        // half of this entry is still logged.
                        X509Certificate x509certificate = (X509Certificate) certificatefactory
                                .generateCertificate(new ByteArrayInputStream(certList.get(0)));
                        Logger.info("{} Cert Expiry date extracted successfully: {}", pivKeyAndCertType.name(), x509certificate.getNotAfter());
                    } catch (CertificateException e) {
                        Logger.error("Error while creating a certificate out of the byte array: {}", e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
                List<byte[]> keyList = entry.getValue();
                if (keyList != null && !keyList.isEmpty()) {
                    // The logged length is the key's encoded byte count, not its bit size.
                    Logger.info("{} Key length: {}", pivKeyAndCertType.name(), keyList.get(0).length);
                    try {
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        // The key must be PKCS#8-encoded RSA; any other encoding raises
                        // InvalidKeySpecException, which is logged.
                        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyList.get(0)));
                        Logger.info("{} Key Format: {}", pivKeyAndCertType.name(), privateKey.getFormat());
                    } catch (NoSuchAlgorithmException e) {
                        Logger.error("NoSuchAlgorithmException while creating a Private key out of the byte array: {}", e.getMessage(), e);
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        Logger.error("InvalidKeySpecException while creating a Private key out of the byte array: {}", e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.info("{} Certificate and key not found", pivKeyAndCertType.name());
        }

    }

    /**
     * Works like setFaceAttemptsRemaining, storing under the fingerprint key; a null credential is
     * ignored.
     */
    @Override
    public void setFingerPrintAttemptsRemaining(Integer remaining, SmartCredential smartCredential) {
        if (smartCredential != null) {
            smartCredential.setCustomValue("fingerprint_attempts_remaining", remaining);
            smartCredential.save(ctx);
        }

    }

    /**
     * The same Double-or-Integer handling as the face getter; the fingerprint maximum is returned
     * only when reading throws.
     */
    @Override
    public Integer getFingerPrintAttemptsRemaining(SmartCredential smartCredential) {
        try {
            Object remaining = smartCredential.getCustomValue("fingerprint_attempts_remaining");
            if (remaining instanceof Double) {
                return ((Double) remaining).intValue();
            } else {
                return (Integer) remaining;
            }
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return AppConstants.MAX_FINGERPRINT_ATTEMPTS;
    }

    /**
     * A null credential is ignored; the remaining seconds are saved as a long.
     */
    @Override
    public void setFingerPrintTimeout(long seconds, SmartCredential smartCredential) {
        if (smartCredential != null) {
            smartCredential.setCustomValue("fingerprint_lock_remaining", seconds);
            smartCredential.save(ctx);

        }
    }

    /**
     * Same 30-second countdown as getFaceLockTimeout but for "Fingerprint". It also writes the
     * fingerprint status text to default preferences, and like the face version it blocks the
     * caller until the task finishes.
     */
    @Override
    public long getFingerPrintTimeout(SmartCredential smartCredential) {

        // Each call creates its own task, as in getFaceLockTimeout.
        class MyAsyncTask extends AsyncTask<SmartCredential, Void, Long> {
            @Override
            protected Long doInBackground(SmartCredential... params) {
                Long timeoutInSeconds = 0L;
                try {
                    // The authenticator type must match "Fingerprint", ignoring case, or the
                    // method returns 0 without changes.
                    if (getWhenAppKillIsLockSecondsRemaining() && getAuthenticatorTypeWhenAppKilled().equalsIgnoreCase("Fingerprint")) {

                        long captureTimeWhenCountDownStarted = getCaptureTimeWhenCountDownStarted();

                        long diff = Calendar.getInstance().getTimeInMillis() - captureTimeWhenCountDownStarted;
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(SmartCredentialManagerImpl.this.ctx.getApplicationContext()).edit();
                        // For example, 7,900 ms elapsed gives 23 seconds remaining, stored and
                        // shown through the fingerprint_locked_countdown string.
                        if (diff < 30000) {
                            timeoutInSeconds = 30 - (diff / 1000);
                            setFingerPrintTimeout(timeoutInSeconds, smartCredential);
                            // The countdown text is written to preferences together with the
                            // stored timeout.
                            editor.putString("pref_key_fingerprint_status",
                                    SmartCredentialManagerImpl.this.ctx.getString(R.string.fingerprint_locked_countdown, timeoutInSeconds));
                        } else {
                            // After 30 seconds the status text is cleared, attempts are restored
                            // and the app-kill state is reset, matching the face version.
                            timeoutInSeconds = 0L;
                            setFingerPrintTimeout(timeoutInSeconds, smartCredential);
                            editor.putString("pref_key_fingerprint_status", "");
                            setFingerPrintAttemptsRemaining(AppConstants.MAX_FINGERPRINT_ATTEMPTS, smartCredential);
                            setWhenAppKillIsLockTimeRemaining(false);
                            setAuthenticatorTypeWhenAppKilled("");
                        }
                        editor.apply();
                    }
                    return timeoutInSeconds;
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                return 0L;

            }
        }

        // Interruption or an execution failure returns 0, as for face.
        MyAsyncTask myAsyncTask = new MyAsyncTask();
        myAsyncTask.execute(smartCredential);

        long remaining = 0;
        try {
            remaining = myAsyncTask.get();
        } catch (ExecutionException e) {
            Logger.error(e.getMessage());
            return remaining;
        } catch (InterruptedException ie) {
            Logger.error(ie.getMessage());
            return remaining;
        }

        return remaining;
    }

    /**
     * Plain in-memory flag with no persistence; it resets with a new instance.
     */
    @Override
    public boolean isLoginRejected() {
        return this.isLoginRejected;
    }

    @Override
    public void setIsLoginRejected(boolean isLoginRejected) {
         this.isLoginRejected = isLoginRejected;
    }

    /**
     * Also kept only in memory.
     */
    @Override
    public boolean isUserResponded() {
        return isUserResponded;
    }

    @Override
    public void setIsUserResponded(boolean isUserResponded) {
        this.isUserResponded = isUserResponded;
    }

    /**
     * Reads the stored flag and casts it to Boolean; a store exception returns false.
     */
    @Override
    public boolean isFaceAuthEnabled(SmartCredential smartCredential) {
        try {
            return (Boolean) smartCredential.getCustomValue("zaldedor_auth_enabled");
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    public boolean isFingerPrintAuthEnabled(SmartCredential smartCredential) {
        try {
            return (Boolean) smartCredential.getCustomValue("fingerprint_auth_enabled");
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return false;
    }
    @Override
    public void setFingerPrintAuthEnabled(SmartCredential smartCredential) {
        smartCredential.setCustomValue("fingerprint_auth_enabled", true);
        smartCredential.save(ctx);
    }

    @Override
    public void setFaceAuthEnabled(SmartCredential smartCredential) {
        smartCredential.setCustomValue("zaldedor_auth_enabled", true);
        smartCredential.save(ctx);
    }

    /**
     * The value is cast to a primitive boolean; a store exception returns false.
     */
    @Override
    public boolean isBioMetricsEnablePromptAsked(SmartCredential smartCredential) {
        try {
            return (boolean) smartCredential.getCustomValue("biometrics_enabled_prompt_asked");
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    public void setBioMetricsEnablePromptAsked(SmartCredential smartCredential, boolean value) {
        smartCredential.setCustomValue("biometrics_enabled_prompt_asked", value);
        smartCredential.save(ctx);

    }



    /**
     * The value is set to false, not removed, so later reads find false instead of hitting the
     * exception path.
     */
    @Override
    public void removeBioMetricsEnablePromptAsked(SmartCredential smartCredential) {
        smartCredential.setCustomValue("biometrics_enabled_prompt_asked", false);
        smartCredential.save(ctx);
    }



    /**
     * Like checkFaceRecognitionLicense but without a PIN extra; after sending, it logs whether the
     * intent is of type POLL_ZALDEDOR_LICENSE.
     */
    @Override
    public void checkFaceRecognitionLicenseForBioPrompt(final Context context, final Intent intent, SmartCredential smartCredential) {
        Logger.info("Poll for face recognition license");
        Thread t = new Thread(() -> {

            SmartCredentialProvider provider = new SmartCredentialProvider();
            provider.loadSmartCredential(smartCredential, ctx);
            boolean isLicense = provider.checkLicenseKeys();
            activityManager.addIntentData(intent, IntentData.FACE_LICENSED, isLicense);
            activityManager.sendIntent(context, intent);
            // The log only records the intent type and changes nothing.
            Logger.info("sendIntent for face recognition license {}", activityManager.isIntentType(intent, IntentTypes.POLL_ZALDEDOR_LICENSE));
        });
        t.start();
    }

    /**
     * Unlike the other biometric flags, a store exception returns true here.
     */
    @Override
    public boolean isBioMetricsPromptIsNotResponded(SmartCredential smartCredential) {
        try {
            return (Boolean) smartCredential.getCustomValue("biometrics_enabled_prompt_not_responded");
        } catch (IdentityGuardSCException e) {
            Logger.error(e.getMessage());
        }
        return true;
    }
    @Override
    public void setBioMetricsPromptIsNotResponded(SmartCredential smartCredential, boolean value) {
        smartCredential.setCustomValue("biometrics_enabled_prompt_not_responded", value);
        smartCredential.save(ctx);
    }




    /**
     * The app-kill lock state lives in default SharedPreferences, so it survives a restart of the
     * process. apply() writes asynchronously.
     */
    @Override
    public void setWhenAppKillIsLockTimeRemaining(boolean isAppKill) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("close_app_when_lock_remaining", isAppKill);
        editor.apply();
    }

    /**
     * Defaults to false when nothing was stored, which keeps both timeout getters idle.
     */
    @Override
    public boolean getWhenAppKillIsLockSecondsRemaining() {
        SharedPreferences defaultSharedSettings = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return defaultSharedSettings.getBoolean("close_app_when_lock_remaining", false);
    }

    /**
     * The timeout getters compare this value with "Face" or "Fingerprint", ignoring case, and an
     * empty string matches neither.
     */
    @Override
    public void setAuthenticatorTypeWhenAppKilled(String authenticatorType) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putString("authenticator_type_when_app_killed", authenticatorType);
        editor.apply();
    }

    @Override
    public String getAuthenticatorTypeWhenAppKilled() {
        SharedPreferences defaultSharedSettings = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return defaultSharedSettings.getString("authenticator_type_when_app_killed", "");
    }

    /**
     * Stored in milliseconds; both timeout getters subtract it from the current time.
     */
    @Override
    public void setCaptureTimeWhenCountDownStarted(Long captureTimeWhenCountDownStarted) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putLong("capture_time_when_countdown_started", captureTimeWhenCountDownStarted);
        editor.apply();
    }

    /**
     * Defaults to 0 when unset, which makes any countdown look long expired.
     */
    @Override
    public long getCaptureTimeWhenCountDownStarted() {
        SharedPreferences defaultSharedSettings = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return defaultSharedSettings.getLong("capture_time_when_countdown_started", 0L);
    }
}
