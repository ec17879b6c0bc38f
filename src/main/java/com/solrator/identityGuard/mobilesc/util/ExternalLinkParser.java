/*
 * Turns the query parameters of a link carried by an Intent into a LinkDto, choosing which fields
 * to read and what makes the link valid from its action parameter. For the secure register and
 * update actions the encrypted payload and MAC are stored undecoded, along with the string the MAC
 * covers. getEncryptedData is then called with a password: PBKDF2 over the salt at the front of
 * the payload yields 64 bytes of key material, a truncated HMAC-SHA256 is checked, and AES-CBC
 * decrypts a JSON object into a second LinkDto. Failures are logged and surface as null.
 */
package com.solrator.identityGuard.mobilesc.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.solrator.identityGuard.mobilesc.dto.LinkDto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * Helper class for parsing external click URI data.
 *
 */
public class ExternalLinkParser {
    /**
     * These action values are matched case-insensitively against the link's action parameter, so
     * the mixed-case cert renewal value matches in any case.
     */
    public static final String ACTION_OTA_REGISTER = "otaregister";
    public static final String ACTION_OTA_UPDATE = "otaupdate";
    public static final String ACTION_OTA_RESETPIN = "otaresetpin";
    public static final String ACTION_OTW_REGISTER = "otwregister";
    public static final String ACTION_OTA_SECURE_REGISTER = "otasecregister";
    public static final String ACTION_OTA_SECURE_UPDATE = "otasecupdate";
    public static final String ACTION_OTA_CERT_RENEWAL = "otaAutoCertRenewal";
    public static final String ACTION_ANONYMOUS_SECURITY_CHALLENGES = "anonchallenge";

    /**
     * Parameter names read from the plain link; the decrypted JSON in getEncryptedData is read
     * with its own literal keys, where the serial number is "sernum" rather than "serialnum".
     */
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_CHALLENGE = "challenge";
    private static final String PARAM_REG_URL = "regurl";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_ENCRYPTED_DATA = "enc";
    private static final String PARAM_MAC = "mac";
    private static final String PARAM_SCID = "scid";
    private static final String PARAM_REG_PASSWORD = "regpwd";
    private static final String PARAM_SERIAL_NUMBER = "serialnum";
    private static final String PARAM_SER_NUMBER = "sernum";
    private static final String PARAM_CHALLENGE_SUMMARY = "summary";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_DATE = "date";
    private static final String PARAM_TXN_ID = "txnid";
    private static final String PARAM_HASH_ALG = "hashalg";
    private static final String PARAM_API_VERSION = "apiversion";
    private static final String PARAM_CHALLENGE_PROVIDER = "provider";
    private static final String PARAM_APP_NAME = "appname";

    //Constants for EncParser
    final static private int SALT_LENGTH = 8;
    /**
     * The first SALT_LENGTH (8) bytes of the decoded payload are the PBKDF2 salt, and the
     * derivation runs this many iterations.
     */
    final static private int DERIVED_KEY_ITERATIONS = 1000;
    /**
     * 512 bits gives 64 bytes, split as 16 bytes of AES key, 32 bytes of HMAC key and 16 bytes of
     * IV.
     */
    final static private int DERIVED_KEY_LENGTH = 512;
    /**
     * Only the first 12 of the 32 HMAC-SHA256 bytes are kept; Base64 turns them into 16
     * characters.
     */
    final static private int MAC_LENGTH = 12;

    /**
     * @param intent intent received after user clicks the link.
     * @return the Uri of the link.
     */
    private static Uri getUriFromActionIntent( Intent intent ) {
        Uri uri = intent.getData();
        return uri;
    }

