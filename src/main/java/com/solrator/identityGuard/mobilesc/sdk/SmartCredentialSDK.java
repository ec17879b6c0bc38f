/*
 * Static entry point that holds process-wide settings for the credential library and offers
 * utility operations over them. initialize stores the application Context, installs the default
 * communication callback, may start filling the key pool in the background, and logs device
 * details; the root checkers later receive that stored Context. Root detection runs a chain of
 * native and library checks, and an ignore set can skip each of them. setDeviceRooted and
 * setFips140Compliant hold overrides that take precedence over the real checks while they are
 * non-null. parseLaunchUrl turns a launch Intent's URI into a typed parameter object chosen by its
 * action query parameter, and createP12 exports a key and its certificate chain to a PKCS12 file.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.fips.devices.FipsStatus;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.IgnoreRootCheckFor;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.JniNativeRootCheck;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.NativeRootCheck;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.RootBeerChecker;
import com.solrator.identityGuard.mobilesc.sdk.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;

public class SmartCredentialSDK {
    /**
     * Set only by initialize; until then it is null, and checkRoot passes that null to the library
     * and installed-apps checks.
     */
    private static Context context;
    private static String connectionType;
    /**
     * Null means no check is skipped, because checkRoot substitutes an empty set in that case.
     */
    private static EnumSet<IgnoreRootCheckFor> ignoreRootChecks;
    private static String applicationVersion;
    private static VersionInfo sdkVersionInfo;
    private static CommCallback commCallback;
    /**
     * Override for isFips140Compliant; while it is null, the answer comes from FipsStatus.
     */
    private static Boolean fips140Compliant;
    /**
     * Override for root detection. While it is non-null, checkRoot returns it without running any
     * detector.
     */
    private static Boolean deviceRooted;
    /**
     * Read only inside initialize, so disabledKeyPool prevents the key pool fill only if it is
     * called before initialize.
     */
    private static boolean keyPoolEnabled = true;
    public static final String SDK_NAME = "Entrust SC SDK";
    public static final int PIV_AUTH = 0;
    public static final int DIGITAL_SIGN = 1;
    public static final int ENCRYPT = 2;
    public static final int CARD_AUTH = 3;
    public static final int CARD_HOLDER_FACIAL_IMAGE = 4;
    public static final int RETIRED_CERTS = 5;

    /**
     * Runs the detectors in a fixed order and returns true at the first one that reports root, so
     * later checks are skipped once an earlier one fires. The parameter shadows the static field,
     * and isDeviceRooted passes the field in. The result is not stored, so each call runs the
     * checks again unless deviceRooted was set.
     */
    private static boolean checkRoot(EnumSet<IgnoreRootCheckFor> ignoreRootChecks) {
        if (deviceRooted != null) {
            return deviceRooted.booleanValue();
        }
        // A null set is replaced locally by an empty one, which makes every check run; the static
        // field itself stays null.
        if (ignoreRootChecks == null) {
            ignoreRootChecks = EnumSet.noneOf(IgnoreRootCheckFor.class);
        }

        if (!ignoreRootChecks.contains(IgnoreRootCheckFor.BASIC) && NativeRootCheck.getInstance().isRooted()) {
            return true;
        }
        if (!ignoreRootChecks.contains(IgnoreRootCheckFor.STANDARD) && JniNativeRootCheck.getInstance().isRooted()) {
            return true;
        }
        if (!ignoreRootChecks.contains(IgnoreRootCheckFor.ROOTBEER_LIB) && RootBeerChecker.getInstance().isRooted(context)) {
            return true;
        }
        // The installed-apps check comes last and its answer is returned directly, so when it is
        // enabled and the earlier checks are negative, the result is whatever hasRootApps reports.
        // When it is ignored, the method falls through to false.
        if (!ignoreRootChecks.contains(IgnoreRootCheckFor.INSTALLED_ROOTED_APPS)) {
            return JniNativeRootCheck.getInstance().hasRootApps(context);
        }
        return false;
    }

    /**
     * Replaces the whole ignore set rather than merging into it; passing null makes every check
     * run again.
     */
    public static void addIgnoreRootChecks(EnumSet<IgnoreRootCheckFor> checks) {
        ignoreRootChecks = checks;
    }

    /**
     * Dereferences sdkVersionInfo without a null check, so it relies on initSdk assigning that
     * field first.
     */
    private static void logSdkInfo() {
        ThreadLogger.logInfoArgs("SmartCredentialSDK", "Entrust IdentityGuard Smart Credential SDK Version: {}", sdkVersionInfo.getFullVersion());
        ThreadLogger.logInfoArgs("SmartCredentialSDK", "OS API Level: {}", Build.VERSION.SDK_INT);
        ThreadLogger.logInfoArgs("SmartCredentialSDK", "Device Model: {} {} ({})", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
        ThreadLogger.logInfoArgs("SmartCredentialSDK", "Current language: {}", Locale.getDefault().getDisplayName(Locale.US));
    }

    /**
     * Any RuntimeException from creating or starting the background task is swallowed, so
     * initialization proceeds without a filled key pool.
     */
    private static void startKeyPoolFill(Context context) {
        try {
            CredentialInitTask initTask = new CredentialInitTask(context);
            initTask.execute();
        } catch (RuntimeException ignored) {
        }

    }

    /**
     * Only the key at index 0 is exported, and the credential certificate followed by the
     * credential's certificate list becomes the key entry's chain.
     */
    public static P12Result createP12(SmartCredential smartCredential, String filePath) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        String name = smartCredential.getName();
        byte[] certificate = smartCredential.getCertificate();
        // The list is passed on unchanged, so its elements must be Base64 strings, which the
        // overload below decodes.
        ArrayList certList = smartCredential.getCertList();
        PrivateKey privateKey = smartCredential.getPrivateKey(0);
        return createP12(name, filePath, certificate, certList, privateKey);
    }

    /**
     * Builds an in-memory PKCS12 store holding the credential certificate and the private key with
     * its chain, then writes it to filePath. The random password is returned so the caller can
     * open the file later. A null certList gives a chain of only the credential certificate.
     */
    public static P12Result createP12(String name, String filePath, byte[] certificate, ArrayList<String> certList, PrivateKey key) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        KeyStore pkcs12KeyStore = null;
        // A null list is treated as empty, so the chain still gets the credential certificate as
        // its first element.
        if (certList == null) {
            certList = new ArrayList();
        }

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate smartCredentialCertificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificate));
        ArrayList certificateList = new ArrayList();
        certificateList.add(smartCredentialCertificate);
        // Sized to the credential certificate plus one slot per list entry, which equals the final
        // size of certificateList, so toArray fills this array instead of allocating a new one.
        // Example: two Base64 entries give an array of length 3.
        X509Certificate[] certificates = new X509Certificate[certList.size() + 1];
        Iterator<String> iterator = certList.iterator();

        while (iterator.hasNext()) {
            String certBase64 = iterator.next();
            // The basic decoder throws IllegalArgumentException on line breaks or any other
            // character outside the Base64 alphabet, and that exception is not among the declared
            // ones.
            byte[] certBytes = Base64.getDecoder().decode(certBase64);
            X509Certificate certInList = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
            certificateList.add(certInList);
        }

        // A fresh 32-byte random value, hex encoded, serves as both the key entry password and the
        // store password. It is produced per call and only returned in the result, so the caller
        // must keep it to open the file.
        SecureRandom randomGenerator = new SecureRandom();
        byte[] randomPwd = new byte[32];
        randomGenerator.nextBytes(randomPwd);
        String passwordHex = SCUtils.arrayToHexStr(randomPwd);
        pkcs12KeyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initializes an empty keystore; setting entries on a keystore
        // that was never loaded throws KeyStoreException.
        pkcs12KeyStore.load(null, null);
        // The key entry below reuses the same alias, and KeyStore overwrites an existing alias.
        // The entry stored under name therefore ends up as the key entry, whose chain starts with
        // this certificate.
        pkcs12KeyStore.setCertificateEntry(name, smartCredentialCertificate);
        pkcs12KeyStore.setKeyEntry(name, key, passwordHex.toCharArray(), (Certificate[]) certificateList.toArray(certificates));

        // Opening with append false truncates any existing file at filePath, and
        // try-with-resources closes the stream even if store throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
            pkcs12KeyStore.store(fileOutputStream, passwordHex.toCharArray());
        }

        P12Result result = new P12Result();
        // Hex digits are ASCII, so these bytes match the password characters whatever the default
        // charset is.
        result.password = passwordHex.getBytes();
        result.p12 = pkcs12KeyStore;

        return result;
    }

    /**
     * The key pool task starts before the version info is created. logSdkInfo must follow the
     * sdkVersionInfo assignment because it dereferences that field.
     */
    private static void initSdk(Context context) {
        if (isKeyPoolEnabled()) {
            startKeyPoolFill(context);
        }
        sdkVersionInfo = new VersionInfo();
        logSdkInfo();
    }

    public static void disabledKeyPool() {
        keyPoolEnabled = false;
    }

    /**
     * Falls back to a fixed default version string when setApplicationVersion was never called or
     * was given null.
     */
    public static String getApplicationVersion() {
        return applicationVersion == null ? "4.7.0" : applicationVersion;
    }

    public static CommCallback getCommCallback() {
        return commCallback;
    }

    public static String getConnectionType() {
        return connectionType;
    }

    public static String getPlatform() {
        return "ANDROID";
    }

    /**
     * Creates the version info lazily, so the version can be read before initialize has run.
     */
    public static String getSdkFullVersion() {
        if (sdkVersionInfo == null) {
            sdkVersionInfo = new VersionInfo();
        }

        return sdkVersionInfo.getFullVersion();
    }

    public static String getSdkVersion() {
        if (sdkVersionInfo == null) {
            sdkVersionInfo = new VersionInfo();
        }

        return sdkVersionInfo.getVersion();
    }

    /**
     * Calling this again replaces the stored Context and the callback, and starts another key pool
     * fill if the pool is enabled.
     */
    public static void initialize(Context context) {
        ThreadLogger.setTag("Entrust SC SDK");
        SmartCredentialSDK.context = context;
        commCallback = DefaultCommCallbackImpl.getInstance(context);
        initSdk(context);
    }

    /**
     * isDeviceSecure returns the root check result, so this yields true when that check reports
     * false, or whenever allowRootedDevices is true.
     */
    public static boolean isActivationOrUsageAllowed(boolean allowRootedDevices) {
        return !isDeviceSecure() || allowRootedDevices;
    }

    public static boolean isDeviceRooted() {
        return checkRoot(ignoreRootChecks);
    }

    @Deprecated
    public static boolean isDeviceSecure() {
        return isDeviceRooted();
    }

    /**
     * A non-null override from setFips140Compliant wins; otherwise FipsStatus is asked on every
     * call.
     */
    public static boolean isFips140Compliant() {
        return fips140Compliant == null ? FipsStatus.getInstance().isCompliant() : fips140Compliant;
    }

    public static boolean isKeyPoolEnabled() {
        return keyPoolEnabled;
    }

    /**
     * The action query parameter, compared ignoring case, selects the subtype and its required
     * parameters. A missing or blank action, or a required parameter that is missing or blank
     * after trimming, yields null. Every object returned also carries the action as written, the
     * URI scheme and the full URI.
     */
    public static LaunchUrlParams parseLaunchUrl(Intent intent) {
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        String action = uri.getQueryParameter("action");
        String registrationUrl = uri.getQueryParameter("regurl");
        if (action != null && !action.trim().equals("")) {
            LaunchUrlParams launchUrlParams;
            String encMsg;
            if (action.equalsIgnoreCase("otaregister")) {
                encMsg = uri.getQueryParameter("regpwd");
                String name = uri.getQueryParameter("name");
                String scid = uri.getQueryParameter("scid");
                if (registrationUrl != null && !registrationUrl.trim().equals("") && encMsg != null && !encMsg.trim().equals("") && name != null && !name.trim().equals("") && scid != null && !scid.trim().equals("")) {
                    // The registration password must be 8 to 32 characters inclusive, counted
                    // without trimming.
                    if (encMsg.length() >= 8 && encMsg.length() <= 32) {
                        // Names longer than 20 characters are cut to 17 plus three dots, which
                        // keeps the result at exactly 20. For example, a 25-character name becomes
                        // its first 17 characters followed by three dots.
                        if (name.length() > 20) {
                            name = name.substring(0, 17) + "...";
                        }

                        ActivationLaunchUrlParams activationLaunchUrlParams = new ActivationLaunchUrlParams();
                        activationLaunchUrlParams.setRegistrationPassword(encMsg);
                        activationLaunchUrlParams.setRegistrationUrl(registrationUrl);
                        activationLaunchUrlParams.setName(name);
                        activationLaunchUrlParams.setSmartCredentialId(scid);
                        launchUrlParams = activationLaunchUrlParams;
                    } else {
                        ThreadLogger.logError("Entrust SC SDK", "Invalid registration password provided in the activation link.");
                        return null;
                    }
                } else {
                    ThreadLogger.logError("Entrust SC SDK", "Invalid launch URL provided.  At least one parameter is missing.");
                    return null;
                }
            } else if (action.equalsIgnoreCase("otaupdate")) {
                String regPwd = uri.getQueryParameter("regpwd");
                String serialNum = uri.getQueryParameter("serialnum");
                String name = uri.getQueryParameter("name");
                // In this branch encMsg holds the scid value, which is stored as the smart
                // credential ID.
                encMsg = uri.getQueryParameter("scid");
                if (registrationUrl != null && !registrationUrl.trim().equals("") && regPwd != null && !regPwd.trim().equals("") && name != null && !name.trim().equals("") && encMsg != null && !encMsg.trim().equals("") && serialNum != null && !serialNum.trim().equals("")) {
                    if (regPwd.length() >= 8 && regPwd.length() <= 32) {
                        if (name.length() > 20) {
                            name = name.substring(0, 17) + "...";
                        }

                        UpdateLaunchUrlParams updateLaunchUrlParams = new UpdateLaunchUrlParams();
                        updateLaunchUrlParams.setRegistrationPassword(regPwd);
                        updateLaunchUrlParams.setRegistrationUrl(registrationUrl);
                        updateLaunchUrlParams.setSerialNumber(serialNum);
                        updateLaunchUrlParams.setName(name);
                        updateLaunchUrlParams.setSmartCredentialId(encMsg);
                        launchUrlParams = updateLaunchUrlParams;
                    } else {
                        ThreadLogger.logError("Entrust SC SDK", "Invalid registration password provided in the activation link.");
                        return null;
                    }
                } else {
                    ThreadLogger.logError("Entrust SC SDK", "Invalid launch URL provided.  At least one parameter is missing.");
                    return null;
                }
            } else if (action.equalsIgnoreCase("otwregister")) {
                // Here encMsg holds the serial number. This action needs only it and the
                // registration URL, and a failure returns null without logging.
                encMsg = uri.getQueryParameter("serialnum");
                if (registrationUrl != null && !registrationUrl.trim().equals("") && encMsg != null && !encMsg.trim().equals("")) {
                    RegisterLaunchUrlParams registerLaunchUrlParams = new RegisterLaunchUrlParams();
                    registerLaunchUrlParams.setRegistrationUrl(registrationUrl);
                    registerLaunchUrlParams.setSerialNumber(encMsg);
                    launchUrlParams = registerLaunchUrlParams;
                } else {
                    return null;
                }
            } else {
                String encryptedMsg;
                String macVal;
                EncryptedLaunchUrlParams encryptedLaunchUrlParams;
                if (action.equalsIgnoreCase("otasecregister")) {
                    encryptedMsg = uri.getQueryParameter("enc");
                    macVal = uri.getQueryParameter("mac");
                    // Both the encrypted payload and its MAC must be present; they are stored as
                    // given, with no decoding here.
                    if (encryptedMsg != null && !encryptedMsg.trim().equals("") && macVal != null && !macVal.trim().equals("")) {
                        encryptedLaunchUrlParams = new EncryptedRegisterLaunchUrlParams();
                        encryptedLaunchUrlParams.setEncrypted(encryptedMsg);
                        encryptedLaunchUrlParams.setMac(macVal);
                        launchUrlParams = encryptedLaunchUrlParams;
                    } else {
                        ThreadLogger.logWarn("Entrust SC SDK", "Invalid secure launch URL.");
                        return null;
                    }
                } else if (action.equalsIgnoreCase("otasecupdate")) {
                    encryptedMsg = uri.getQueryParameter("enc");
                    macVal = uri.getQueryParameter("mac");
                    if (encryptedMsg != null && !encryptedMsg.trim().equals("") && macVal != null && !macVal.trim().equals("")) {
                        encryptedLaunchUrlParams = new EncryptedUpdateLaunchUrlParams();
                        encryptedLaunchUrlParams.setEncrypted(encryptedMsg);
                        encryptedLaunchUrlParams.setMac(macVal);
                        launchUrlParams = encryptedLaunchUrlParams;
                    } else {
                        ThreadLogger.logWarn("Entrust SC SDK", "Invalid secure launch URL.");
                        return null;
                    }
                } else if (action.equalsIgnoreCase("anonchallenge")) {
                    // No parameter is checked for this action, so any missing one is stored as
                    // null.
                    encMsg = uri.getQueryParameter("txnid");
                    String apiVersion = uri.getQueryParameter("apiversion");
                    String approvalCreationDate = uri.getQueryParameter("date");
                    String assertionAlgorithm = uri.getQueryParameter("hashalg");
                    String approvalReason = uri.getQueryParameter("summary");
                    String approvalRequest = uri.getQueryParameter("status");
                    String challenge = uri.getQueryParameter("challenge");
                    String anyIssuer = uri.getQueryParameter("provider");
                    String theServiceProvider = uri.getQueryParameter("appname");
                    SecurityChallengeLaunchUrlParams securityChallengeLaunchUrlParams = new SecurityChallengeLaunchUrlParams();
                    securityChallengeLaunchUrlParams.setTransactionID(encMsg);
                    securityChallengeLaunchUrlParams.setApiVersion(apiVersion);
                    securityChallengeLaunchUrlParams.setAppName(theServiceProvider);
                    securityChallengeLaunchUrlParams.setSummary(approvalReason);
                    securityChallengeLaunchUrlParams.setDate(approvalCreationDate);
                    securityChallengeLaunchUrlParams.setDigestHashAlg(assertionAlgorithm);
                    securityChallengeLaunchUrlParams.setStatus(approvalRequest);
                    securityChallengeLaunchUrlParams.setProviderURL(anyIssuer);
                    securityChallengeLaunchUrlParams.setChallenge(challenge);
                    launchUrlParams = securityChallengeLaunchUrlParams;
                } else {
                    // An unrecognized action still yields a base object, so callers can read the
                    // raw URI.
                    launchUrlParams = new LaunchUrlParams();
                }
            }

            // The action is stored with its original casing, even though the matching above
            // ignored case.
            launchUrlParams.setAction(action);
            launchUrlParams.setScheme(scheme);
            launchUrlParams.setUrl(uri);
            return launchUrlParams;
        } else {
            ThreadLogger.logWarn("Entrust SC SDK", "Invalid launch URL.");
            return null;
        }
    }

    public static void setApplicationVersion(String version) {
        applicationVersion = version;
    }

    public static void setCommCallback(CommCallback callback) {
        // A null callback is ignored, keeping the one installed by initialize or by an earlier
        // call.
        if (callback != null) {
            commCallback = callback;
        }

    }

    public static void setConnectionType(String type) {
        connectionType = type;
    }

    /**
     * Passing null removes the override and makes isDeviceRooted run the detectors again.
     */
    public static void setDeviceRooted(Boolean rooted) {
        deviceRooted = rooted;
    }

    public static void setFips140Compliant(Boolean compliant) {
        fips140Compliant = compliant;
    }
}
