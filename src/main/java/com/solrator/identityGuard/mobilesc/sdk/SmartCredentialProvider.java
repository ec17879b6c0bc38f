/*
 * Drives a loaded smart credential against its transaction server and its card. The server work
 * covers registration, activation and update through "enroll", polling for challenges, fetching
 * them and completing them; the card work covers PIN checks, signing, APDU exchange and reset.
 * Every server call builds a Hashtable of form fields and posts it through SmartCredentialSDK's
 * comm callback to the address made by toTxnPollUrl, then parses a JSON reply. A non-200
 * UNSUPPORTED_VERSION reply triggers one retry with the last version the server lists, and
 * checkResponseStatus or throwForStatus turn other failures into typed exceptions. Card calls go
 * through jsCredential, whose JSON replies carry a numeric status and a params.data byte array.
 * loadSmartCredential must run first, because most instance methods dereference m_smartCredential
 * and use the bridge it installs; the cancel flag and the options-store PIN set are the other
 * shared state.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.ByteArrayEncoder;
import com.solrator.identityGuard.mobilesc.sdk.exception.CertificateInvalidException;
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
import com.solrator.identityGuard.mobilesc.sdk.model.IdentityPinMap;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class handles reading, writing, and communicating with a smart
 * credential.  It must be initialized with a smart credential before using
 * any of the methods.
 */
public class SmartCredentialProvider {
    /**
     * Keys read from the single element of the "result" array in parseLicenseResponse.
     * serialNumber and success must both be present, or getString or getBoolean throws
     * JSONException; error is only logged when present.
     */
    public static final String JSON_RESPONSE_SERIALNUMBER = "serialNumber";
    public static final String JSON_RESPONSE_lICENSE_ERROR = "error";
    public static final String JSON_RESPONSE_ZALDEDOR_LICENSED = "success";
    public static final String JSON_FACE_RESULT = "result";
    /**
     * Command name sent by getResetChallengeResponse. A successful reply returns the code under
     * "unblockcode".
     */
    public static final String GET_UNBLOCKED_CHALLENGE_RESPONSE = "getpinunblockresponsecode";


    /**
     * True when the loaded credential holds a certificate for the key type. The three-argument
     * signData checks this first and returns null when it is false, so no card call is made in
     * that case. The method throws NullPointerException if no credential is loaded.
     */
    boolean hasCertificate(PIVKeyAndCertType type){
        return m_smartCredential.getCertificate(type) != null;
    }

    /**
     * Null until loadSmartCredential is given a non-null credential. Most instance methods
     * dereference it without a check. cachePIN, removeCachedPIN and verifyCachedPIN test it first
     * and throw a plain Exception instead.
     */
    private SmartCredential m_smartCredential;
    /**
     * Set by cancelEnrollingProcess, possibly from another thread, and read by runEncodingLoop at
     * the top of each round; volatile makes that write visible to the looping thread. It is
     * cleared when the loop honors it and at the start of each activate or update entry point, so
     * a cancel issued while nothing is encoding is dropped.
     */
    private volatile boolean isEncodingCancelled = false;
    /**
     * Card bridge for every PIN, signing, APDU and encoding call. The instance created here is
     * replaced by loadSmartCredential with one bound to the credential's virtual card.
     */
    private JavaScriptCredential jsCredential =  new JavaScriptCredential();

    /**
     * Turns a 200 or retried-OK enroll reply into an ActivateResult. The policy check runs before
     * any encoding, so a rejected device throws SecurityPolicyException before the card is
     * written. A reply without "pinprompt" makes getString throw JSONException, and
     * activateSmartCredential converts that into the generic unknown-status exception.
     */
    private ActivateResult parseActivateResponse(Context context, JSONObject jsonResult, ActivateParms parms, CommResult result, boolean enforcePolicies) throws JSONException, IdentityGuardSCException {

        ActivateResult activateResult = new ActivateResult();

        boolean allowsUnsecuredDevice = parsePolicy(jsonResult, "allowUnsecured");
        activateResult.setAllowUnsecuredDevice(allowsUnsecuredDevice);

        if (enforcePolicies && !SmartCredentialSDK.isActivationOrUsageAllowed(activateResult.getAllowUnsecuredDevice())){
            ThreadLogger.logInfoArgs("Entrust SC SDK", "Policy does not allow identity {} to be activated on an unsecured device", m_smartCredential.getName());
            throw new SecurityPolicyException();
        }


        // An "apdu" field starts card encoding. The enroll reply's cookies are passed in so the
        // first encode request continues the same server session. encodingCompleted is reached
        // only when the loop returns normally, because on failure the loop reports encodingFailed
        // itself and throws.
        if (jsonResult.has("apdu")) {

            String apdu = jsonResult.getString("apdu");

            EncodingListener encodingListener  = parms.getEncodingListener();
            if (encodingListener!=null){
                encodingListener.encodingStarted();
            }

            runEncodingLoop(toTxnPollUrl(m_smartCredential.getProviderUrl()), apdu, result.getCookies() , encodingListener);
            // Runs once the exchange ends and before the PIN is read. It is the same call that
            // resetCard("toolkit") makes.
            jsCredential.resetCardIfPresent();

            if (encodingListener!=null){
                encodingListener.encodingCompleted();
            }

        }

        // Read only after any encoding has finished, so the PIN comes from the virtual card as it
        // stands after the exchange.
        final String pin = this.m_smartCredential.getVirtualCard(context).getApplicationPin();
        String strPromptPolicy = jsonResult.getString("pinprompt");
        // Only a value equal, ignoring case, to SESSION's toString selects SESSION. Any other
        // value selects TRANSACTION.
        PinPromptPolicy pinPromptPolicy = (strPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString())) ?
                PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;

        activateResult.setPin(pin);
        activateResult.setPinPromptPolicy(pinPromptPolicy);

        if (jsonResult.has("sessiontimeout")) {
            activateResult.setPinSessionTimeout(jsonResult.getInt("sessiontimeout"));
        }
        // The "policy" field is itself a JSON string, so it is tokenized a second time.
        // allowFingerprint goes through toString and parseBoolean: a boolean true or the text
        // "true" in any case enables it, and anything else, such as 1, disables it. When the key
        // is absent, the result keeps its default.
        if (jsonResult.has("policy")) {
            Object jsonObj = new JSONTokener(jsonResult.getString("policy")).nextValue();
            JSONObject policyResult = (JSONObject) jsonObj;
            if (policyResult != null) {
                if (policyResult.has("allowFingerprint")) {
                    boolean allowFingerPrint = Boolean.parseBoolean(policyResult.get("allowFingerprint").toString());
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowFingerprint", allowFingerPrint);
                    activateResult.setAllowFingerPrint(allowFingerPrint);
                }
            }
        }
        // Only the exact string "1" marks a PIN change as required. "0", "true" or any other value
        // leaves it false.
        if (jsonResult.has("pinchange")) {
            activateResult.setPinChangeRequired(jsonResult.getString("pinchange").equals("1"));
        }