    /**
     * @return a String in the form "param1=value1&param2=value2&..."
     */
    private static String getStringToMac(Uri uri) {
        // Builds the text the link's MAC is computed over: every parameter except mac, as
        // name=value pairs joined by '&'.
        String uriWithParametersInOrder = "";

        try {
            // Each name appears once; for repeated names getQueryParameter returns the first
            // value, already decoded, and URLEncoder re-encodes it, so a space becomes '+'.
            Set<String> queryParameters = uri.getQueryParameterNames();
            for (String param : queryParameters) {
                if (!param.equals(PARAM_MAC)) {
                    String paramValue = uri.getQueryParameter(param);
                    uriWithParametersInOrder += param + "=" + URLEncoder.encode( paramValue, "UTF-8") + "&";
                }
            }
        } catch (UnsupportedEncodingException e) {
            // On an encoding error the pairs built so far are still returned.
            Logger.error( "Error encoding url: {}", uri, e);
        }
        // Drops the trailing '&', so "a=1&b=2&" becomes "a=1&b=2"; the link must have at least one
        // parameter other than mac, or the end index is -1 and substring throws.
        return uriWithParametersInOrder.substring(0, uriWithParametersInOrder.length() - 1);
    }

    /**
     * Helper method to retrieve parameters from the link and save them to LinkDto.
     * @param intent passed from the OS
     * @return object containing data received from the URI.
     */
    public static LinkDto parseActionViewIntent( Intent intent ) {

        Uri uri = getUriFromActionIntent(intent);
        // The action parameter alone picks the branch below.
        String action = uri.getQueryParameter(PARAM_ACTION);
        boolean linkValid = (action != null && !action.equals("") );

        if ( Logger.isDebugEnabled())
            Logger.debug( "Parsing action view intent action: {} ", action);
        // A missing or empty action returns an invalid link that keeps the raw action, null or "".
        if (!linkValid) {
            if (Logger.isDebugEnabled())
                Logger.debug("Link is invalid");

            LinkDto linkDto = new LinkDto();
            linkDto.setAction(action);
            linkDto.setLinkValid(false);
            return linkDto;
        } else if (action.equalsIgnoreCase( ACTION_ANONYMOUS_SECURITY_CHALLENGES)) {
            return generateLinkDtoFromChallengeQueryParams(uri);
        } else if (action.equalsIgnoreCase( ACTION_OTA_SECURE_REGISTER) ||
                action.equalsIgnoreCase( ACTION_OTA_SECURE_UPDATE)) {
            Logger.debug( "Parsing ota secure register/update");
            String encryptedData = uri.getQueryParameter( PARAM_ENCRYPTED_DATA);
            String mac = uri.getQueryParameter( PARAM_MAC);
            String stringToMac = getStringToMac(uri);

            LinkDto link = new LinkDto();
            link.setLinkValid(true);
            link.setAction( action );
            link.setEnc( encryptedData);
            link.setMac( mac );
            link.setStringToMac(stringToMac);

            return link;
        } else {
            // Read once for the OTA register, update, renewal and reset-PIN branches; the OTW
            // branch does not use it.
            String regPassword = uri.getQueryParameter( PARAM_REG_PASSWORD );
            if (action.equalsIgnoreCase(ACTION_OTW_REGISTER)) {
                Logger.debug( "Parsing otw register");
                String serialNumber = uri.getQueryParameter(PARAM_SERIAL_NUMBER);
                String baseUrl = uri.getQueryParameter(PARAM_REG_URL);
                // An OTW link is valid only with a non-empty serialnum and regurl.
                linkValid = !(serialNumber == null || serialNumber.equals("") || baseUrl == null	|| baseUrl.equals(""));
                if (!linkValid) {
                    Logger.info("otw register link is not valid");
                }

                LinkDto linkDto = new LinkDto();
                linkDto.setLinkValid(linkValid);
                linkDto.setAction(action);
                linkDto.setIdentitySerialNumber(serialNumber);
                linkDto.setRegistrationUrl(baseUrl);
                return linkDto;
            } else if ( action.equalsIgnoreCase( ACTION_OTA_REGISTER ) ||
                    action.equalsIgnoreCase( ACTION_OTA_UPDATE ) ||
                    action.equalsIgnoreCase( ACTION_OTA_CERT_RENEWAL ) ) {
                String identityName = uri.getQueryParameter( PARAM_NAME );
                String url = uri.getQueryParameter( PARAM_REG_URL );
                String scIdString = uri.getQueryParameter( PARAM_SCID );
                String serialNumber = uri.getQueryParameter( PARAM_SERIAL_NUMBER );
                // Cert renewal links need no registration password; the other OTA actions need a
                // non-empty one.
                boolean regPwdValid = (action.equalsIgnoreCase(ACTION_OTA_CERT_RENEWAL) || (regPassword != null && !regPassword.equals("")));
                // Name, regurl and scid must be non-empty; the serial number is not checked and
                // only appears in the log.
                linkValid = regPwdValid && !(identityName == null || identityName.equals("")
                        || url == null || url.equals("") || scIdString == null || scIdString.equals(""));
                if (!linkValid) {
                    Logger.info( "ota register/update link is not valid url: {} scIdString: {} serialNumber: {}",
                            url, scIdString, serialNumber);
                }

                // Caps the shown name at 20 characters: a 25-character name becomes its first 17
                // characters plus "...", 20 in all.
                if (identityName != null && identityName.length() > 20)
                    identityName = identityName.substring(0, 17) + "...";


                LinkDto linkDto = new LinkDto();
                linkDto.setAction(action);
                linkDto.setLinkValid(linkValid);
                linkDto.setIdentityName(identityName);
                linkDto.setRegistrationUrl(url);
                linkDto.setIdentitySerialNumber(serialNumber);
                linkDto.setSmartCredentailId(scIdString);
                linkDto.setRegistrationPassword(regPassword);
                return linkDto;
            } else if ( action.equalsIgnoreCase( ACTION_OTA_RESETPIN )) {
                String url = uri.getQueryParameter( PARAM_REG_URL );
                String scIdString = uri.getQueryParameter( PARAM_SCID );
                String serialNumber = uri.getQueryParameter( PARAM_SERIAL_NUMBER );
                // Reset-PIN links need regpwd, regurl and scid, and read no identity name.
                linkValid = !(regPassword == null || regPassword.equals("")
                        || url == null || url.equals("")
                        || scIdString == null || scIdString.equals( ""));
                if ( !linkValid ) {
                    Logger.info( "ota register/update link is not valid url: {} scIdString: {} serialNumber: {}",
                            url, scIdString, serialNumber);
                }
                LinkDto linkDto = new LinkDto();
                linkDto.setAction(action);
                linkDto.setLinkValid(linkValid);
                linkDto.setRegistrationUrl(url);
                linkDto.setIdentitySerialNumber( serialNumber );
                linkDto.setSmartCredentailId(scIdString);
                linkDto.setRegistrationPassword(regPassword);
                return linkDto;
            } else {
                // Any other action is reported with an empty action, not the one in the link, and
                // marked invalid.
                LinkDto linkDto = new LinkDto();
                linkDto.setAction("");
                linkDto.setLinkValid(false);
                return linkDto;
            }

        }
    }

    /**
     * Decrypts the encrypted data and retrieves parameters
     * @param encData encrypted data from registration link
     * @param stringToMac string with components of URL to verify the mac
     * @param mac hash based on the stringToMac that verifies/authenticates the encrypted data
     * @return object containing data received from the URI.
     */
    public static LinkDto getEncryptedData(String password, String stringToMac, String mac, String encData ) {

        //Decrypt the data
        byte[] keys = deriveKeys(password, encData);
        // Null here means enc was null, was not valid Base64, or the key derivation failed.
        if ( keys == null ) return null;
        // The MAC is checked before anything is decrypted; null covers a MAC mismatch, a
        // decryption failure or a payload that is not JSON.
        JSONObject decrypted = verifyMacAndDecryptData(keys, stringToMac, mac, encData);
        if ( decrypted == null ) return null;

        try {
            //Get the parameters
            String name = decrypted.optString("name", "");
            String url = decrypted.optString("regurl", "");
            // scid is the only required field: getString throws JSONException when it is absent,
            // and the method returns null; the other fields default to "".
            String scIdString = decrypted.getString("scid");
            String regPassword = decrypted.optString("regpwd", "");
            String serialNumber = decrypted.optString("sernum", "");

            //Bundle up the parameters and return them
            LinkDto linkDto = new LinkDto();
            // The result sets neither action nor link validity, so the caller must keep those from
            // the link parsed by parseActionViewIntent.
            linkDto.setIdentityName( name );
            linkDto.setRegistrationUrl( url );
            linkDto.setSmartCredentailId( scIdString );
            linkDto.setRegistrationPassword( regPassword );
            linkDto.setIdentitySerialNumber( serialNumber );
            return linkDto;
        } catch (final JSONException e) {
            return null;
        }
    }