        return activateResult;
    }

    /**
     * Shared by every UNSUPPORTED_VERSION retry. It posts the already-adjusted parameter table
     * with the same 1000 * 1000 timeout value that every other request here uses. No cookies are
     * set on this request.
     */
    private static CommResult postCommRequest(Hashtable<String, String> params, String url) throws IdentityGuardSCException {
        CommRequest request = new CommRequest();
        request.setParameters(params);
        request.setUrl(url);
        request.setTimeout(1000 * 1000);

        return SmartCredentialSDK.getCommCallback().post(request);
    }

    /**
     * Parses a registration enroll reply. Unlike activation, there is no encoding step and
     * "pinprompt" is optional, so a reply without it leaves the result's default policy. The
     * server's "id" becomes the smart credential id that registerSmartCredential stores.
     */
    private RegisterResult parseRegisterResponse(JSONObject jsonResult, boolean enforcePolicies) throws JSONException, SecurityPolicyException {

        RegisterResult registerResult = new RegisterResult();

        boolean allowsUnsecuredDevice = parsePolicy(jsonResult, "allowUnsecured");
        registerResult.setAllowUnsecuredDevice(allowsUnsecuredDevice);

        // Enforcement is checked here, after the enroll request has already succeeded on the
        // server. A rejection throws before registerSmartCredential changes or saves the
        // credential.
        if (enforcePolicies && !SmartCredentialSDK.isActivationOrUsageAllowed(registerResult.getAllowUnsecuredDevice())){
            ThreadLogger.logInfoArgs("Entrust SC SDK", "Policy does not allow identity {} to be registered on an unsecured device", m_smartCredential.getName());
            throw new SecurityPolicyException();
        }


        if (jsonResult.has("pinprompt")) {
            String strPromptPolicy = jsonResult.getString("pinprompt");
            PinPromptPolicy pinPromptPolicy = (strPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString())) ?
                    PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;
            registerResult.setPinPromptPolicy(pinPromptPolicy);
        }
        if (jsonResult.has("sessiontimeout")) {
            registerResult.setPinSessionTimeout(jsonResult.getInt("sessiontimeout"));
        }
        if (jsonResult.has("id")) {
            registerResult.setSmartCredentialId(jsonResult.getString("id"));
        }
        return registerResult;
    }

    /**
     * Returns null unless the reply holds both "txnid" and "hashalg", so a 200 poll reply with no
     * pending transaction yields null. A built challenge starts in the POLLED state, which is what
     * fetchChallenge takes next.
     */
    private static SecurityChallenge parseSecurityChallenge(JSONObject jsonResult, SmartCredential smartCredential) throws JSONException {
        SecurityChallenge challenge = null;

        if (jsonResult.has("txnid") && jsonResult.has("hashalg")) {
            challenge = new SecurityChallenge();
            challenge.setChallengeId(jsonResult.getString("txnid"));
            challenge.setHashAlgorithm(parseHashAlg(jsonResult.getString("hashalg")));
            challenge.setSmartCredential(smartCredential);
            challenge.setSecurityChallengeState(SecurityChallengeState.POLLED);
        }
        return challenge;
    }

    /**
     * The mode is chosen in priority order. Any transaction details win even when a digest is
     * present; otherwise a missing or empty digest gives AUTHENTICATION, and any other digest
     * gives SIGNING. For example, one detail plus a digest gives TRANSACTION, and no details with
     * digest "AB" gives SIGNING.
     */
    private SecurityChallengeMode resolveChallengeMode(SecurityChallenge challenge) {
        if (challenge.getTransactionDetails() != null && challenge.getTransactionDetails().size() > 0){
            return SecurityChallengeMode.TRANSACTION;
        }
        else if (challenge.getDigest() == null || challenge.getDigest().equals("")){
            return SecurityChallengeMode.AUTHENTICATION;
        }
        else {
            return SecurityChallengeMode.SIGNING;
        }
    }

    /**
     * Same shape as parseActivateResponse, with two differences. On a policy rejection, the
     * reply's allowUnsecured value is written to the credential and saved before
     * SecurityPolicyException is thrown, so the stored credential reflects the server policy. The
     * result is always marked with setEncode(true).
     */
    private UpdateResult parseUpdateResponse(Context context, JSONObject jsonResult, UpdateParms parms, CommResult result, boolean enforcePolicies) throws JSONException, IdentityGuardSCException {

        UpdateResult updateResult = new UpdateResult();

        boolean allowsUnsecuredDevice = parsePolicy(jsonResult, "allowUnsecured");
        updateResult.setAllowUnsecuredDevice(allowsUnsecuredDevice);

        if (enforcePolicies && !SmartCredentialSDK.isActivationOrUsageAllowed(updateResult.getAllowUnsecuredDevice())){
            ThreadLogger.logInfoArgs("Entrust SC SDK", "Policy does not allow identity {} to be updated on an unsecured device", m_smartCredential.getName());
            m_smartCredential.setAllowUnsecured(updateResult.getAllowUnsecuredDevice());
            m_smartCredential.save(context);
            throw new SecurityPolicyException();
        }

        // As in activation, the encode exchange reuses the reply's cookies, and the card goes
        // through resetCardIfPresent once the exchange ends.
        if (jsonResult.has("apdu")) {

            String apdu = jsonResult.getString("apdu");
            EncodingListener encodingListener  = parms.getEncodingListener();
            if (encodingListener!=null){
                encodingListener.encodingStarted();
            }

            runEncodingLoop(toTxnPollUrl(m_smartCredential.getProviderUrl()), apdu, result.getCookies() , encodingListener);
            jsCredential.resetCardIfPresent();

            if (encodingListener!=null){
                encodingListener.encodingCompleted();
            }

        }
        // The PIN is read after encoding, and "pinprompt" is required here as well. A missing key
        // throws JSONException, which the update callers turn into the generic exception.
        final String pin = this.m_smartCredential.getVirtualCard(context).getApplicationPin();
        String strPromptPolicy = jsonResult.getString("pinprompt");
        PinPromptPolicy pinPromptPolicy = (strPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString())) ?
                PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;
        updateResult.setPinPromptPolicy(pinPromptPolicy);
        updateResult.setPin(pin);
        updateResult.setEncode(true);
        if (jsonResult.has("sessiontimeout")) {
            updateResult.setPinSessionTimeout(jsonResult.getInt("sessiontimeout"));
        }
        if (jsonResult.has("pinchange")) {
            updateResult.setPinChangeRequired(jsonResult.getString("pinchange").equals("1"));
        }
        if (jsonResult.has("policy")) {
            Object jsonObj = new JSONTokener(jsonResult.getString("policy")).nextValue();
            JSONObject policyResult = (JSONObject) jsonObj;
            if (policyResult != null) {
                if (policyResult.has("allowFingerprint")) {
                    boolean allowFingerPrint = Boolean.parseBoolean(policyResult.get("allowFingerprint").toString());
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowFingerprint", allowFingerPrint);
                    updateResult.setAllowFingerPrint(allowFingerPrint);
                }
            }
        }
        return updateResult;
    }

    /**
     * Asks the server for a certificate challenge bound to this device and the credential's serial
     * number; registerSmartCredential has the card sign it. The method returns null when a version
     * retry replies without "status". The HashChallenge fields stay unset when the reply lacks
     * "challenge" or "hashalg". Other non-200 replies throw through checkResponseStatus, and JSON
     * errors become the generic exception.
     */
    private HashChallenge requestRegisterChallenge(RegisterParms parms) throws IdentityGuardSCException {


        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "challenge");
        commParams.put("deviceid", parms.getDeviceId());
        // hardwareid is added only when present, because Hashtable.put throws NullPointerException
        // on a null value.
        if (parms.getHardwareId() != null){
            commParams.put("hardwareid", parms.getHardwareId());
        }
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("type", "certificate");
        // An unset or empty fallback version means the default "5". Once a server has answered
        // UNSUPPORTED_VERSION, the stored fallback is sent instead, here and in every later
        // request built with this expression.
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        CommResult result = null;

        HashChallenge challenge = null;

        try {
            result = SmartCredentialSDK.getCommCallback().post(request);

            // The body is parsed before the status code is checked, because both the success
            // payload and the error status arrive as JSON.
            JSONObject jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() != 200) {
                // Only one retry is made. The version list is reduced to its last entry, stored on
                // the credential so later requests start with it, and the same parameters are
                // posted again. For apiversions "3,4", the retry carries apiversion "4".
                if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResult.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                    // A retried reply without "status" falls through with challenge still null.
                    // Any status other than OK throws through checkResponseStatus.
                    if (jsonResult.has("status")) {
                        if (jsonResult.getString("status").equalsIgnoreCase("OK")) {

                            //parse result
                            challenge = new HashChallenge();

                            if (jsonResult.has("challenge")) {
                                challenge.challenge = jsonResult.getString("challenge");
                            }
                            if (jsonResult.has("hashalg")) {
                                String hashAlg = jsonResult.getString("hashalg");
                                challenge.hashAlg = parseHashAlg(hashAlg);
                            }
                        } else {
                            checkResponseStatus(result);
                        }
                    }
                } else {
                    checkResponseStatus(result);
                }
            } else {

                //parse result
                challenge = new HashChallenge();

                if (jsonResult.has("challenge")) {
                    challenge.challenge = jsonResult.getString("challenge");
                }
                if (jsonResult.has("hashalg")) {
                    String hashAlg = jsonResult.getString("hashalg");
                    challenge.hashAlg = parseHashAlg(hashAlg);
                }
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed is logged and reported as the generic unknown-status
            // exception through throwForStatus(null), which always throws.
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing generic challenge");
            throwForStatus(null);
        }

        return challenge;
    }

    /**
     * Same exchange as requestRegisterChallenge, driven by UpdateParms for updateDeviceId and
     * updateSmartCredential. It can likewise return null when a version retry replies without a
     * status, and it leaves fields unset when the reply omits them.
     */
    private HashChallenge requestUpdateChallenge(UpdateParms parms) throws IdentityGuardSCException {


        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "challenge");
        commParams.put("deviceid", parms.getDeviceId());
        if (parms.getHardwareId() != null) {
            commParams.put("hardwareid", parms.getHardwareId());
        }
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("type", "certificate");
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        CommResult result = null;

        HashChallenge challenge = null;

        try {
            //post request and get result
            result = SmartCredentialSDK.getCommCallback().post(request);

            JSONObject jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            if (result.getResponseCode() != 200) {
                // Same single retry as the register challenge. The downgraded version stays on the
                // loaded credential for the later update enroll request.
                if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResult.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                    if (jsonResult.has("status")) {
                        if (jsonResult.getString("status").equalsIgnoreCase("OK")) {

                            //parse result
                            challenge = new HashChallenge();

                            if (jsonResult.has("challenge")) {
                                challenge.challenge = jsonResult.getString("challenge");
                            }
                            if (jsonResult.has("hashalg")) {
                                String hashAlg = jsonResult.getString("hashalg");
                                challenge.hashAlg = parseHashAlg(hashAlg);
                            }
                        } else {
                            checkResponseStatus(result);
                        }
                    }
                } else {
                    checkResponseStatus(result);
                }
            } else {

                //parse result
                challenge = new HashChallenge();

                if (jsonResult.has("challenge")) {
                    challenge.challenge = jsonResult.getString("challenge");
                }
                if (jsonResult.has("hashalg")) {
                    String hashAlg = jsonResult.getString("hashalg");
                    challenge.hashAlg = parseHashAlg(hashAlg);
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing generic challenge");
            throwForStatus(null);
        }

        return challenge;
    }

    /**
     * Returns one of three values that completeChallenge handles differently. It returns null when
     * there is no digest or the response is not CONFIRM, so no digestsignature field is sent. It
     * returns the encoded signature when the card reports status 0 with params. It returns "" when
     * signing fails in any way, including a non-zero status, and that empty string is still sent.
     */
    private String signChallengeDigest(SecurityChallenge challenge, ChallengeResponse response){

        if ((challenge.getDigest() != null) && ChallengeResponse.CONFIRM.equals(response)){
            // The digest arrives in ByteArrayEncoder's text form and is decoded to raw bytes. The
            // card then signs it with the digest hash algorithm and the key named by the
            // challenge's digest key.
            byte[] data = ByteArrayEncoder.decode(challenge.getDigest());
            try {
               String jsonResult = jsCredential.signHash(data, challenge.getDigestHashAlgorithm().toString(), challenge.getDigestKey());
                JSONObject jsonObj = new JSONObject(jsonResult);
                // Status 0 with params is the only success shape. A reply without params, or with
                // another status, falls through to the empty-string return.
                if (jsonObj.has("status") && jsonObj.getInt("status") == 0 && jsonObj.has("params")){
                    JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                    byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                    return ByteArrayEncoder.encode(bytes, false, 0);
                }
            } catch (Exception e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Attempt to sign digest failed");
            }
            return "";
        }

        return null;
    }


    static String toTxnPollUrl(String providerUrl) {
        if (providerUrl == null) {
            return null;
        }
        String updatedUrl = providerUrl.trim();
        if (updatedUrl.startsWith("http://")) {
            updatedUrl = updatedUrl.substring("http://".length());
        }
        if (!updatedUrl.startsWith("https://")) {
            updatedUrl = "https://" + updatedUrl;
        }
        if (!updatedUrl.endsWith("/txnpoll") && !updatedUrl.endsWith("/txnpoll/")) {
            if (updatedUrl.endsWith("/")) {
                updatedUrl = updatedUrl + "txnpoll";
            } else {
                updatedUrl = updatedUrl + "/txnpoll";
            }
        }
        return updatedUrl;
    }

    /**
     * Returns the already cached identity PIN entries established by the
     * {@link SmartCredentialProvider#cachePIN(String)} call.
     *@return An option set of all the identity PIN cache entries
     *@throws Exception If an error occurred decoding the cached pin map
     */
    private Set<IdentityPinMap> getCachedPinMap() throws Exception {
        // Each call decodes a fresh set from the options store. cachePIN, removeCachedPIN and
        // verifyCachedPIN change that set in memory and write the whole set back through
        // saveCachedPinMap.
        return DataStore.getOptionsStore().decodeIdentityPinEntries();
    }

    /**
     * Never returns normally. It maps the JSON "status" of a failed reply to the matching
     * exception through throwForStatus. A null body, a body without status, or a body that does
     * not parse gives the generic exception. Code placed after a call to it therefore runs only on
     * paths that skip the call.
     */
    private static void checkResponseStatus(CommResult result) throws IdentityGuardSCException {
        if ((result.getData() != null)) {
            try {
                JSONObject jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if ((jsonResult.has("status"))) {
                    throwForStatus(jsonResult.getString("status"));
                } else {
                    throwForStatus(null);
                }
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during identity registration");
                throwForStatus(null);
            }
        } else {
            throwForStatus(null);
        }
    }



    /**
     * Drives the card-to-server APDU exchange for activation and update. Each round sends the
     * card's next APDU as an "encode" command with the cookies from the previous reply, then feeds
     * the server's reply APDU back to the card. The exchange ends when the card has nothing more
     * to send (processCommand returns null) or when a 200 reply carries no "apdu". A null start APDU
     * returns at once. Any exception raised inside the loop, including the specific ones from
     * checkResponseStatus, is caught below and replaced by the generic unknown-status exception.
     * Callers therefore see only that one type from the encoding step.
     */
    private void runEncodingLoop(String url, String apdu, Hashtable cookies, EncodingListener listener) throws IdentityGuardSCException {

        if (apdu==null){
            return;
        }

        // One parameter table is reused for every round. Only cmd, apdu and apiversion are ever
        // put into it, and each round overwrites all three.
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        // exchange apdu with smart card and server until no more payloads

        try {
            // The card processes the server's first APDU before any encode request is sent. If the
            // card has nothing to answer, the loop body never runs and no request is made.
            String nextApdu = jsCredential.processCommand(apdu);

            while (nextApdu != null) {

                // Cancellation is honored only here, between rounds, so a request already in
                // flight finishes first. The listener is nulled after encodingFailed so the catch
                // below, which receives the exception from throwForStatus, does not report the
                // failure twice. The flag is cleared so the next encoding is not cancelled at
                // once.
                if (isEncodingCancelled){
                    if (listener!=null){
                        listener.encodingFailed();
                        listener = null;
                    }
                    isEncodingCancelled = false;
                    throwForStatus(null);
                    return;
                }

                // apduProcessed fires once per round, before the card's APDU is sent.
                if (listener!=null){
                    listener.apduProcessed();
                }

                commParams.put("cmd", "encode");
                commParams.put("apdu", nextApdu);
                // Re-read every round, so a version downgraded in an earlier round carries into
                // later ones.
                commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                        "5" : m_smartCredential.getFallbackApiVersion());

                CommRequest request = new CommRequest();
                request.setParameters(commParams);
                request.setUrl(url);
                request.setTimeout(1000 * 1000);
                // Cookies from the previous reply tie each encode request to the same server
                // session. The first round uses the cookies of the enroll reply.
                request.setCookies(cookies);

                CommResult result = SmartCredentialSDK.getCommCallback().post(request);

                JSONObject jsonResult = (JSONObject) new JSONTokener
                        (new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                // optString yields "" for a missing apdu. The 200 branch below treats that as the
                // end of the exchange.
                String responseApdu = jsonResult.optString("apdu", "");
                ThreadLogger.logInfoArgs("Entrust SC SDK", "Received an encode response for smart credential = {}", m_smartCredential.getName());
                if (result.getResponseCode() != 200) {
                    if (jsonResult.has("status")) {
                        if (jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                            String apiVersions = jsonResult.getString("apiversions");
                            //get last compatible version
                            String lastApiVersion = lastApiVersion(apiVersions);
                            m_smartCredential.setFallbackApiVersion(lastApiVersion);
                            commParams.remove("apiversion");
                            commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                            result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                            jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                            if (!jsonResult.has("status")) {
                                // no status in the retried response: send the same APDU again
                                continue;
                            }
                            // On OK, the retried reply's APDU goes to the card, and the retried
                            // reply's cookies are used for the next round.
                            if (jsonResult.getString("status").equalsIgnoreCase("OK")) {
                                nextApdu = jsCredential.processCommand(jsonResult.optString("apdu", ""));
                            } else {
                                // Each failure path reports encodingFailed and nulls the listener
                                // before checkResponseStatus throws. This keeps the catch below
                                // from reporting a second time.
                                if (listener!=null){
                                    listener.encodingFailed();
                                    listener = null;
                                }
                                checkResponseStatus(result);
                            }
                        } else {
                            if (listener!=null){
                                listener.encodingFailed();
                                listener = null;
                            }
                            checkResponseStatus(result);
                        }
                    } else {
                        if (listener!=null){
                            listener.encodingFailed();
                            listener = null;
                        }
                        checkResponseStatus(result);
                    }
                } else {
                    // A 200 reply without an APDU ends the exchange successfully. Its "certlist",
                    // when present, replaces the credential's certificate list. A malformed list,
                    // including one with a non-string element, is only logged, and the encoding
                    // still counts as complete. The return skips the cookie update below.
                    if ("".equals(responseApdu)) {
                        if (jsonResult.has("certlist")) {
                            try {
                                JSONArray certArray = jsonResult.getJSONArray("certlist");
                                ArrayList<String> arraylist = new ArrayList<String>();
                                for (int i = 0; i < certArray.length(); i++) {
                                    arraylist.add((String) certArray.get(i));
                                }
                                m_smartCredential.setCertList(arraylist);
                            } catch (JSONException | ClassCastException e) {
                                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing certList");
                            }
                        }
                        return;
                    } else {
                        nextApdu = jsCredential.processCommand(responseApdu);
                    }
                }

                // Cookies come from the latest reply, which is the retried one after a version
                // downgrade, and are used for the next round.
                cookies = result.getCookies();

            }
        } catch (Exception e) {
            // encodingFailed is called here only when no earlier path has already reported the
            // failure and nulled the listener.
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error while encoding");
            if (listener!=null){
                listener.encodingFailed();
            }
            throwForStatus(null);
        }
    }

    /**
     * Serializes the full set with IdentityPinMap.encode and stores it as one entry, replacing
     * what the options store held before.
     */
    private void saveCachedPinMap(Set<IdentityPinMap> pinSet) throws Exception {
        DataStore.getOptionsStore().setPinIdentityEntry(IdentityPinMap.encode(pinSet));
    }

    /**
     * Copies the fetched transaction into the challenge. Every key is optional, and an absent key
     * leaves the earlier value. Several keys change the loaded credential instead: "id" sets its
     * smart credential id, "pinprompt" sets its PIN policy, and "sessiontimeout" sets its timeout
     * only when "pinprompt" is also present. fetchChallenge saves the credential after this call.
     */
    private void populateChallenge(JSONObject jsonResult, SecurityChallenge challenge) throws JSONException {

        if (jsonResult.has("summary")) {
            challenge.setSummary(jsonResult.getString("summary"));
        }
        if (jsonResult.has("txnid")) {
            challenge.setChallengeId(jsonResult.getString("txnid"));
        }
        if (jsonResult.has("challenge")) {
            challenge.setChallenge(jsonResult.getString("challenge"));
        }
        if (jsonResult.has("appname")) {
            challenge.setAppName(jsonResult.getString("appname"));
        }
        if (jsonResult.has("digest")) {
            challenge.setDigest(jsonResult.getString("digest"));
        }
        if (jsonResult.has("digesthash")) {
            challenge.setDigestHashAlgorithm(parseHashAlg(jsonResult.getString("digesthash")));
        }
        if (jsonResult.has("name")) {
            challenge.setSmartCredentialName(jsonResult.getString("name"));
        }
        if (jsonResult.has("userid")) {
            challenge.setUserId(jsonResult.getString("userid"));
        }
        if (jsonResult.has("id")) {
            m_smartCredential.setSmartCredentialId(jsonResult.getString("id"));
        }
        if (jsonResult.has("date")) {
            // For example, a value of 90 produces a Date 90000 milliseconds after the epoch.
            Long date = jsonResult.getLong("date");
            // server returns time in seconds, Date() wants milliseconds
            date *= 1000;
            challenge.setDate(new Date(date));
        }
        if (jsonResult.has("pinprompt")) {
            String strPromptPolicy = jsonResult.getString("pinprompt");
            PinPromptPolicy pinPromptPolicy = (strPromptPolicy.equalsIgnoreCase(PinPromptPolicy.SESSION.toString())) ?
                    PinPromptPolicy.SESSION : PinPromptPolicy.TRANSACTION;
            m_smartCredential.setPinPromptPolicy(pinPromptPolicy);
            if (jsonResult.has("sessiontimeout")) {
                m_smartCredential.setPinPromptTimeout(jsonResult.getInt("sessiontimeout"));
            }
        }
        if (jsonResult.has("hashalg")) {
            challenge.setHashAlgorithm(parseHashAlg(jsonResult.getString("hashalg")));
        }

        // optString returns "" for a missing key, so the digest key is never null after a fetch.
        // completeChallenge and signChallengeDigest use it as the signing key name and to look up
        // the certificate.
        challenge.setDigestKey(jsonResult.optString("digestkey"));

        // Each array entry must be an object with "detail" and "value" strings. A missing one
        // throws JSONException, which fetchChallenge converts to the generic exception. The
        // details keep array order, and a non-empty list makes resolveChallengeMode choose
        // TRANSACTION.
        if (jsonResult.has("transactioninfo")) {
            JSONArray jsonArray = jsonResult.getJSONArray("transactioninfo");
            int count = jsonArray.length();
            Vector<NameValue> transactionInfo = new Vector<NameValue>(count);
            for (int i = 0; i < count; i++) {
                JSONObject nv = jsonArray.getJSONObject(i);
                String name = nv.getString("detail");
                String value = nv.getString("value");
                NameValue nameValue = new NameValue(name, value);
                transactionInfo.addElement(nameValue);
            }
            challenge.setTransactionDetails(transactionInfo);
        }
    }

    /**
     * The "result" field holds a JSON array encoded as a string, so it is parsed again. Only an
     * array of exactly one element is examined; zero or several elements, or no "result" key, give
     * false. For example, [{"serialNumber":"S","success":true}] gives true, and the same element
     * with success false gives false.
     */
    private static boolean parseLicenseResponse(JSONObject jsonResult) throws JSONException {
        boolean zaldedorLicensed = false;
        String serialNumber;
        if (jsonResult.has(JSON_FACE_RESULT)) {
            String faceResultAsString = jsonResult.getString(JSON_FACE_RESULT);

            //parse faceResultAsString
            JSONArray faceResultAsArray = new JSONArray(faceResultAsString);
            //Check if faceResultArray has only one element
            if (faceResultAsArray.length() == 1) {
                JSONObject licenseResultObject = faceResultAsArray.getJSONObject(0);
                //Get serialNumber
                serialNumber = licenseResultObject.getString(JSON_RESPONSE_SERIALNUMBER);
                //Check licensed status
                zaldedorLicensed = licenseResultObject.getBoolean(JSON_RESPONSE_ZALDEDOR_LICENSED);

                //Logging
                ThreadLogger.logInfoArgs("Entrust SC SDK", "Identity: {} ;zaldedor licensed ? {}", serialNumber, zaldedorLicensed);
                if (licenseResultObject.has(JSON_RESPONSE_lICENSE_ERROR)) {
                    ThreadLogger.logErrorArgs("Entrust SC SDK", "No zaldedor License for identity: {} ;Error: {}",
                            serialNumber, licenseResultObject.getString(JSON_RESPONSE_lICENSE_ERROR));
                }
            }
        }
        return zaldedorLicensed;
    }

    /**
     * Tries SHA1, SHA224, SHA256, SHA384 and MD5 in turn, comparing each constant's toString with
     * the input while ignoring case. Anything that matches none of them, including null, ends as
     * SHA512.
     */
    private static HashAlg parseHashAlg(String alg) {
        HashAlg hashAlg = HashAlg.SHA1;
        if (!hashAlg.toString().equalsIgnoreCase(alg)) {
            hashAlg = HashAlg.SHA224;
            if (!hashAlg.toString().equalsIgnoreCase(alg)) {
                hashAlg = HashAlg.SHA256;
                if (!hashAlg.toString().equalsIgnoreCase(alg)) {
                    hashAlg = HashAlg.SHA384;
                    if (!hashAlg.toString().equalsIgnoreCase(alg)) {
                        hashAlg = HashAlg.MD5;
                        if (!hashAlg.toString().equalsIgnoreCase(alg)) {
                            hashAlg = HashAlg.SHA512;
                        }
                    }
                }
            }
        }
        return hashAlg;
    }

    /**
     * Always throws. Status matching is exact and case-sensitive, unlike the ignoring-case
     * UNSUPPORTED_VERSION and OK checks elsewhere. RETRY_LATER and OUT_OF_SERVICE both map to
     * ServerUnavailableException, and null or an unlisted status maps to the generic exception.
     * Callers pass null to report parse or card failures.
     */
    private static void throwForStatus(String status) throws IdentityGuardSCException {
        if ((status != null) && (status.equals("REGPW_EXPIRED"))) {
            throw new RegPasswordExpiredException();

        } else if ((status != null) && (status.equals("REGPW_INVALID"))) {
            throw new RegPasswordInvalidException();

        } else if ((status != null) && (status.equals("TRANSACTION_EXPIRED"))) {
            throw new SecurityChallengeExpiredException();

        } else if ((status != null) && (status.equals("RETRY_LATER"))) {
            throw new ServerUnavailableException();

        } else if ((status != null) && (status.equals("OUT_OF_SERVICE"))) {
            throw new ServerUnavailableException();

        } else if ((status != null) && (status.equals("UNAUTHORIZED"))) {
            throw new UnauthorizedException();

        } else if ((status != null) && (status.equals("INVALID_CERTIFICATE"))) {
            throw new CertificateInvalidException();

        } else if ((status != null) && (status.equals("ENCODE_FAILURE"))) {
            throw new EncodingFailureException();

        } else if ((status != null) && (status.equals("INVALID_TRANSACTION"))) {
            throw new SecurityChallengeInvalidException();
        } else {
            // unknown status
            throw new IdentityGuardSCException("Unknown error status returned from server.");
        }
    }

    /**
     * Splits a comma-separated list and returns the final entry without trimming. "3,4,5" yields
     * "5", a single "4" yields "4", and "3, 4" yields " 4".
     */
    private static String lastApiVersion(String apiVersions) {
        //parse the apiversion string to get the last apiversion
        String[] versionsArray = apiVersions.split(",");
        String lastVersion = versionsArray[versionsArray.length - 1];
        return lastVersion;
    }

    /**
     * Parses the contents of a JSON object for a policy sub-object and returns the boolean value of its
     * "allowUnsecured" setting.
     * @param jsonResult The JSON object with the policy string which will be parsed into a JSON object
     * @return The boolean value as read from the JSON object.  The value of false is returned on errors or if no
     * boolean value can be found.
     */
    @Deprecated
    public static boolean parsePolicy(JSONObject jsonResult) {
        // Behaves like parsePolicy(jsonResult, "allowUnsecured") apart from log text. The nested
        // policy string is parsed, its value goes through toString and parseBoolean, and any
        // failure is caught and yields false. That includes a policy that is not a JSON object,
        // which fails the cast.
        boolean allowUnsecured = false;
        try {
            if (jsonResult.has("policy")) {
                Object jsonObj = new JSONTokener(jsonResult.getString("policy")).nextValue();
                JSONObject policyResult = (JSONObject) jsonObj;
                if (policyResult != null && policyResult.has("allowUnsecured")) {
                    allowUnsecured = Boolean.parseBoolean(policyResult.get("allowUnsecured").toString());
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", "allowUnsecured", allowUnsecured);
                } else {
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting found", "getpolicy", "allowUnsecured");
                }
            } else {
                ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} setting found", "getpolicy", "policy");
            }
        } catch (Exception e) {
            ThreadLogger.logErrorArgs("Entrust SC SDK","Could not parse JSON string containing policy information {}", e.getMessage());
        }
        return allowUnsecured;
    }

    /**
     * Parses the contents of a JSON object for a policy sub-object and returns the boolean value at the specified
     * name (key)
     * @param jsonResult The JSON object with the policy string which will be parsed into a JSON object
     * @param name The JSON field with the specified name that will be read from the JSON object.
     * @return The boolean value as read from the JSON object.  If the passed JSON object does contain proper formatting
     * then the boolean in the passed name is read.  The value of false is returned on errors or if no boolean value
     * can be found at the specifed name.
     */
    public static boolean parsePolicy(JSONObject jsonResult, final String name) {

        // The nested "policy" value is a JSON string and is tokenized separately. For name
        // allowUnsecured, a policy of {"allowUnsecured":true} or {"allowUnsecured":"TRUE"} gives
        // true. A value of 1 or "yes" gives false, because parseBoolean accepts only "true"
        // ignoring case. A null jsonResult fails inside the try and also returns false.
        boolean res = false;
        try {
            if (jsonResult.has("policy")) {
                final Object jsonObj = new JSONTokener(jsonResult.getString("policy")).nextValue();
                final JSONObject policyResult = (JSONObject) jsonObj;
                if (policyResult != null && policyResult.has(name)) {
                    res = Boolean.parseBoolean(policyResult.get(name).toString());
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. {} policy setting set to {}", "getpolicy", name, res);
                } else {
                    ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} policy setting found", "getpolicy", name);
                }
            } else {
                ThreadLogger.logInfoArgs("Entrust SC SDK", "Parsing parameters in JSON string {} response. No {} setting found", "getpolicy", "policy");
            }

        } catch (Exception exception) {
            ThreadLogger.logErrorArgs("Entrust SC SDK","Could not parse JSON string containing policy information {}", exception.getMessage());
        }
        return res;
    }

    /**
     * Polls the server for any pending security challenges registered with the specified smart credential.
     * @param credential The smart credential bound to the polling request to use when polling
     * @return The security challenge if one is pending or null if not
     * @throws IdentityGuardSCException
     */
    public static SecurityChallenge pollForChallenges(SmartCredential credential) throws IdentityGuardSCException {
        // An unregistered credential returns null without contacting the server. The method is
        // static and works only on its argument, so a version downgrade is stored on the passed
        // credential.
        SecurityChallenge challenge = null;
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        // If the smart credential has been registered, then poll for pending security challenges
        if (credential.isRegistered()) {
            commParams.put("cmd", "poll");
            commParams.put("deviceid", credential.getDeviceId());
            if (credential.getHardwareId() != null){
                commParams.put("hardwareid", credential.getHardwareId());
            }
            commParams.put("instanceid", credential.getSerialNumber());
            commParams.put("type", "certificate");
            commParams.put("apiversion", credential.getFallbackApiVersion() == null || credential.getFallbackApiVersion().equals("") ?
                    "5" : credential.getFallbackApiVersion());

            CommRequest request = new CommRequest();
            request.setParameters(commParams);
            request.setUrl(toTxnPollUrl(credential.getProviderUrl()));
            request.setTimeout(1000 * 1000);

            try {

                //post request and get result
                CommResult result = SmartCredentialSDK.getCommCallback().post(request);
                JSONObject jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                // A non-200 reply whose status is not UNSUPPORTED_VERSION throws its typed
                // exception through checkResponseStatus.
                if (result.getResponseCode() != 200) {
                    if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        String apiVersions = jsonResult.getString("apiversions");
                        //get last compatible version
                        String lastApiVersion = lastApiVersion(apiVersions);
                        credential.setFallbackApiVersion(lastApiVersion);
                        commParams.remove("apiversion");
                        commParams.put("apiversion", credential.getFallbackApiVersion());

                        result = postCommRequest(commParams, toTxnPollUrl(credential.getProviderUrl()));
                        jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                        // A retried reply without "status" returns null, the same as a reply with
                        // no pending challenge.
                        if (jsonResult.has("status")) {
                            if (jsonResult.getString("status").equalsIgnoreCase("OK")) {
                                challenge = parseSecurityChallenge(jsonResult, credential);
                            } else {
                                checkResponseStatus(result);
                            }
                        }
                    } else {
                        checkResponseStatus(result);
                    }
                } else {
                    // parse security challenge if one is pending
                    challenge = parseSecurityChallenge(jsonResult, credential);
                }
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing poll result");
                throwForStatus(null);
            }
        }

        return challenge;
    }

    /**
     * Polls the server for any pending security challenges registered with the specified smart credentials.
     *
     * @param credentials The smart credentials bound to the polling request to use when polling. If null then an exception
     * would be thrown. If empty array no poll happen.
     * @return The security challenge if one is pending or null if not
     * @throws IdentityGuardSCException
     */
    public static SecurityChallenge pollForChallenges(SmartCredential[] credentials) throws IdentityGuardSCException {
        // Polls every registered credential in array order, each with its own parameter table and
        // version fallback. Only the first challenge found is kept. Later credentials are still
        // polled, so their errors still throw and their fallbacks still update, but their
        // challenges are discarded. An exception from any credential ends the loop and discards a
        // challenge found earlier.
        SecurityChallenge challenge = null;
        Hashtable<String, String> commParams;

        for(SmartCredential credential: credentials) {
            if (credential.isRegistered()) {
                commParams = new Hashtable<String, String>();
                commParams.put("cmd", "poll");
                commParams.put("deviceid", credential.getDeviceId());
                if (credential.getHardwareId() != null){
                    commParams.put("hardwareid", credential.getHardwareId());
                }
                commParams.put("instanceid", credential.getSerialNumber());
                commParams.put("type", "certificate");
                commParams.put("apiversion", credential.getFallbackApiVersion() == null || credential.getFallbackApiVersion().equals("") ?
                        "5" : credential.getFallbackApiVersion());

                CommRequest request = new CommRequest();
                request.setParameters(commParams);
                request.setUrl(toTxnPollUrl(credential.getProviderUrl()));
                request.setTimeout(1000 * 1000);

                try {
                    //post request and get result
                    CommResult result = SmartCredentialSDK.getCommCallback().post(request);
                    JSONObject jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (result.getResponseCode() != 200) {
                        if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                            String apiVersions = jsonResult.getString("apiversions");
                            //get last compatible version
                            String lastApiVersion = lastApiVersion(apiVersions);
                            credential.setFallbackApiVersion(lastApiVersion);
                            commParams.remove("apiversion");
                            commParams.put("apiversion", credential.getFallbackApiVersion());
                            result = postCommRequest(commParams, toTxnPollUrl(credential.getProviderUrl()));
                            jsonResult = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                            if (jsonResult.has("status")) {
                                if (jsonResult.getString("status").equalsIgnoreCase("OK")) {
                                    // The null check keeps the first found challenge; a later
                                    // credential's reply is still parsed for status, but its
                                    // challenge is not parsed.
                                    if (challenge == null) challenge = parseSecurityChallenge(jsonResult, credential);
                                } else {
                                    checkResponseStatus(result);
                                }
                            }
                        } else {
                            checkResponseStatus(result);
                        }
                    } else {
                        // parse security challenge if one is pending
                        if (challenge == null) challenge = parseSecurityChallenge(jsonResult, credential);
                    }

                } catch (JSONException e) {
                    ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing poll result");
                    throwForStatus(null);
                }
            }
        }

        return challenge;
    }

    /**
     * Generates a SecurityChallenge object from a notification payload.
     * @param notificationBundle the payload of the notification
     * @param context Application context
     * @return a SecurityChallenge object
     * @throws IdentityGuardSCException
     */
    public static SecurityChallenge processNotificationPayload(Bundle notificationBundle,Context context)
            throws IdentityGuardSCException{

        // Is this a valid entrust notification?
        if (!(notificationBundle.containsKey("instanceid") && notificationBundle.containsKey("txnid")
                && notificationBundle.containsKey("hashalg"))) {
            // All three keys are required. A payload missing any of them is rejected before the
            // credential store is read.
            throw new IdentityGuardSCException("Invalid notification payload provided.");
        }

        // Builds the same POLLED challenge that parseSecurityChallenge builds from a poll reply.
        // Here the credential is resolved from the SmartCredentialStore by the payload's
        // instanceid, so the result can go straight to fetchChallenge.
        SecurityChallenge challenge = new SecurityChallenge();

        String serialNumber = notificationBundle.getString("instanceid");

        // Does the smart credential specified in the payload exist?
        SmartCredential scForChallenge = SmartCredentialStore.getInstance(context).
                getSmartCredentialWithSerialNumber(serialNumber);

        if (scForChallenge == null) {
            ThreadLogger.logError("Entrust SC SDK", "Notification references a non-existing smart credential: " + serialNumber);
            throw new IdentityGuardSCException("Notification references a non-existing smart credential: " + serialNumber);
        }

        String txnID = notificationBundle.getString("txnid");
        String hashAlg = notificationBundle.getString("hashalg");

        challenge.setChallengeId(txnID);
        // HashAlg.valueOf needs the exact enum constant name, case included, unlike parseHashAlg.
        // An unknown value throws IllegalArgumentException and a null one NullPointerException;
        // neither is an IdentityGuardSCException.
        challenge.setHashAlgorithm(HashAlg.valueOf(hashAlg));
        challenge.setSecurityChallengeState(SecurityChallengeState.POLLED);
        challenge.setSmartCredential(scForChallenge);

        return challenge;
    }

    /**
     * Performs activation of the smart credential specified through {@link #loadSmartCredential(SmartCredential, Context)}
     * using the specified {@link com.solrator.identityGuard.mobilesc.sdk.ActivateParms} containing the requesite parameters for
     * activation of the smart credential.
     * @param params The parameters required to activate the smart credential
     * @param context The application context
     * @return An object with information about the activation result which includes the pin prompt policy, pin session
     * timeout, and whether unsecured devices are allowed for the identity
     * @throws IdentityGuardSCException
     */
    public ActivateResult activateSmartCredential(ActivateParms params, Context context) throws IdentityGuardSCException {
        // Clears any pending cancel, then delegates with policy enforcement off.
        isEncodingCancelled = false;
        return activateSmartCredential(params, context, false);
    }

    /**
     * Performs activation of the smart credential specified through {@link #loadSmartCredential(SmartCredential, Context)}
     * using the specified {@link com.solrator.identityGuard.mobilesc.sdk.ActivateParms} containing the requesite parameters for
     * activation of the smart credential.
     * @param params The parameters required to activate the smart credential
     * @param context The application context
     * @return An object with information about the activation result which includes the pin prompt policy, pin session
     * timeout, and whether unsecured devices are allowed for the identity
     * @throws IdentityGuardSCException
     */
    public ActivateResult activateSmartCredential(ActivateParms params, Context context, boolean enforcePolicy) throws IdentityGuardSCException {
        isEncodingCancelled = false;
        // With enforcement on and a smart credential id given, the server policy is fetched before
        // enrolling. fetchPolicyAllowsUnsecured returns false on any failure, so the device check
        // then runs as if unsecured devices were not allowed.
        if (enforcePolicy && params.getSmartCredentialId() != null) {
            // Verify the identity allows usage on an unsecured device
            if (!SmartCredentialSDK.isActivationOrUsageAllowed(fetchPolicyAllowsUnsecured(params.getSmartCredentialId()))){
                ThreadLogger.logInfoArgs("Entrust SC SDK", "Policy does not allow identity {} to be activated on an unsecured device", params.getSmartCredentialId());
                throw new SecurityPolicyException();
            }
        }

        Hashtable<String, String> commParams = new Hashtable<String, String>();
        // The activation enroll sends encode, aggregatedapdu and certlist as "1" and skippin as
        // "0". parseActivateResponse handles the reply and runs the encoding exchange when the
        // reply carries an "apdu".
        commParams.put("cmd", "enroll");
        commParams.put("appid", params.getAppId());
        commParams.put("deviceid", params.getDeviceId());
        if (params.getHardwareId() != null){
            commParams.put("hardwareid", params.getHardwareId());
        }
        commParams.put("notifyenabled", params.isNotificationsEnabled() ? "1" : "0");
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("smartcredentialname", m_smartCredential.getName());
        commParams.put("type", "certificate");
        commParams.put("encode", "1");
        commParams.put("aggregatedapdu", "1");
        commParams.put("platform", "ANDROID");
        commParams.put("certlist", "1");
        commParams.put("skippin", "0");
        commParams.put("version", SmartCredentialSDK.getApplicationVersion());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        // Both optional values are added only when present, because Hashtable rejects null values.
        if (params.getSmartCredentialId() != null) {
            commParams.put("smartcredentialid", params.getSmartCredentialId());
        }
        if (params.getRegistrationPassword() != null) {
            commParams.put("regcode", params.getRegistrationPassword());
        }

        ActivateResult result = null;

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);


        try {

            // submit activation request and receive response
            CommResult postResult = SmartCredentialSDK.getCommCallback().post(request);

            JSONObject jsonResult = (JSONObject) new JSONTokener(new String(postResult.getData(), StandardCharsets.UTF_8)).nextValue();
            // A 200 reply is parsed directly. Otherwise only UNSUPPORTED_VERSION earns a retry,
            // and every other status throws through checkResponseStatus.
            if (postResult.getResponseCode() == 200) {
                result = parseActivateResponse(context, jsonResult, params, postResult, enforcePolicy);
            } else {
                if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResult.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    postResult = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    jsonResult = (JSONObject) new JSONTokener(new String(postResult.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonResult.has("status")) {
                        if (jsonResult.getString("status").equalsIgnoreCase("OK")) {
                            result = parseActivateResponse(context, jsonResult, params, postResult, enforcePolicy);
                        } else {
                            checkResponseStatus(postResult);
                        }
                    }
                } else {
                    checkResponseStatus(postResult);
                }
            }
        } catch (JSONException e) {
            // A JSONException, including one raised inside parseActivateResponse such as a missing
            // "pinprompt", becomes the generic exception. Exceptions of other types from the
            // encoding step pass through.
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }

        // A retried reply without "status" leaves result null. Null is then returned, and the
        // credential is neither changed nor saved.
        if (result == null) {
            return null;
        }

        // identity has been activated, update password, notification and timeout policies
        m_smartCredential.setPinPromptPolicy(result.getPinPromptPolicy());
        m_smartCredential.setPinPromptTimeout(result.getPinSessionTimeout());
        m_smartCredential.setAllowUnsecured(result.getAllowUnsecuredDevice());
        m_smartCredential.setNotificationsEnabled(params.isNotificationsEnabled());
        m_smartCredential.setFingerprintAuthenticationAllowed(result.getAllowFingerPrint());
        m_smartCredential.setRegistered(true);
        m_smartCredential.setDeviceId(params.getDeviceId());
        m_smartCredential.setSmartCredentialId(params.getSmartCredentialId());
        if (params.getHardwareId() != null){
            m_smartCredential.setHardwareId(params.getHardwareId());
        }
        m_smartCredential.save(context);

        return result;
    }

    /**
     * Asks for the policy with fixed version "1.0" and apiversion "4", not the credential's
     * fallback, and without device ids; scid is included only when given. Only a 200 reply is
     * parsed. Any other status, or any exception, including a missing loaded credential, gives
     * false.
     */
    protected boolean fetchPolicyAllowsUnsecured(String scid) {

        boolean allowUnsecuredDevice = false;
        try {
            Hashtable commParams = new Hashtable();

            commParams.put("type", "certificate");
            commParams.put("platform", "ANDROID");
            commParams.put("version", "1.0");
            commParams.put("apiversion", "4");
            commParams.put("cmd", "getpolicy");
            if (scid != null) {
                commParams.put("scid", scid);
            }

            CommRequest request = new CommRequest();
            request.setParameters(commParams);
            request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
            request.setTimeout(1000 * 1000);

            CommResult postResult = SmartCredentialSDK.getCommCallback().post(request);

            if (postResult.getResponseCode() == 200) {
                JSONObject jsonResult = (JSONObject) new JSONTokener(new String(postResult.getData(), StandardCharsets.UTF_8)).nextValue();
                allowUnsecuredDevice = parsePolicy(jsonResult, "allowUnsecured");
            }
        }
        catch (Exception e) { // if anything fails, fall thru and Return false
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK","Error getting policy");
        }

        return allowUnsecuredDevice;
    }


    /**
     * Caches the passed in PIN of the current smart credential for subsequent use.
     * @param pin The PIN for the current smart credential
     * @throws Exception If no smart credential has been loaded via a call to
     * {@link #loadSmartCredential(SmartCredential smartCredential, Context context)}, if the pin to cache is null,
     * or if an error occurred while caching the PIN
     */
    public void cachePIN(String pin) throws Exception{

        if (m_smartCredential == null)
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");

        if (pin == null)
            throw new Exception("The PIN to cache cannot be null.");

        // Serial numbers are matched ignoring case, as in removeCachedPIN and verifyCachedPIN, so
        // all three act on the same entry. An unchanged PIN returns without writing. A changed PIN
        // updates the entry in place, and an unknown serial adds a new entry; either way the whole
        // set is then saved.
        Set<IdentityPinMap> pinSet = this.getCachedPinMap();

        Optional<IdentityPinMap> foundPin = pinSet.stream().
                        filter(p -> p.getIdentitySerial().equalsIgnoreCase(m_smartCredential.getSerialNumber())).
                        findFirst();

        if (foundPin.isPresent()) {
            if (foundPin.get().getIdentityPin().equals(pin))
                return;

            foundPin.get().setIdentityPin(pin);
        } else {
            pinSet.add(new IdentityPinMap(m_smartCredential.getSerialNumber(), pin));
        }
        this.saveCachedPinMap(pinSet);
    }


    /**
     * Flags the running encoding of an activation or update to be cancelled.
     */
    public void cancelEnrollingProcess() {
        // Only sets the flag. runEncodingLoop acts on it before its next round, and the next
        // activate or update call clears it, so calling this while no encoding is running has no
        // lasting effect.
        isEncodingCancelled = true;
    }


    /**
     * Change PIN for the smart credential loaded through {@link #loadSmartCredential(SmartCredential, Context)}
     * @param pin The old PIN
     * @param newPin The new PIN
     * @throws IdentityGuardSCException If the old PIN is incorrect (or the current PIN is "blocked")
     */
    public void changePin(String pin, String newPin) throws IdentityGuardSCException {
        // The card reply is JSON with a numeric status, and 0 returns normally. A failure with
        // params.retries throws PinInvalidException carrying that count, for example 2 when the
        // card reports two. These exceptions are not JSONException, so they pass the catch below
        // unchanged; only parse errors are rewrapped.
        String jsonResult = jsCredential.changePin(pin, newPin);
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status != 0) {
                    if (jsonObj.has("params")) {
                        JSONObject obj = jsonObj.getJSONObject("params");
                        if (obj.has("retries")) {
                            int iRetries = obj.getInt("retries");
                            ThreadLogger.logErrorArgs("Entrust SC SDK", "Error changing the smart credential PIN. {} retries remaining.", iRetries);
                            throw new PinInvalidException(iRetries);
                        } else {
                            ThreadLogger.logError("Entrust SC SDK", "Error changing the smart credential PIN. Remaining attempts not specified.  Ensure a valid existing PIN and new PIN were provided.");
                            throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                        }
                    } else {
                        ThreadLogger.logError("Entrust SC SDK", "Error changing the smart credential PIN.");
                        throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
                    }
                }
            } else {
                ThreadLogger.logError("Entrust SC SDK", "Unknown error while changing the smart credential PIN.");
                throw new IdentityGuardSCException("An internal error occurred while processing the changePin command.");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e,"Entrust SC SDK", "Error parsing change PIN result");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * Checks if zaldedor Face Recognition Service is licensed for the current smart credential.
     * @return require zaldedor is licensed or not.
     */
    public boolean checkLicenseKeys (){
        // Unlike the other server calls, this never throws. An unregistered credential, a non-200
        // reply other than a successful version retry, or any exception all give false.
        ThreadLogger.logInfo("Entrust SC SDK","Check Face Recognition license keys..");
        boolean zaldedorLicensed = false;
        // If the smart credential has been registered, then poll for licensing state of identity
        if (m_smartCredential.isRegistered()) {
            Hashtable<String, String> commParams = new Hashtable<String, String>();
            commParams.put("cmd", "getlicensekeys");
            // The credential is identified by its serial number under "id" with type
            // "smartcredential", not the "certificate" type used by the other requests.
            commParams.put("id", m_smartCredential.getSerialNumber());
            commParams.put("type", "smartcredential");
            commParams.put("forwhom", "ZaldeDor");
            commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                    "5" : m_smartCredential.getFallbackApiVersion());

            CommRequest request = new CommRequest();
            request.setParameters(commParams);
            request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
            request.setTimeout(1000 * 1000);
            ThreadLogger.logInfoArgs("Entrust SC SDK", "Request: {}", request.toString());

            try {
                //post request and get result
                CommResult commResult = SmartCredentialSDK.getCommCallback().post(request);
                JSONObject jsonResult = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                if (commResult.getResponseCode() != 200) {
                    ThreadLogger.logErrorArgs("Entrust SC SDK","JSON Result Status Failed: {}", jsonResult.toString(2));
                    if ((jsonResult.has("status")) && jsonResult.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                        String apiVersions = jsonResult.getString("apiversions");
                        //get last compatible version
                        String lastApiVersion = lastApiVersion(apiVersions);
                        m_smartCredential.setFallbackApiVersion(lastApiVersion);
                        commParams.remove("apiversion");
                        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                        //retry with new Api version
                        commResult = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                        jsonResult = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                        // After the retry, only an explicit OK is parsed. Any other reply leaves
                        // the result false without throwing.
                        if (jsonResult.has("status") && jsonResult.getString("status").equalsIgnoreCase("OK")) {
                            // save information of zaldedor license
                            zaldedorLicensed = parseLicenseResponse(jsonResult);
                        }
                    }
                } else {
                    // save information of zaldedor license
                    ThreadLogger.logErrorArgs("Entrust SC SDK", "JSON Result Status OK: {}", jsonResult.toString(2));
                    zaldedorLicensed = parseLicenseResponse(jsonResult);
                }
            } catch (Exception e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "checkLicenseKeys failed due to");
            }
        }

        return zaldedorLicensed;
    }

    /**
     * Completes the processing of a security challenge.  This must be called after the user has processed the
     * details of the challenge and provided a response (which updates the
     * {@link com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge#getChallengeResponse()} property
     * @param challenge The security challenge to complete
     * @throws IdentityGuardSCException
     */
    public void completeChallenge(SecurityChallenge challenge) throws IdentityGuardSCException {
        // Device, hardware and instance ids come from the challenge's credential. The URL, API
        // version, certificate and cached PIN come from the loaded credential.
        Hashtable<String, String> commParams = new Hashtable<String, String>();

        commParams.put("cmd", "authenticate");
        commParams.put("deviceid", challenge.getSmartCredential().getDeviceId());
        if (challenge.getSmartCredential().getHardwareId() != null){
            commParams.put("hardwareid", challenge.getSmartCredential().getHardwareId());
        }
        commParams.put("instanceid", challenge.getSmartCredential().getSerialNumber());
        commParams.put("type", "certificate");
        commParams.put("txnid", challenge.getChallengeId());
        // The user's decision is sent as its toString. It must already be set on the challenge, or
        // this line throws NullPointerException.
        commParams.put("status", challenge.getChallengeResponse().toString());

        // The digest is signed before the PIN check below. A null result, meaning no digest or no
        // CONFIRM, keeps digestsignature out of the request, since Hashtable rejects null.
        String digestSignature = signChallengeDigest(challenge, challenge.getChallengeResponse());
        challenge.setDigestSignature(digestSignature);

        if (digestSignature != null) {
            commParams.put("digestsignature", digestSignature);
        }

        // Any failure of the cached PIN check becomes UnauthorizedException: no credential loaded,
        // no PIN cached, or a wrong PIN. A wrong cached PIN is also removed from the cache by
        // verifyCachedPIN.
        try {
            verifyCachedPIN();
        }catch (Exception ex) {
            ThreadLogger.logErrorWithThrowable(ex,"Entrust SC SDK","Error verifying PIN for Smart Credential");
            throwForStatus("UNAUTHORIZED");
        }

        // The response XML built from the challenge is signed with the challenge's hash algorithm
        // and digest key. The certificate stored under that same key is sent with the signature.
        String jsonResult = jsCredential.signData(challenge.buildResponseXml(), challenge.getHashAlgorithm().toString(), challenge.getDigestKey());

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status") && jsonObj.getInt("status") == 0) {
                JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                String hexString = ByteArrayEncoder.encode(bytes, false, 0);

                byte[] certBytes = m_smartCredential.getCertificate(challenge.getDigestKey());
                String certString = ByteArrayEncoder.encode(certBytes, false, 0);
                commParams.put("authtoken", hexString);
                commParams.put("certificate", certString);
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token and certificate data");
            throwForStatus(null);
        }
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        //post request and get result
        CommResult result = SmartCredentialSDK.getCommCallback().post(request);
        // A 200 reply ends the method without reading the body. Otherwise one version retry is
        // tried and an OK retried reply returns. Every other outcome reaches checkResponseStatus,
        // which always throws.
        if (result.getResponseCode() != 200) {
            try {
                JSONObject jsonResponse = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if ((jsonResponse.has("status")) && jsonResponse.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResponse.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    jsonResponse = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("OK")) {
                        return;
                    }
                }
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing security challenge");
                throwForStatus(null);
            }
            checkResponseStatus(result);
        }
    }

    /**
     * Fetches the details of the specified security challenge.
     * @param challenge The security challenge to fetch
     * @param context The application context
     * @return
     * @throws IdentityGuardSCException
     */
    public SecurityChallenge fetchChallenge(SecurityChallenge challenge, Context context) throws IdentityGuardSCException {
        // The card signs the challenge id to prove possession. The fetch request then carries that
        // signature and the default certificate, and the reply fills in the transaction details.
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "fetch");
        commParams.put("deviceid", challenge.getSmartCredential().getDeviceId());
        if (challenge.getSmartCredential().getHardwareId() != null){
            commParams.put("hardwareid", challenge.getSmartCredential().getHardwareId());
        }
        commParams.put("instanceid", challenge.getSmartCredential().getSerialNumber());
        commParams.put("type", "certificate");
        commParams.put("txnid", challenge.getChallengeId());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        // Signs the challenge id (the txnid) rather than challenge text. getHashAlgorithm must
        // already be set, as it is for polled and notification challenges.
        String jsonResult = jsCredential.authenticate(challenge.getChallengeId(), challenge.getHashAlgorithm().toString());

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            // A card reply without "status" sends the fetch without authtoken and certificate. A
            // non-zero status throws the generic exception.
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status == 0) {
                    JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                    byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                    String hexString = ByteArrayEncoder.encode(bytes, false, 0);
                    byte[] certBytes = m_smartCredential.getCertificate();
                    String certString = ByteArrayEncoder.encode(certBytes, false, 0);
                    commParams.put("authtoken", hexString);
                    commParams.put("certificate", certString);
                } else {
                    ThreadLogger.logError("Entrust SC SDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(challenge.getSmartCredential().getProviderUrl()));
        request.setTimeout(1000 * 1000);

        try {
            //post request and get result
            CommResult result = SmartCredentialSDK.getCommCallback().post(request);
            JSONObject json = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
            // A non-200 reply other than UNSUPPORTED_VERSION throws its typed exception. A
            // successful retry is parsed like a direct 200 reply.
            if (result.getResponseCode() != 200) {
                if ((json.has("status")) && json.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = json.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    json = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                    if (json.has("status")) {
                        if (json.getString("status").equalsIgnoreCase("OK")) {
                            populateChallenge(json, challenge);
                        } else {
                            checkResponseStatus(result);
                        }
                    }
                } else {
                    checkResponseStatus(result);
                }
            } else {
                // parse response
                populateChallenge(json, challenge);
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing security challenge");
            throwForStatus(null);
        }
        // Saved because populateChallenge may have changed the loaded credential's id or PIN
        // policy. The challenge is then bound to the loaded credential, given its mode from the
        // fetched details, and marked FETCHED for completeChallenge.
        m_smartCredential.save(context);
        challenge.setSmartCredential(m_smartCredential);
        challenge.setMode(resolveChallengeMode(challenge));
        challenge.setSecurityChallengeState(SecurityChallengeState.FETCHED);

        return challenge;
    }

    /**
     * Retrieves the total number of authorized browsers
     * @param context The application context
     * @return the number of authorized browsers
     */
    public int getAuthorizedBrowserCount(Context context) {
        // Delegates to the virtual card reached through the context; no server call is made.
        return m_smartCredential.getVirtualCard(context).getAuthorizedBrowserCount();
    }

    /**
     * Retrieves the list of authorized browsers
     * @param context The application context
     * @return the authorized browsers
     */
    public List<AuthorizeBrowserParams> getAuthorizedBrowserList (Context context) {
        // Same virtual card as the count above; the list is returned as the card provides it.
        return m_smartCredential.getVirtualCard(context).getAuthorizedBrowsers();
    }


    /**
     * get unblock challenge from user input
     *
     * @param smartCredential
     * @param challenge
     * @param regCode
     * @return "getpinunblockresponsecode" command response code
     * @throws IdentityGuardSCException
     */
    public String getResetChallengeResponse(SmartCredential smartCredential, String challenge, String regCode) throws IdentityGuardSCException {
        // Works on the passed credential, not the loaded one. An unregistered credential returns
        // "" without a request. The request uses a fixed apiversion "7" with no version retry, and
        // identifies the credential by its smart credential id.
        if (smartCredential.isRegistered()) {
            Hashtable commParams = new Hashtable();
            commParams.put("cmd", GET_UNBLOCKED_CHALLENGE_RESPONSE); // Command: getpinunblockresponsecode
            commParams.put("challenge", challenge);
            commParams.put("regpwd", regCode);
            commParams.put("scid", smartCredential.getSmartCredentialId());
            commParams.put("apiversion", "7");

            CommRequest request = new CommRequest();
            request.setParameters(commParams);
            request.setUrl(toTxnPollUrl(smartCredential.getProviderUrl()));
            request.setTimeout(1000 * 1000);

            CommResult result = null;
            try {
                result = SmartCredentialSDK.getCommCallback().post(request);
                // Only a 200 reply with status exactly "OK" returns the unblock code. Every other
                // reply falls through to checkResponseStatus, which always throws, so the final
                // return is reached only for unregistered credentials.
                if (result.getResponseCode() == 200) {
                    JSONObject resultJSON = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (resultJSON.has("status") && (resultJSON.getString("status").equals("OK"))) {
                       return resultJSON.getString("unblockcode");
                    }
                }
                checkResponseStatus(result);
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during getting pin reset challenge response");
                throwForStatus(null);
            }
        }
        return "";
    }

    /**
     * Retrieves the challenge that must be provided to get the response to reset the PIN for the current smart credential
     * @return The challenge associated with the current card
     * @throws IdentityGuardSCException If an error occurs obtaining the challenge
     */
    public String getResetPinChallenge() throws IdentityGuardSCException{
        // A card reply without "status" returns null, a non-zero status throws, and status 0
        // returns params.data as the challenge string. The IdentityGuardSCException thrown inside
        // the try is not a JSONException, so it passes the catch unchanged.
        String jsonResult = jsCredential.unblockPinChallenge();

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            String challenge = null;
            if (jsonObj.has("status")) {
                int iStatus = jsonObj.getInt("status");
                if (iStatus != 0) {
                    ThreadLogger.logError("Entrust SC SDK", "Attempt to get PIN unblock challenge failed.");
                    throw new IdentityGuardSCException("An internal error ocurred while obtaining an unblock challenge.");
                }

                JSONObject obj = jsonObj.getJSONObject("params");
                challenge = obj.getString("data");
            }

            return challenge;

        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing result for reset PIN challenge request");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * @return the smart credential currently loaded
     */
    public SmartCredential getSmartCredential() {
        // Null until loadSmartCredential has been called with a non-null credential.
        return m_smartCredential;
    }

    /**
     * Handles an anonymous challenge by signing its challenge with the current smart credential and sending the
     * result to the server.
     * @param challenge The challenge to handle
     * @throws IdentityGuardSCException
     */
    public void handleAnonymousChallenge(SecurityChallenge challenge) throws IdentityGuardSCException {
        // The anonymous request carries only the transaction id, the version and the card's proof,
        // with no device or instance ids.
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "anonchallenge");
        commParams.put("txnid", challenge.getChallengeId());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        // Signs the challenge text rather than the challenge id that fetchChallenge signs. The
        // default certificate goes along with the signature.
        String jsonResult = jsCredential.authenticate(challenge.getChallenge(), challenge.getHashAlgorithm().toString());
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status == 0) {
                    JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                    byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                    String hexString = ByteArrayEncoder.encode(bytes, false, 0);

                    byte[] certBytes = m_smartCredential.getCertificate();
                    String certString = ByteArrayEncoder.encode(certBytes, false, 0);

                    commParams.put("authtoken", hexString);
                    commParams.put("certificate", certString);
                } else {
                    ThreadLogger.logError("Entrust SC SDK", "Error authenticating.");
                    throwForStatus(null);
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token");
            throwForStatus(null);
        }

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(challenge.getSmartCredential().getProviderUrl()));
        request.setTimeout(1000 * 1000);

        try {
            //post request and get result
            ThreadLogger.logInfoArgs("Entrust SC SDK", "Post Request URL is {}", request.toString());
            CommResult result = SmartCredentialSDK.getCommCallback().post(request);
            // A 200 reply returns without reading the body. After a version retry, only a reply
            // whose status is present and not OK throws; a retried reply without status is
            // accepted.
            if (result.getResponseCode() != 200) {
                JSONObject jsonResponse = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                if ((jsonResponse.has("status")) && jsonResponse.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    ThreadLogger.logInfo("Entrust SC SDK", "Unsupported Version. Retrying..");
                    String apiVersions = jsonResponse.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    JSONObject jsonResult2 = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();
                    if ((jsonResult2.has("status")) && !jsonResult2.getString("status").equalsIgnoreCase("OK")) {
                        checkResponseStatus(result);
                    }
                } else {
                    checkResponseStatus(result);
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing security challenge");
            throwForStatus(null);
        }
    }

    /**
     * Sets the passed in smart credential to be the current smart credential.  All subsequent operations will be
     * performed against the current smart credential (and most methods will throw
     * {@link java.lang.NullPointerException} if invoked as no current smart credential is configured.
     * @param smartCredential The smart credential to make current
     * @param context The application context
     */
    public void loadSmartCredential(SmartCredential smartCredential, Context context) {
        // A null credential is ignored and the previous one stays loaded. The card bridge is
        // obtained before the field is assigned, so if getInstance throws, both the previous
        // credential and its bridge remain.
        if (smartCredential == null) {
            return;
        }
        jsCredential =  JavaScriptCredential.getInstance(context, smartCredential.getVirtualCard(context));
        m_smartCredential = smartCredential;
    }

    /**
     * Registers the smart credential specified through {@link #loadSmartCredential(SmartCredential smartCredential, Context context)}
     * using the specified {@link com.solrator.identityGuard.mobilesc.sdk.RegisterParms} containing the requesite parameters for
     * registering the smart credential.
     * @param params The parameters required for the registration
     * @param context The application context
     * @return An object with information about the registration result which includes the pin prompt policy, pin session
     * timeout, and whether unsecured devices are allowed for the identity
     * @throws IdentityGuardSCException
     */
    public RegisterResult registerSmartCredential(RegisterParms params, Context context) throws IdentityGuardSCException {
        // Delegates with policy enforcement off.
        return registerSmartCredential(params, context, false);
    }

    /**
     * Registers the smart credential specified through {@link #loadSmartCredential(SmartCredential smartCredential, Context context)}
     * using the specified {@link com.solrator.identityGuard.mobilesc.sdk.RegisterParms} containing the requesite parameters for
     * registering the smart credential.
     * @param params The parameters required for the registration
     * @param context The application context
     * @param enforcePolicies Whether or not to enforce policies
     * @return An object with information about the registration result which includes the pin prompt policy, pin session
     * timeout, and whether unsecured devices are allowed for the identity
     * @throws IdentityGuardSCException
     */
    public RegisterResult registerSmartCredential(RegisterParms params, Context context, boolean enforcePolicies) throws IdentityGuardSCException {
        // Registration proves possession first. requestRegisterChallenge fetches a challenge and
        // the card signs it. The enroll request then carries the signature and default certificate
        // with encode "0", so no encoding exchange follows.
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "enroll");
        commParams.put("appid", params.getAppId());
        commParams.put("deviceid", params.getDeviceId());
        if (params.getHardwareId() != null){
            commParams.put("hardwareid", params.getHardwareId());
        }
        commParams.put("notifyenabled", params.isNotificationsEnabled() ? "1" : "0");
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("smartcredentialname", m_smartCredential.getName());
        commParams.put("type", "certificate");
        commParams.put("encode", "0");
        commParams.put("platform", "ANDROID");
        commParams.put("version", SmartCredentialSDK.getApplicationVersion());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        // Get challenge and sign response
        HashChallenge hashChallenge = requestRegisterChallenge(params);
        // A null challenge, as after a version retry that replied without status, becomes an
        // exception here before the card is used.
        if (hashChallenge == null) {
            ThreadLogger.logError("Entrust SC SDK", "No registration challenge was returned by the server.");
            throw new IdentityGuardSCException("Failed to obtain a registration challenge from the server.");
        }
        String jsonResult = jsCredential.authenticate(hashChallenge.challenge, hashChallenge.hashAlg.toString());
        if (jsonResult == null) {
            // Error condition.  No result
            ThreadLogger.logError("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(jsonResult);
                // A card reply without "status" sends the enroll without authtoken and
                // certificate. A non-zero status throws the generic exception.
                if (jsonObj.has("status")) {
                    int status = jsonObj.getInt("status");
                    if (status == 0) {
                        JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                        byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                        String hexString = ByteArrayEncoder.encode(bytes, false, 0);
                        byte[] certBytes = m_smartCredential.getCertificate();
                        String certString = ByteArrayEncoder.encode(certBytes, false, 0);
                        commParams.put("authtoken", hexString);
                        commParams.put("certificate", certString);
                    } else {
                        ThreadLogger.logError("Entrust SC SDK", "Error authenticating.");
                        throwForStatus(null);
                    }
                }
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token");
                throwForStatus(null);
            }
        }

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        RegisterResult result = null;

        try {
            //post request and get result
            CommResult postResult = SmartCredentialSDK.getCommCallback().post(request);
            JSONObject jsonResponse = (JSONObject) new JSONTokener(new String(postResult.getData(), StandardCharsets.UTF_8)).nextValue();

            if (postResult.getResponseCode() == 200) {
                // Policy enforcement happens inside parseRegisterResponse, after the server has
                // accepted the enroll.
                result= parseRegisterResponse(jsonResponse, enforcePolicies);
            } else {
                if ((jsonResponse.has("status")) && jsonResponse.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResponse.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    CommResult commResult = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    JSONObject jsonRes = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonRes.has("status")) {
                        if (jsonRes.getString("status").equalsIgnoreCase("OK")) {
                            result = parseRegisterResponse(jsonRes, enforcePolicies);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(postResult);
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during identity registration");
            throwForStatus(null);
        }
        // A retried reply without "status" leaves result null. Null is returned and the credential
        // is left unsaved.
        if (result == null) {
            return null;
        }

        // Registration complete, update policies
        m_smartCredential.setPinPromptPolicy(result.getPinPromptPolicy());
        m_smartCredential.setPinPromptTimeout(result.getPinSessionTimeout());
        m_smartCredential.setSmartCredentialId(result.getSmartCredentialId());
        m_smartCredential.setAllowUnsecured(result.getAllowUnsecuredDevice());
        m_smartCredential.setNotificationsEnabled(params.isNotificationsEnabled());
        m_smartCredential.setRegistered(true);
        m_smartCredential.setDeviceId(params.getDeviceId());
        if (params.getHardwareId() != null){
            m_smartCredential.setHardwareId(params.getHardwareId());
        }
        m_smartCredential.save(context);
        return result;
    }


    /**
     * remove request from the array.
     * @param index The index of the request to remove
     */
    public void removeAuthorizedBrowser(int index) {
        // The index goes straight to the card bridge without checking here.
        jsCredential.removeAuthorizedBrowser(index);
    }


    /**
     * Removes the cached PIN entry of the current smart credential.
     * @throws Exception If no smart credential has been loaded via a call to
     * {@link #loadSmartCredential(SmartCredential smartCredential, Context context)} or the PIN cache could not be updated
     */
    public void removeCachedPIN()throws Exception {

        if (m_smartCredential == null)
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");

        ThreadLogger.logInfo("Entrust SC SDK","Removing cached PIN if exist...");

        Set<IdentityPinMap> pinEntrySet = this.getCachedPinMap();

        // Removes every entry whose serial matches ignoring case, and saves the set even when
        // nothing was removed.
        pinEntrySet.removeIf(p -> p.getIdentitySerial().equalsIgnoreCase(m_smartCredential.getSerialNumber()));

        this.saveCachedPinMap(pinEntrySet);
    }

    /**
     * Resets the smart credential to a pristine state (although the identity will remain registered with the server).
     * This uses the "toolkit" reset mode.
     */
    public void resetCard() {
        // Defaults to the toolkit mode, the same reset that activation and update run after
        // encoding.
        resetCard("toolkit");
    }

    /**
     * Resets the smart credential to a pristine state (although the identity will remain registered with the server).
     * @param mode The reset mode.  "toolkit" resets through the toolkit; any other value uses the other reset.
     */
    public void resetCard(String mode) {
        // The mode is compared ignoring case. Any value other than "toolkit" takes the other
        // reset, and a null mode throws NullPointerException.
        if (mode.equalsIgnoreCase("toolkit")) {
            jsCredential.resetCardIfPresent();
        } else {
            jsCredential.resetCard();
        }
    }

    /**
     * Resets the PIN on the current smart credential.  The passed in PIN is the current PIN and the new PIN used to
     * replace the existing smart credential PIN.
     * @param pin The current PIN
     * @param newPin The new PIN to be set on the smart credential
     * @throws IdentityGuardSCException If an error occurs during the PIN reset
     */
    public void resetPin(String pin, String newPin) throws IdentityGuardSCException {
        // Status 0 from the card is success. Any other status, or a reply without status, throws
        // the same generic exception with no retry count, unlike changePin.
        String jsonResult = jsCredential.unblockPinResponse(pin, newPin);
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status != 0) {
                    throw new IdentityGuardSCException("An error ocurred while resetting the pin.");
                }
            } else {
                // error
                throw new IdentityGuardSCException("An error ocurred while resetting the pin.");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK","Error parsing result for PIN reset request");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
    }

    /**
     * Response to the smart card auth brower application.  JS will inform client auth the card user's decision.
     * @param params The object to store approval/rejection info.
     */
    public  void respondToAuthBrowserCall(AuthorizeBrowserParams params) {
        // Passes the user's approval or rejection to the card bridge; nothing is returned or
        // checked here.
        jsCredential.respondToAuthorizeBrowser(params);
    }

    /**
     * Exchanges an APDU (command or response) with the current smart credential
     * @param data The APDU command
     * @return The APDU response from the smart credential or null if there was an error
     */
    public byte[] sendAPDU(byte[] data) {
        // Defaults to the toolkit channel.
        return sendAPDU(data, "toolkit");
    }

    /**
     * Exchanges an APDU (command or response) with the current smart credential
     * @param data The APDU command
     * @param mode The resetMode associated with the smart credential
     * @return The APDU response from the smart credential or null if there was an error
     */
    public byte[] sendAPDU(byte[] data, String mode) {
        byte[] retData;
        // Uses the same rule as resetCard: "toolkit" in any case selects transceiveToolkit,
        // anything else selects transceive, and a null mode throws NullPointerException.
        if (mode.equalsIgnoreCase("toolkit")) {
            retData = jsCredential.transceiveToolkit(data);
        } else {
            retData = jsCredential.transceive(data);
        }
        return retData;
    }

    /**
     * Signs the passed in data using the default key stored on the smart credential
     * @param data the data to sign
     * @param alg The hash algorithm to use
     * @return the signature as a byte array or null if data to sign is empty
     * @throws IdentityGuardSCException If there was an error signing the data
     */

    public byte[] signData(byte[] data, HashAlg alg) throws IdentityGuardSCException{
        byte[] signature = null;

        // Null or empty data returns null before the card is touched. Status 0 returns params.data
        // as bytes, 3 reports a missing key container, and any other value reports a generic
        // failure. A reply without status returns null. The exceptions thrown inside the try are
        // not JSONException and pass the catch unchanged.
        if (data == null || data.length == 0) {
            return null;
        }

        String jsonResult = jsCredential.signData(data, alg.toString());

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status == 0) {
                    JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                    signature = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                } else if (status == 3) {
                    throw new IdentityGuardSCException("The requested key container couldn't be found.");
                } else {
                    throw new IdentityGuardSCException("Failed to sign data.");
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error attempting to sign data");
            throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " + e.toString());
        }
        return signature;
    }


    /**
     * Signs the passed in data using one of the available keys on the smart credential
     * @param data the data to sign
     * @param alg The hash algorithm to use
     * @param keyType The key on the smart credential to use for signing data
     * @return the signature as a byte array, or null if data to sign is empty or the smart credential has no
     * certificate for the key
     * @throws IdentityGuardSCException If there was an error signing the data
     */

    public byte[] signData(byte[] data, HashAlg alg, PIVKeyAndCertType keyType) throws IdentityGuardSCException{
        byte[] signature = null;

        // The certificate check comes before the data check, so a missing certificate returns null
        // even for non-empty data; the card is used only when both checks pass. Status handling
        // matches the two-argument signData.
        if (!hasCertificate(keyType))
            return null;

        if (data == null || data.length == 0) {
            return null;
        }

        String jsonResult = jsCredential.signData(data, alg.toString(), keyType);

        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status == 0) {
                    JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                    signature = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                } else if (status == 3) {
                    throw new IdentityGuardSCException("The requested key container couldn't be found.");
                } else {
                    throw new IdentityGuardSCException("Failed to sign data.");
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK","Error attempting to sign data");
            throw new IdentityGuardSCException("An error occurred while trying to sign the requested data.  Error: " + e.toString());
        }
        return signature;
    }

    /**
     * Re-enrolls under a new device id. The enroll request uses encode "0" and skippin "1" and
     * sends no hardware id. The smart credential id comes from the parameters, or else from the
     * loaded credential. After success, only the registered flag and device id change before
     * saving; the returned UpdateResult holds the parsed policies, which are not copied to the
     * credential.
     */
    public UpdateResult updateDeviceId(UpdateParms params, Context context, boolean enforcePolicies) throws IdentityGuardSCException {

        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "enroll");
        commParams.put("appid", params.getAppId());
        commParams.put("deviceid", params.getDeviceId());
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("smartcredentialname", m_smartCredential.getName());
        commParams.put("type", "certificate");
        commParams.put("encode", "0");
        commParams.put("aggregatedapdu", "1");
        commParams.put("platform", "ANDROID");
        commParams.put("certlist", "1");
        commParams.put("version", SmartCredentialSDK.getApplicationVersion());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        if (params.getSmartCredentialId() != null) {
            commParams.put("smartcredentialid", params.getSmartCredentialId());
        }
        else {
            if (m_smartCredential.getSmartCredentialId() != null) {
                commParams.put("smartcredentialid", m_smartCredential.getSmartCredentialId());
            }
        }

        // Always skip pin update for updating device id
        commParams.put("skippin", "1");

        // Get challenge and sign response
        HashChallenge hashChallenge = requestUpdateChallenge(params);
        // A null challenge, as after a version retry without status, is turned into an exception
        // here.
        if (hashChallenge == null) {
            ThreadLogger.logError("Entrust SC SDK", "No update challenge was returned by the server.");
            throw new IdentityGuardSCException("Failed to obtain an update challenge from the server.");
        }
        // Paired with the finally block below, so setAuthenticatedPin(true, ...) holds only for
        // this authenticate call and is cleared even when authenticate throws.
        jsCredential.setAuthenticatedPin(true, "toolkit");
        String jsonResult;
        try {
            jsonResult = jsCredential.authenticate(hashChallenge.challenge, hashChallenge.hashAlg.toString());
        } finally {
            jsCredential.setAuthenticatedPin(false, "toolkit");
        }

        // A null card reply throws. A reply without "status" sends the enroll without authtoken
        // and certificate, and a non-zero status throws.
        if (jsonResult == null) {
            // Error condition.  No result
            ThreadLogger.logError("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(jsonResult);
                if (jsonObj.has("status")) {
                    int status = jsonObj.getInt("status");
                    if (status == 0) {
                        JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                        byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                        String hexString = ByteArrayEncoder.encode(bytes, false, 0);
                        byte[] certBytes = m_smartCredential.getCertificate();
                        String certString = ByteArrayEncoder.encode(certBytes, false, 0);
                        commParams.put("authtoken", hexString);
                        commParams.put("certificate", certString);
                    } else {
                        ThreadLogger.logError("Entrust SC SDK", "Error authenticating.");
                        throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                    }
                }
            } catch (JSONException e) {
                ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token");
                throwForStatus(null);
            }
        }

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        UpdateResult updateResult = null;

        try {
            //post request and get result
            CommResult result = SmartCredentialSDK.getCommCallback().post(request);
            JSONObject jsonResult2 = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

            if (result.getResponseCode() != 200) {
                if ((jsonResult2.has("status")) && jsonResult2.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResult2.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    CommResult commResult = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    JSONObject jsonRes = (JSONObject) new JSONTokener(new String(commResult.getData(), StandardCharsets.UTF_8)).nextValue();
                    if (jsonRes.has("status")) {
                        if (jsonRes.getString("status").equalsIgnoreCase("OK")) {
                            // Policy enforcement inside parseUpdateResponse may save the
                            // credential and throw before the device id below is applied.
                            updateResult = parseUpdateResponse(context, jsonRes, params, commResult, enforcePolicies);
                        } else {
                            checkResponseStatus(commResult);
                        }
                    }
                } else {
                    checkResponseStatus(result);
                }
            } else {
                 updateResult = parseUpdateResponse(context, jsonResult2, params, result, enforcePolicies);
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }
        // Null is returned without saving when a retried reply had no status.
        if (updateResult == null) {
            return null;
        }
        m_smartCredential.setRegistered(true);
        m_smartCredential.setDeviceId(params.getDeviceId());

        m_smartCredential.save(context);
        return updateResult;
    }


    public UpdateResult updateSmartCredential(UpdateParms params, Context context) throws IdentityGuardSCException {
        // Clears any pending cancel, then delegates with policy enforcement off.
        isEncodingCancelled = false;
        return updateSmartCredential(params, context, false);
    }

    public UpdateResult updateSmartCredential(UpdateParms params, Context context, boolean enforcePolicies) throws IdentityGuardSCException {
        isEncodingCancelled = false;
        Hashtable<String, String> commParams = new Hashtable<String, String>();
        commParams.put("cmd", "enroll");
        commParams.put("appid", params.getAppId());
        commParams.put("deviceid", params.getDeviceId());
        if (params.getHardwareId() != null) {
            commParams.put("hardwareid", params.getHardwareId());
        }
        commParams.put("notifyenabled", params.isNotificationsEnabled() ? "1" : "0");
        commParams.put("instanceid", m_smartCredential.getSerialNumber());
        commParams.put("smartcredentialname", m_smartCredential.getName());
        commParams.put("type", "certificate");
        // encode follows the parameters. An encoding exchange runs in parseUpdateResponse only
        // when the reply carries an "apdu".
        commParams.put("encode", params.isEncode()? "1" : "0");
        commParams.put("aggregatedapdu", "1");
        commParams.put("platform", "ANDROID");
        commParams.put("certlist", "1");
        commParams.put("version", SmartCredentialSDK.getApplicationVersion());
        commParams.put("apiversion", m_smartCredential.getFallbackApiVersion() == null || m_smartCredential.getFallbackApiVersion().equals("") ?
                "5" : m_smartCredential.getFallbackApiVersion());

        // The parameters' smart credential id wins. Otherwise the loaded credential's stored id is
        // sent, and no id is sent when both are null.
        if (params.getSmartCredentialId() != null) {
            commParams.put("smartcredentialid", params.getSmartCredentialId());
        }
        else {
            if (m_smartCredential.getSmartCredentialId() != null) {
                commParams.put("smartcredentialid", m_smartCredential.getSmartCredentialId());
            }
        }
        // A registration password forces skippin "0" regardless of skipPinUpdate. Without a
        // password, skipPinUpdate chooses "1", and otherwise "0" is sent. For example, a password
        // with skipPinUpdate true still sends "0".
        if (params.getRegistrationPassword() != null) {
            commParams.put("regcode", params.getRegistrationPassword());
            commParams.put("skippin", "0");
        }
        else if (params.skipPinUpdate()) {
            commParams.put("skippin", "1");
        }
        else {
            commParams.put("skippin", "0");
        }

        // With both an id and a registration password, the challenge step is skipped and no
        // authtoken or certificate is sent. Any other combination signs a fresh update challenge
        // with the card.
        if ((params.getSmartCredentialId() != null) && (params.getRegistrationPassword() != null)) {
            // When using registration code, no need to sign digest hash
        } else {
            //Get challenge and sign response
            HashChallenge hashChallenge = requestUpdateChallenge(params);
            String jsonResult = jsCredential.authenticate(hashChallenge.challenge, hashChallenge.hashAlg.toString());

            if (jsonResult == null) {
                //Error condition.  No result
                ThreadLogger.logError("Entrust SC SDK", "Failed to sign auth token.  No response from smart card.");
                throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(jsonResult);
                    if (jsonObj.has("status")) {
                        int status = jsonObj.getInt("status");
                        if (status == 0) {
                            JSONObject jsonObjParams = jsonObj.getJSONObject("params");
                            byte[] bytes = SCUtils.jsonIntArrayToByteArray(jsonObjParams.getString("data"));
                            String hexString = ByteArrayEncoder.encode(bytes, false, 0);

                            byte[] certBytes = m_smartCredential.getCertificate();
                            String certString = ByteArrayEncoder.encode(certBytes, false, 0);
                            commParams.put("authtoken", hexString);
                            commParams.put("certificate", certString);

                        } else {
                            ThreadLogger.logError("Entrust SC SDK", "Error authenticating.");
                            throw new IdentityGuardSCException("Failed to authenticate using smart credential.");
                        }
                    }
                } catch (JSONException e) {
                    ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing auth token");
                    throwForStatus(null);
                }
            }
        }

        CommRequest request = new CommRequest();
        request.setParameters(commParams);
        request.setUrl(toTxnPollUrl(m_smartCredential.getProviderUrl()));
        request.setTimeout(1000 * 1000);

        UpdateResult updateResult = null;

        try {
            //post request and get result
            CommResult result = SmartCredentialSDK.getCommCallback().post(request);
            JSONObject jsonResult2 = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

            // Same single version retry as the other enroll paths. Non-200 replies with other
            // statuses throw their typed exception.
            if (result.getResponseCode() != 200) {
                if ((jsonResult2.has("status")) && jsonResult2.getString("status").equalsIgnoreCase("UNSUPPORTED_VERSION")) {
                    String apiVersions = jsonResult2.getString("apiversions");
                    //get last compatible version
                    String lastApiVersion = lastApiVersion(apiVersions);
                    m_smartCredential.setFallbackApiVersion(lastApiVersion);
                    commParams.remove("apiversion");
                    commParams.put("apiversion", m_smartCredential.getFallbackApiVersion());
                    result = postCommRequest(commParams, toTxnPollUrl(m_smartCredential.getProviderUrl()));
                    jsonResult2 = (JSONObject) new JSONTokener(new String(result.getData(), StandardCharsets.UTF_8)).nextValue();

                    if (jsonResult2.has("status")) {
                        if (jsonResult2.getString("status").equalsIgnoreCase("OK"))  {
                            updateResult = parseUpdateResponse(context, jsonResult2, params, result, enforcePolicies);
                        } else {
                            checkResponseStatus(result);
                        }
                    }
                } else {
                    checkResponseStatus(result);
                }
            } else {
                updateResult = parseUpdateResponse(context, jsonResult2, params, result, enforcePolicies);
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error during identity activation");
            throwForStatus(null);
        }

        // Null is returned without touching the credential when a retried reply had no status.
        if (updateResult == null) {
            return null;
        }

        // Updating, update policies
        m_smartCredential.setPinPromptPolicy(updateResult.getPinPromptPolicy());
        m_smartCredential.setPinPromptTimeout(updateResult.getPinSessionTimeout());
        m_smartCredential.setAllowUnsecured(updateResult.getAllowUnsecuredDevice());
        m_smartCredential.setNotificationsEnabled(params.isNotificationsEnabled());
        m_smartCredential.setFingerprintAuthenticationAllowed(updateResult.getAllowFingerPrint());
        m_smartCredential.setRegistered(true);
        m_smartCredential.setDeviceId(params.getDeviceId());
        if (params.getHardwareId() != null){
            m_smartCredential.setHardwareId(params.getHardwareId());
        }
        // The stored id is replaced only in the id-plus-password case; otherwise the credential
        // keeps its current id.
        if ((params.getRegistrationPassword()!=null) && (params.getSmartCredentialId() != null )) {
            // If smartCredential Id has changed, update it too
            m_smartCredential.setSmartCredentialId(params.getSmartCredentialId ());
        }
        m_smartCredential.save(context);
        return updateResult;
    }

    /**
     * Verifies the smart credential's PIN in the cache and clears the PIN cache entry if the verification fails
     * @return true if a PIN exists in the cache and it validated successfully
     * @throws Exception If no smart credential has been loaded via a call to
     * {@link #loadSmartCredential(SmartCredential smartCredential, Context context)}
     * @throws IdentityGuardSCException If no PIN is cached for the smart credential, or if the {@link #verifyPin(String pin)}
     * call failed, e.g. with {@link com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException}.  <b>NOTE</b> If the PIN
     * is present in the cache and the {@link #verifyPin(String pin)} is not successful, the PIN cache for the identity will be removed.
     */
    public boolean verifyCachedPIN() throws Exception {

        if (m_smartCredential == null)
            throw new Exception("Smart Credential has not been loaded. You must call loadSmartCredential before calling this method");

        // The cached entry is found by serial number ignoring case. A missing entry throws
        // IdentityGuardSCException.
        Set<IdentityPinMap> pinEntrySet = this.getCachedPinMap();

        Optional<IdentityPinMap> foundIdPin = pinEntrySet.stream().
                filter(p -> p.getIdentitySerial().equalsIgnoreCase(m_smartCredential.getSerialNumber())).
                findFirst();

        if (!foundIdPin.isPresent()){
            throw new IdentityGuardSCException("The PIN could not be found for " + m_smartCredential.getSerialNumber());
        }

        // On any verification failure, the cached entry is removed before the original exception
        // is rethrown, so a wrong cached PIN is not tried again. The method never returns false.
        try {
            this.verifyPin(foundIdPin.get().getIdentityPin());
        }catch (Exception ex) {
            this.removeCachedPIN();
            throw ex;
        }

        return true;
    }

    /**
     * Verifies the smart credential's global PIN
     * @param pin The current PIN
     * @return True if PIN is valid
     * @throws IdentityGuardSCException If the PIN is "Null" or "Empty". If a pin is present during verification but the
     * operation was unsuccessful with {@link com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException}.
     */
    public boolean verifyGlobalPin(String pin) throws IdentityGuardSCException {
        // The null-or-empty check runs before trimming. A PIN of only spaces passes it and reaches
        // the card as an empty string; other PINs lose their surrounding spaces.
        if ((pin == null) || pin.isEmpty()) {
            throw new IdentityGuardSCException("Pin can not be null.");
        }
        pin = pin.trim();

        // Force re-auth without timeout
        jsCredential.setAuthenticatedPin(false, "toolkit");

        String jsonResult = jsCredential.verifyGlobalPin(pin);

        // Status 0 returns true. A failure with params.retries throws PinInvalidException carrying
        // that count, and other failures or a missing status throw the generic exception. Only
        // JSON parse errors are rewrapped, and the method never returns false.
        try {
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status != 0) {
                    if (jsonObj.has("params")) {
                        JSONObject obj = jsonObj.getJSONObject("params");
                        if (obj.has("retries")) {
                            int iRetries = obj.getInt("retries");
                            throw new PinInvalidException(iRetries);
                        } else {
                            throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                        }
                    } else {
                        throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                    }
                }
            } else {
                throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing verify PIN result");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
        return true;
    }

    /**
     * Verifies the smart credential's PIN
     * @param pin The current PIN
     * @return True if PIN is valid
     * @throws IdentityGuardSCException If the PIN is "Null" or "Empty". If a pin is present during verification but the
     * operation was unsuccessful with {@link com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException}.
     */
    public boolean verifyPin(String pin) throws IdentityGuardSCException {

        // Same input checks as verifyGlobalPin, but the card call is jsCredential.verifyPin.
        // verifyCachedPIN calls this with the cached value.
        if ((pin == null) || pin.isEmpty()) {
            throw new IdentityGuardSCException("Pin can not be null.");
        }
        pin = pin.trim();

        // Force re-auth without timeout
        jsCredential.setAuthenticatedPin(false, "toolkit");

        String jsonResult = jsCredential.verifyPin(pin);

        try {
            // Status handling is identical to verifyGlobalPin: PinInvalidException carries the
            // reported retry count, other failures give the generic exception, and success always
            // returns true.
            JSONObject jsonObj = new JSONObject(jsonResult);
            if (jsonObj.has("status")) {
                int status = jsonObj.getInt("status");
                if (status != 0) {
                    if (jsonObj.has("params")) {
                        JSONObject obj = jsonObj.getJSONObject("params");
                        if (obj.has("retries")) {
                            int iRetries = obj.getInt("retries");
                            throw new PinInvalidException(iRetries);
                        } else {
                            throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                        }
                    } else {
                        throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
                    }
                }
            } else {
                throw new IdentityGuardSCException("An internal error occurred while processing the verifyPin command.");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error parsing verify PIN result");
            throw new IdentityGuardSCException("An internal JSON parsing error occurred.  " + e.toString());
        }
        return true;
    }
}