    /**
     * Verify the mac generated from the string to mac against the mac received on registration.
     * @param keys Derived from the password
     * @param stringToMac String with parameters from the url (without file ref)
     * @param mac Received with the URL
     * @param encData Encrypted data about the identity
     */
    private static JSONObject verifyMacAndDecryptData( byte[] keys, String stringToMac, String mac, String encData ) {
        JSONObject decryptedMessage = null;
        // Splits the 64 derived bytes: bytes 0–15 are the AES key, 16–47 the HMAC key and 48–63
        // the IV.
        byte[] aesKey = Arrays.copyOfRange(keys, 0, 16);
        byte[] macKey = Arrays.copyOfRange(keys, 16, 48);
        byte[] iv = Arrays.copyOfRange(keys, 48, 64);

        // The MAC is computed over the parameter string from getStringToMac with the middle 32
        // bytes as key.
        String macToTest = doMac( macKey, stringToMac);
        if ( null == macToTest ) {
            Logger.error( "EncParser", "Failed to compute MAC based from encrypted URL.");
            return null;
        }
        // Base64.DEFAULT ends its output with a newline, so the 12 MAC bytes come back as 16
        // characters plus '\n'; trim removes it before the exact comparison.
        macToTest = macToTest.trim();
        macToTest.replaceAll("\\p{C}","");
        // The comparison is exact and case-sensitive against the mac value that getQueryParameter
        // decoded from the link.
        if ( !macToTest.equals( mac )) {
            Logger.error( "Computed MAC does not match the provided MAC.");
            return null;
        }
        String decryptedMessageString = null;
        try {
            // The payload is decoded again here; its first 8 bytes are the salt used in deriveKeys
            // and are skipped, leaving only ciphertext.
            byte[] encryptedData = Base64.decode(encData.getBytes("UTF-8"), Base64.DEFAULT);
            encryptedData = Arrays.copyOfRange(encryptedData, SALT_LENGTH, encryptedData.length);
            byte[] decryptedMessageBytes = decryptData(aesKey, iv, encryptedData);
            // When decryption fails, decryptData has already logged it, and the method returns
            // null.
            if ( null != decryptedMessageBytes ) {
                decryptedMessageString = new String(decryptedMessageBytes, "UTF-8");
                decryptedMessage = new JSONObject(decryptedMessageString);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error( "Unsupported encoding", e );
        } catch (JSONException jse) {
            Logger.error( "Error parsing JSON string", jse);
        }
        return decryptedMessage;
    }

    /**
     * @param password to use to generate the key
     * @param encData data from link
     * @return the generated key material
     */
    private static byte[] deriveKeys( String password, String encData ) {
        byte[] keyMaterial = null;
        if ( encData == null ) return null;
        try {
            // Invalid Base64 throws IllegalArgumentException, which is caught below and gives
            // null.
            byte[] encDataBytes = Base64.decode( encData.getBytes("UTF-8"), Base64.DEFAULT );
            // The same 8 bytes are skipped as salt in verifyMacAndDecryptData.
            byte[] salt = Arrays.copyOfRange( encDataBytes, 0, SALT_LENGTH );

            final byte[] keys = doPbkdf2( password, salt );
            keyMaterial = keys;
        } catch (UnsupportedEncodingException e) {
            Logger.error( "Unsupported encoding for encoded data.", e );
        } catch (IllegalArgumentException e) {
            Logger.error( "Invalid Base64 in encoded data.", e );
        }
        return keyMaterial;
    }

    /**
     * @param password password used to encrypt the data in the url
     * @param salt salted used to encrypt the data in the url
     * @return the key material
     */
    private static byte[] doPbkdf2(String password, byte[] salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // The output length is given in bits, so 512 yields 64 bytes of key material.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, DERIVED_KEY_ITERATIONS, DERIVED_KEY_LENGTH);
            SecretKey key = factory.generateSecret(spec);
            // Wrapping the bytes as an AES key only hands back the same encoded bytes; all 64 are
            // returned, not an AES-sized key.
            SecretKey secretKey = new SecretKeySpec(key.getEncoded(), "AES");
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Logger.error( "Unsupported key derivation algorithm.", e );
        } catch (InvalidKeySpecException e) {
            Logger.error( "Invalid key spec.", e);
        }
        return null;
    }

    /**
     * @param key key used for computing the mac, verifies the content has not been tampered
     * @param content passed in the URL, parameters from the query url that we built the mac from
     * @return a message authentication code generated from the content and key
     */
    private static String doMac( byte[] key, String content ) {
        try {
            Mac sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            sha256.init(secretKey);
            byte[] computedmac = sha256.doFinal(content.getBytes("UTF-8"));
            // Truncates the 32-byte HMAC-SHA256 output to MAC_LENGTH (12) bytes before Base64
            // encoding.
            computedmac = Arrays.copyOfRange(computedmac, 0, MAC_LENGTH);
            String mac = new String(Base64.encode(computedmac, Base64.DEFAULT));
            return mac;
        } catch (InvalidKeyException e) {
            Logger.error( "Invalid HMAC key", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.error( "Invalid algorithm", e);
        } catch (UnsupportedEncodingException e) {
            Logger.error( "Unsupported encoding.", e);
        }
        return null;
    }

    /**
     * @param key key used along with the iv to decrypt the data
     * @param iv iv used along with the key to decrypt the data
     * @param encData the data to be decrypted
     * @return the decrypted data, note that no integrity checks are made. works equally as well whether the mac verified true or false
     */
    private static byte[] decryptData( byte[] key, byte[] iv, byte[] encData ) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // With the 16-byte key this is AES-128 in CBC mode; a wrong key or altered data
            // usually surfaces as BadPaddingException, and a ciphertext length that is not a
            // multiple of 16 as IllegalBlockSizeException, each logged with null returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decryptedData = cipher.doFinal(encData);
            return decryptedData;
        } catch (NoSuchAlgorithmException e) {
            Logger.error( "Invalid cipher algorithm.", e);
        } catch (NoSuchPaddingException e) {
            Logger.error( "Invalid padding.", e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.error( "Error initializing cipher.", e);
        } catch (InvalidKeyException e) {
            Logger.error( "Error initializing cipher.", e);
        } catch (BadPaddingException e) {
            Logger.error( "Error decrypting message.", e);
        } catch (IllegalBlockSizeException e) {
            Logger.error( "Error decrypting message.", e);
        }
        return null;
    }

    /**
     * Copies each challenge parameter as it stands, leaving absent ones null, and stores the
     * provider parameter as the registration URL.
     */
    private static LinkDto generateLinkDtoFromChallengeQueryParams(Uri uri) {
        LinkDto linkDto = new LinkDto();
        linkDto.setLinkValid(true);
        linkDto.setAction(ACTION_ANONYMOUS_SECURITY_CHALLENGES);
        linkDto.setTransactionID(uri.getQueryParameter(PARAM_TXN_ID));
        linkDto.setApiVersion(uri.getQueryParameter(PARAM_API_VERSION));
        linkDto.setDate(uri.getQueryParameter(PARAM_DATE));
        linkDto.setHashAlg(uri.getQueryParameter(PARAM_HASH_ALG));
        linkDto.setChallengeSummary(uri.getQueryParameter(PARAM_CHALLENGE_SUMMARY));
        linkDto.setStatus(uri.getQueryParameter(PARAM_STATUS));
        linkDto.setChallenge(uri.getQueryParameter(PARAM_CHALLENGE));
        linkDto.setRegistrationUrl(uri.getQueryParameter(PARAM_CHALLENGE_PROVIDER));
        linkDto.setAppName(uri.getQueryParameter(PARAM_APP_NAME));
        linkDto.setTransactionID(uri.getQueryParameter(PARAM_TXN_ID));
        return linkDto;
    }
}
