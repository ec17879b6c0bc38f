/*
 * Keeps symmetric keys and RSA key pairs under random hex handles and runs ciphers and MACs on
 * them by handle. Each key is written both to an in-memory map and to an encrypted preferences
 * store. The maps decide handle uniqueness and what toJson exports, while the key getters and
 * every crypto routine read key bytes back from preferences. parseTransformation splits a
 * transformation string so that encrypt and decrypt calls are routed either to RSA or to the
 * shared symmetric helpers, and the CMAC, HMAC, retail MAC and APDU MAC routines build their key
 * specs through the small desKey, desedeKey and related helpers. The JSON export is cached in
 * cachedJson, and storing, removing or importing keys clears that cache.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.EncryptedSharedPreference;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {

	/**
	 * When hasInstance reports false, the named store is obtained and emptied with removeAll
	 * before it is kept, so entries left from earlier use are dropped. When it reports true, the
	 * existing contents are kept.
	 */
	public KeyManager(Context ctx) {
		this.context = ctx;

        // Start from an empty preferences file when no instance exists yet
		if(!EncryptedSharedPreference.hasInstance("keymanager_secret_shared_prefs")){
			EncryptedSharedPreference.getInstance(context,"keymanager_secret_shared_prefs").removeAll();
		}

		// Both branches end with this lookup, so preferences refers to the same named store
		// whether or not it was just emptied.
		preferences = EncryptedSharedPreference.getInstance(context,"keymanager_secret_shared_prefs");
	}

	/**
	 * The starting chaining value for retailMac. Its eight bytes match the DES block size.
	 */
	private static final byte[] zeroBlock = new byte[] { (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0 };

    /**
     * Supplies the 8 random bytes behind each handle made by generateHandle.
     */
    private SecureRandom secureRandom = new SecureRandom();
    /**
     * Every key lookup used by the getters, encrypt, decrypt and MAC methods reads from this
     * store, not from the maps below.
     */
    private EncryptedSharedPreference preferences;

    private Context context;

	/*
	 * encrypt() decrypt() parameters 0 == algorithm 1 == mode 2 == padding
	 */
	private static int algorithmIndex = 0;
	private static int modeIndex = 1;
	private static int paddingIndex = 2;

	/*
	 * cmac() parameters 0 == algorithm 1 == mode
	 */
	private static int cmacAlgorithmIndex = 0;
	/**
	 * cmacData reads the mode segment at index 1, so "AES/CMAC" selects AES CMAC just as "AESCMac"
	 * does.
	 */
	private static int cmacModeIndex = 1;

	/*
	 * hmac() parameters 0 == SHA256, SHA512, SHA384, ... 1 == type, HMAC 2 ==
	 * truncation size
	 */
	private static int hmacTypeIndex = 1;
	/**
	 * hmacData expects "hash/HMAC/bits". For example, "SHA256/HMAC/128" puts the hash at 0, the
	 * type at 1 and 128 bits at 2, which gives 16 output bytes.
	 */
	private static int hmacHashIndex = 0;
	private static int hmacLengthIndex = 2;

	/**
	 * Handles of key pairs known to this instance. Used for collision checks in storeAsymmetricKey
	 * and as the list toJson walks, while the pair itself is read back from preferences.
	 */
	private Map<String, KeyPair> asymmetricKeys = new HashMap<String, KeyPair>();
	/**
	 * Handles and raw bytes of symmetric keys. toJson walks this map and fromJson fills it.
	 */
	private Map<String, byte[]> symmetricKeys = new HashMap<String, byte[]>();

	/*
	 * Cached result of toJson(), cleared whenever keys change.
	 */
	private String cachedJson = null;

	/**
	 * Stores a symmetric key in this key manager
	 */
	synchronized public String storeSymmetricKey(byte[] key) {
		String keyId;
		// invalidate the cache when a key is added
		cachedJson = null;
		// New handles are drawn until one is unused among symmetric handles. The asymmetric map is
		// not consulted here.
		do {
			keyId = generateHandle();
		} while (symmetricKeys.containsKey(keyId) == true);
		symmetricKeys.put(keyId, key);
		// Writing to both places matters: the crypto methods find keys only in preferences, and
		// toJson finds handles only in the map.
		preferences.putKey(keyId, key);
		return keyId;
	}

	/**
	 * Stores an asymmetric key pair in this key manager
	 */
	synchronized private String storeAsymmetricKey(KeyPair keyPair) {
		String handle;
		// invalidate the cache when a key is added
		cachedJson = null;
		// The retry checks only asymmetric handles, mirroring storeSymmetricKey.
		do {
			handle = generateHandle();
		} while (asymmetricKeys.containsKey(handle) == true);
		asymmetricKeys.put(handle, keyPair);
		preferences.putKeyPair(handle, keyPair);
		return handle;
	}

	/**
	 * Returns true whether or not the handle was present.
	 */
	public boolean removeSymmetricKey(String handle) {
		// invalidate the cache when a key is removed
		cachedJson = null;
		symmetricKeys.remove(handle);
				preferences.remove(handle);
		return true;
	}

	public boolean removeAsymmetricKey(String handle) {
		// invalidate the cache when a key is removed
		cachedJson = null;
		preferences.remove(handle);
		// The result reflects only the in-memory map. It is false when the handle was unknown
		// there, even though the preferences entry is still removed.
		return asymmetricKeys.remove(handle) != null;
	}

	public String getKeyAlgorithm(String handle) {
		// Returns null when no pair is stored under the handle, for example for a symmetric
		// handle.
		KeyPair key = preferences.getKeyPair(handle,null);
		if (key == null)
			return null;
		return key.getPublic().getAlgorithm();
	}

	public PublicKey getPublicKey(String handle) {
		if (asymmetricKeys == null)
			return null;
		// The pair comes from preferences, so the result is null when that store has nothing under
		// the handle.
		KeyPair pair = preferences.getKeyPair(handle,null);
		if (pair == null)
			return null;
		return pair.getPublic();
	}

	public PrivateKey getPrivateKey(String handle) {
		if (asymmetricKeys == null)
			return null;
		KeyPair pair = preferences.getKeyPair(handle,null);
		if (pair == null)
			return null;
		return pair.getPrivate();
	}

	/**
	 * Produces the hex form of 8 random bytes. Collisions are handled by the callers' retry loops.
	 */
	private String generateHandle() {
		byte[] handle = new byte[8];
		secureRandom.nextBytes(handle);
		return SCUtils.asHex(handle);
	}

	// --------------------------------------------------------
	public String generateKeyPair(String algorithm, int keyLength, byte[] parameter) {
		// Try to obtain a cached key first if it's enabled
		if (SmartCredentialSDK.isKeyPoolEnabled() && algorithm.equalsIgnoreCase("RSA") &&
			(keyLength == 1024 || keyLength == 2048)) {

			// The pool is used only when it is enabled, the algorithm is RSA in any letter case,
			// and the size is 1024 or 2048. If the pool is missing or has no pair of that size,
			// control falls through to normal generation below.
			ThreadLogger.logInfo("KeyManager", "Using a cached key pair from the key pool.");

			KeyPool pool = KeyPool.getInstance();
			KeyPair pair = null;

			if (pool != null) {
				ThreadLogger.logInfoArgs("KeyManager", "Fetching a key pair of type {} with length {}.",
						algorithm, keyLength);
				pair = pool.takeKeyPair(keyLength);
			}
			if (pair != null)
				return storeAsymmetricKey(pair);
		}

		// "none" serves both as the log placeholder and as the marker that no exponent was
		// supplied. A null array and an empty array are treated the same.
		String parameterString = "none";
		if (parameter != null && parameter.length != 0) {
			parameterString = SCUtils.asHex(parameter);
		}
		ThreadLogger.logInfoArgs("KeyManager",
						 "Generate key pair of type {} with length {} and parameter {}", algorithm,
						 keyLength, parameterString);
		try {
			KeyPairGenerator rsaGen = null;

			rsaGen = KeyPairGenerator.getInstance(algorithm);
			if (algorithm.equalsIgnoreCase("RSA") && !parameterString.equals("none")) {
				// The bytes are read as a big-endian two's-complement integer. For example, {0x01,
				// 0x00, 0x01} gives the exponent 65537.
				BigInteger publicExponent = new BigInteger(parameter);
				RSAKeyGenParameterSpec params = new RSAKeyGenParameterSpec(keyLength, publicExponent);
				rsaGen.initialize(params);
			} else {
				// Non-RSA algorithms, and RSA without a parameter, are initialised with the size
				// alone, and any parameter is ignored.
				rsaGen.initialize(keyLength);
			}
			KeyPair keyPair = rsaGen.generateKeyPair();
			return storeAsymmetricKey(keyPair);
		} catch (Exception e) {
			ThreadLogger.logErrorWithThrowable(e, "KeyManager", "Unable to generate key pair");
			// Any failure, such as an unknown algorithm name or an unsupported size, yields null
			// and stores nothing.
			return null;
		}
	}

	/**
	 * Imports an asymmetric key pair into this key manager
	 *
	 * @param algorithm The algorithm to which the key corresponds
	 * @param keyLength The length of the key in bits
	 * @param components The key details
	 */
	public String importKeyPair(String algorithm, int keyLength, JSONArray components){
		ThreadLogger.logInfoArgs("KeyManager", "Importing key pair of type {} with key length {}",
				algorithm, keyLength);
		PublicKey publicKey;
		PrivateKey privateKey;
		KeyFactory keyFactory;

		try {
			if (algorithm.equalsIgnoreCase("RSA")) {

				// components must hold eight JSON integer arrays in RSAPrivateCrtKeySpec order:
				// modulus, public exponent, private exponent, p, q, the two CRT exponents and the
				// CRT coefficient. A missing entry makes get throw, and the catch below turns that
				// into null. keyLength is only logged.
				BigInteger modulus = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(0));
				BigInteger publicExponent = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(1));
				BigInteger privateExponent = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(2));
				BigInteger p = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(3));
				BigInteger q = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(4));
				BigInteger pExponent = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(5));
				BigInteger qExponent = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(6));
				BigInteger coefficient = SCUtils.jsonIntArrayToBigInteger((JSONArray) components.get(7));


				// Get public
				RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
				// The public key needs only the modulus and the public exponent. The private key
				// below also uses all the CRT values.
				keyFactory = KeyFactory.getInstance("RSA");
				publicKey = keyFactory.generatePublic(publicKeySpec);

				// Get private
				RSAPrivateCrtKeySpec privateKeySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
						p, q, pExponent, qExponent, coefficient );
				keyFactory = KeyFactory.getInstance("RSA");
				privateKey = keyFactory.generatePrivate(privateKeySpec);

            	KeyPair keyPair = new KeyPair(publicKey, privateKey);

            	return storeAsymmetricKey(keyPair);

			} else{
				// Any other algorithm is logged and falls through to return null.
				ThreadLogger.logErrorArgs("KeyManager", "Generating key pair of type {} is " +
						"not supported.", algorithm);
			}

		}catch(Exception ex){
			ThreadLogger.logErrorWithThrowable(ex, "KeyManager", "Unable to import key pair");
		}

		return null;
	}

	public String toJson() {
		// The cached string is returned as it is until a store, remove or fromJson call clears it.
		if (cachedJson != null)
			return cachedJson;
		JSONObject retVal = new JSONObject();
		JSONArray asymmetricKeysArray = new JSONArray();
		// Handles come from the map, but the algorithm and the pair are read from preferences for
		// each handle.
		for (String handle : asymmetricKeys.keySet()) {
			String algorithm = getKeyAlgorithm(handle);
			if (algorithm.equalsIgnoreCase("RSA")) {
				KeyPair keyPair = preferences.getKeyPair(handle,null);
				JSONObject pairObject = new JSONObject();
				try {
					pairObject.put("handle", handle);
					pairObject.put("algorithm", algorithm);
					// For RSA keys, getEncoded yields X.509 SubjectPublicKeyInfo for the public
					// key and PKCS#8 for the private key, which are the formats fromJson decodes.
					byte[] encodedBytes = keyPair.getPublic().getEncoded();
                    pairObject.put("public", SCUtils.asHex(encodedBytes));
					encodedBytes = keyPair.getPrivate().getEncoded();
                    pairObject.put("private",	SCUtils.asHex(encodedBytes));
					asymmetricKeysArray.put(pairObject);
				} catch (JSONException e) {
					ThreadLogger.logErrorWithThrowable(e, "KeyManager",
							"Unable to convert asymmetric keys to JSON");
				}
			} else {
				ThreadLogger
						.logError(
                                "KeyManager",
								"KeyManager.asJSON(): Only RSA asymmetric keys are currently supported");
			}
		}
		try {
			// The output has the shape {"asymmetricKeys":[{handle, algorithm, public, private}],
			// "symmetricKeys":[{handle, symmetricKey}]}, with the key material written as hex
			// strings.
			retVal.put("asymmetricKeys", asymmetricKeysArray);
		} catch (JSONException e) {
			ThreadLogger.logErrorWithThrowable(e, "KeyManager",
					"Unable to save asymmetric keys in JSON format");
		}

		JSONArray symmetricKeysArray = new JSONArray();
		for (String handle : symmetricKeys.keySet()) {
			// Load into encrypted preferences, then pull it back out
			preferences.putKey(handle,symmetricKeys.get(handle));
			// The exported bytes are the ones read back from preferences after the write above,
			// not the map value directly.
			byte[] key = preferences.getkey(handle, null);
			JSONObject nextKeyObject = new JSONObject();
			try {
				nextKeyObject.put("handle", handle);
				nextKeyObject.put("symmetricKey", SCUtils.asHex(key));
				symmetricKeysArray.put(nextKeyObject);
			} catch (JSONException e) {
				ThreadLogger.logErrorWithThrowable(e, "KeyManager", "Unable to convert symmetric keys to JSON");
			}
		}
		try {
			retVal.put("symmetricKeys", symmetricKeysArray);
		} catch (JSONException e) {
			ThreadLogger.logErrorWithThrowable(e, "KeyManager",
					"Unable to save symmetric keys in JSON format");
		}
		// The string is cached even when some entries were skipped because of errors.
		cachedJson = retVal.toString();
		return cachedJson;
	}


	public void fromJson(JSONObject json) {
		// invalidate the cache if this instance has new keys
		cachedJson = null;

		// A missing or non-array "asymmetricKeys" value skips this section. Non-object elements
		// are skipped quietly.
		Object value = json.opt("asymmetricKeys");
		if (value instanceof JSONArray) {
			final JSONArray arrayValue = (JSONArray) value;
			for (int i = 0; i < arrayValue.length(); i++) {
				Object objVal = arrayValue.opt(i);
				if (objVal instanceof JSONObject) {
					final JSONObject objValue = (JSONObject) objVal;
					String handle = objValue.optString("handle");
					String algorithm = objValue.optString("algorithm");
					// Only RSA entries are restored. Entries with other algorithms are logged and
					// skipped.
					if (algorithm.equalsIgnoreCase("RSA")) {
						String publicHexString = objValue.optString("public");
						String privateHexString = objValue.optString("private");
						PublicKey publicKey = null;
						PrivateKey privateKey = null;
						try {
							// The private key is decoded from PKCS#8 hex and the public key from
							// X.509 hex, matching what toJson writes.
							KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
							EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(
									SCUtils.fromHex(privateHexString));
							privateKey = keyFactory.generatePrivate(privateKeySpec);
							EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
									SCUtils.fromHex(publicHexString));
							publicKey = keyFactory.generatePublic(publicKeySpec);
							KeyPair keyPair = new KeyPair(publicKey, privateKey);
							// Entries keep the handle given in the JSON, so a matching existing
							// handle is overwritten in both the map and preferences. Keys not
							// named in the JSON are left in place.
							asymmetricKeys.put(handle, keyPair);
							preferences.putKeyPair(handle, keyPair);
						} catch (Exception e) {
							// A decoding failure skips this entry and is logged at info level.
							// Loading continues with the rest.
							ThreadLogger.logInfoArgs("KeyManager", "Failed to load asymmetric key with handle {}: {}", handle, e.toString());
						}
					} else {
						ThreadLogger.logError(
								"KeyManager",
								"KeyManager.fromJSON(): Only RSA asymmetric keys are currently supported.");
					}
				}
			}
		}

		value = json.opt("symmetricKeys");
		if (value instanceof JSONArray) {
			final JSONArray arrayValue = (JSONArray) value;
			for (int i = 0; i < arrayValue.length(); i++) {
				Object objVal = arrayValue.opt(i);
				if (objVal instanceof JSONObject) {
					final JSONObject objValue = (JSONObject) objVal;
					String handle = objValue.optString("handle");
					String keyString = objValue.optString("symmetricKey");
					try {
						// A fromHex failure is caught per entry, so one bad key does not stop the
						// others from loading.
						byte[] key = SCUtils.fromHex(keyString);
						symmetricKeys.put(handle, key);
						preferences.putKey(handle,key);
					} catch (Exception e) {
						ThreadLogger.logErrorWithThrowableArgs(e, "KeyManager",
								"Failed to load symmetric key with handle: {} -> {}", handle, e.toString());
					}
				}
			}
		}
	}

	/**
	 * Symmetric algorithms (AES, DES, DESede) support NoPadding only; RSA
	 * encrypts with the public key of the key pair.
	 * 
	 * @return encrypted bytes, or null on failure
	 */
	public byte[] encryptData(String handle, String transformation, byte[] data) {
		// AES, DES and DESede all end in encryptSymmetric with a null IV. As a result, CBC
		// transformations return null here, and an IV has to go through encryptDataIv.
		String[] parts = parseTransformation(transformation);
		byte[] result = null;

		if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptData() alg=AES");
			result = encryptAes(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptData() alg=DES");
			result = encryptSymmetric(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptData() alg=DESede");
			result = encryptDes3(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("RSA")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptData() alg=RSA");
			// The pair is read from preferences. The whole transformation, such as
			// "RSA/ECB/PKCS1Padding", goes to Cipher.getInstance, and the public key encrypts.
			KeyPair pair = preferences.getKeyPair(handle,null);
			if (pair == null)
				return null;
			try {
				Cipher cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
				// A failure is logged, and result stays null.
				result = cipher.doFinal(data);
			} catch (Exception ex) {
				ThreadLogger.logErrorWithThrowable(ex, "KeyManager", "Error while encrypting data");
			}
		} else if (parts[0].equalsIgnoreCase("ECC")) {
			// ECC is only logged, and null is returned.
			ThreadLogger.logError("KeyManager", "KeyManager.encryptData() alg=ECC");
		} else {
			ThreadLogger.logErrorArgs("KeyManager", "KeyManager.encryptData() unknown alg={}",
					parts[algorithmIndex]);
		}

		return result;
	}

	public byte[] encryptDataIv(String handle, String transformation, byte[] data, byte[] iv) {
		ThreadLogger.logInfoArgs("KeyManager", "KeyManager.encryptDataIv() transformation={}",
				transformation);

		// This is the same routing as encryptData without RSA or ECC, with the caller's IV passed
		// through to encryptSymmetric.
		String[] parts = parseTransformation(transformation);
		byte[] result = null;

		if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptDataIv() alg=AES");
			result = encryptAes(handle, transformation, data, iv);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptDataIv() alg=DES");
			result = encryptDes(handle, transformation, data, iv);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.encryptDataIv() alg=DESede");
			result = encryptDes3(handle, transformation, data, iv);
		} else {
			ThreadLogger.logErrorArgs("KeyManager", "KeyManager.encryptDataIv() unknown alg={}",
					parts[algorithmIndex]);
		}

		return result;
	}

	/**
	 * Symmetric algorithms are decrypted without an IV (ECB); RSA decrypts
	 * with the private key and left-pads the result to the modulus length.
	 * 
	 * @return decrypted bytes, or null on failure
	 */
	public byte[] decryptData(String handle, String transformation, byte[] data) {
		String[] parts = parseTransformation(transformation);
		byte[] result = null;

		if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.decryptData() alg=AES");
			// All three symmetric algorithms decrypt with a null IV. ECB can succeed, CBC is
			// rejected, and other modes return null inside decryptSymmetric.
			result = decryptSymmetric(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.decryptData() alg=DES");
			result = decryptSymmetric(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			ThreadLogger.logInfo("KeyManager", "KeyManager.decryptData() alg=DESede");
			result = decryptSymmetric(handle, transformation, data, null);
		} else if (parts[algorithmIndex].equalsIgnoreCase("RSA")) {
			KeyPair pair = preferences.getKeyPair(handle,null);
			if (pair == null) {
				ThreadLogger.logErrorArgs("KeyManager", "Could not find key handle: {}",
								  handle);
				return null;
			}
			try {
				Cipher cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
				result = cipher.doFinal(data);
				RSAPublicKey rsaPublicKey = (RSAPublicKey) pair.getPublic();
				// The output is left-padded with zeros to the modulus length in bytes. For
				// example, a 2048-bit modulus gives 256 bytes, so a 200-byte plaintext is copied
				// to offset 56 and the first 56 bytes stay zero.
				int keyLengthInBits = rsaPublicKey.getModulus().bitLength();
				int keyLengthInBytes = keyLengthInBits / 8;
				byte[] paddedResult = new byte[keyLengthInBytes];
				// If the plaintext were longer than keyLengthInBytes, the negative offset would
				// make arraycopy throw, and the catch would return null.
				System.arraycopy(result, 0, paddedResult, keyLengthInBytes - result.length,
						result.length);
				result = paddedResult;
			} catch (Exception ex) {
				ThreadLogger.logErrorWithThrowable(ex, "KeyManager", "Error while decrypting data");
				return null;
			}
		} else if (parts[0].equalsIgnoreCase("ECC")) {
			// ECC decryption is not supported
		}
		return result;
	}

	/**
	 * Computes a DESede or AES CMAC over iv followed by data, or encrypts
	 * them with AES/CBC/NOPADDING under a zero IV.
	 *
	 * @return mac, or null on failure
	 */
	public byte[] cmacData(String handle, String transformation, byte[] data, byte[] iv) {
		ThreadLogger.logInfo("KeyManager", "KeyManager.cmacData()");
		String[] parts = parseTransformation(transformation);
		byte[] result = null;
		byte[] key = null;
		Cipher cipher = null;
		CmacMac cmac = null;
		// This all-zero 16-byte IV is used only by the AES/CBC/NOPADDING branch. The iv argument
		// is fed in as the first input, not used as the cipher IV.
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);

		// A missing handle gives null, and building the key spec from it then throws inside the
		// try below, so the method returns null.
		key = preferences.getkey(handle, null);
		SecretKeySpec keySpec = null;

		try {
			// The DESede CMAC is chosen by "DESedeCMac" or by "DES/CMAC". A 16-byte key is
			// expanded to 24 bytes by desedeKey.
			if (parts[cmacAlgorithmIndex].equalsIgnoreCase("DESedeCMac")
					|| (parts[cmacAlgorithmIndex].equalsIgnoreCase("DES") && parts[cmacModeIndex]
							.equalsIgnoreCase("CMAC"))) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.cmacData() alg=DESedeCMac");
				keySpec = desedeKey(key);
				cmac = new CmacMac("DESede");
			} else if (parts[cmacAlgorithmIndex].equalsIgnoreCase("AESCMac")
					|| (parts[cmacAlgorithmIndex].equalsIgnoreCase("AES") && parts[cmacModeIndex]
							.equalsIgnoreCase("CMAC"))) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.cmacData() alg=AESCMac");
				keySpec = aesKey(key);
				cmac = new CmacMac("AES");
			} else if (transformation.equalsIgnoreCase("AES/CBC/NOPADDING")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.cmacData() alg=AES/CBC/NOPADDING");
				keySpec = aesKey(key);
				cipher = Cipher.getInstance("AES/CBC/NOPADDING");
			} else {
				ThreadLogger.logInfoArgs("KeyManager", "KeyManager.cmacData() unknown algorithm: {}",
						transformation);
				return result;
			}
		} catch (Exception ex) {
			ThreadLogger
					.logErrorWithThrowableArgs(ex,
                            "KeyManager",
							"KeyManager.cmacData() exception getting crypto instance for: {}",
							transformation);
			return result;

		}

		ThreadLogger.logInfo("KeyManager", "KeyManager.cmacData() cipher fetched");
		try {
			if (cipher != null) {
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				// The output of update(iv) is discarded, but it advances the CBC chain, so only
				// data's ciphertext is returned. iv and data together must fill whole 16-byte
				// blocks. For example, a 16-byte iv and 32 bytes of data return 32 bytes, and the
				// last 16 are the CBC-MAC over iv followed by data.
				cipher.update(iv);
				result = cipher.doFinal(data);
			} else if (cmac != null) {
				// The MAC covers iv followed by data, in that order. iv must be non-null, since
				// its length is read.
				cmac.engineInit(keySpec, null);
				cmac.engineUpdate(iv, 0, iv.length);
				cmac.engineUpdate(data, 0, data.length);
				result = cmac.engineDoFinal();
			}
		} catch (Exception ex) {
			ThreadLogger.logErrorWithThrowableArgs(ex,
                    "KeyManager",
					"KeyManager.cmacData() exception calculating CMAC for: {}", transformation);
		}

		return result;
	}

	/**
	 * Computes an HMAC over iv followed by data, truncated to the requested
	 * size. The transformation has the form hash/HMAC/bits.
	 *
	 * @return mac, or null on failure
	 */
	public byte[] hmacData(String handle, String transformation, byte[] data, byte[] iv) {
		ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData()");
		String[] parts = parseTransformation(transformation);
		// The handle and data must be non-empty. An empty iv simply adds nothing to the MAC.
		if (handle == null || handle.length() == 0 || data == null || data.length == 0) {
			ThreadLogger.logError("KeyManager", "KeyManager.hmacData():  Missing required parameters");
			return null;
		}

		byte[] result = null;

		// A second segment other than HMAC returns null without logging.
		if (!parts[hmacTypeIndex].equalsIgnoreCase("HMAC")) {
			return result;
		}

		byte[] key = preferences.getkey(handle, null);
		if (key == null) {
			ThreadLogger.logErrorArgs("KeyManager", "Could not find key handle: {}", handle);
			return result;
		}
		SecretKeySpec keySpec;
		Mac mac;
		String algorithm;
		int macSize = 0;
		// The bit length comes from the third segment. If it is missing, parts[2] is "" and
		// parseInt throws a NumberFormatException that is not caught here. For example,
		// "SHA512/HMAC/256" asks for 32 of the 64 bytes.
		int desiredMacSize = Integer.parseInt(parts[hmacLengthIndex]) / 8;
		try {

			if (parts[hmacHashIndex].equalsIgnoreCase("SHA256")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=SHA256");
				algorithm = "HmacSHA256";
				keySpec = hmacSha256Key(key);
				macSize = 256 / 8;
			} else if (parts[hmacHashIndex].equalsIgnoreCase("SHA512")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=SHA512");
				algorithm = "HmacSHA512";
				keySpec = hmacSha512Key(key);
				macSize = 512 / 8;
			} else if (parts[hmacHashIndex].equalsIgnoreCase("SHA384")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=SHA384");
				algorithm = "HmacSHA384";
				keySpec = hmacSha384Key(key);
				macSize = 384 / 8;
			} else if (parts[hmacHashIndex].equalsIgnoreCase("SHA224")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=SHA224");
				algorithm = "HmacSHA224";
				keySpec = hmacSha224Key(key);
				macSize = 224 / 8;
			} else if (parts[hmacHashIndex].equalsIgnoreCase("SHA1")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=SHA1");
				algorithm = "HmacSHA1";
				keySpec = hmacSha1Key(key);
				macSize = 160 / 8;
			} else if (parts[hmacHashIndex].equalsIgnoreCase("MD5")) {
				ThreadLogger.logInfo("KeyManager", "KeyManager.hmacData() alg=MD5");
				algorithm = "HmacMD5";
				keySpec = md5Key(key);
				macSize = 128 / 8;
			} else {
				ThreadLogger.logInfoArgs("KeyManager", "KeyManager.hmacData() unknown algorithm: {}",
						parts[hmacHashIndex]);
				return result;
			}

			mac = Mac.getInstance(algorithm);
		} catch (NoSuchAlgorithmException ex) {
			ThreadLogger.logErrorWithThrowableArgs(ex,
                    "KeyManager",
					"KeyManager.hmacData() exception getting crypto instance for: {}",
					transformation);
			return result;
		}

		// An output shorter than half the hash length is only logged, and the MAC is still
		// computed.
		if (desiredMacSize < macSize / 2) {
			ThreadLogger.logError("KeyManager",
					"Requested HMAC output size is less than half of hash length.");
		}

		// An output longer than the hash cannot be met by truncation, so null is returned.
		if (desiredMacSize > macSize) {
			ThreadLogger.logError("KeyManager",
					"Requested HMAC output size is larger than the hash length.");
			return null;
		}

		byte[] notTruncated = null;
		result = new byte[desiredMacSize];
		try {
			mac.init(keySpec);
			mac.update(iv, 0, iv.length);
			mac.update(data, 0, data.length);
			notTruncated = mac.doFinal();
			// Truncation keeps the leading desiredMacSize bytes of the full MAC.
			for (int j = 0; j < desiredMacSize; j++) {
				result[j] = notTruncated[j];
			}
		} catch (InvalidKeyException e) {
			ThreadLogger.logErrorWithThrowableArgs(e,
                    "KeyManager",
					"KeyManager.hmacData() exception calculating HMAC for: {}", transformation);
		}

		return result;
	}

	/**
	 * CBC-MAC with DESede over the data padded with 0x80 and zero bytes to a
	 * multiple of 8 bytes.
	 *
	 * @return mac 8 bytes long, or null on failure
	 */
	public byte[] retailMac(String handle, byte[] data) {
		// A missing handle makes desedeKey throw before the try, so that exception reaches the
		// caller instead of producing null.
		byte[] key = preferences.getkey(handle, null);
		SecretKeySpec keySpec = desedeKey(key);
		Cipher cipher;

		// padded data should be in this byte array
		int cryptoLength = data.length + 1;
		while (cryptoLength % 8 != 0) {
			cryptoLength++;
		}

		int blocks = cryptoLength / 8;
		int paddedLength = cryptoLength - data.length;

		byte[] paddedData = new byte[cryptoLength];

		System.arraycopy(data, 0, paddedData, 0, data.length);
		paddedData[data.length] = (byte) 0x80;
		for (int i = 1; i < paddedLength; i++) {
			paddedData[data.length + i] = 0x0;
		}

		byte[] xorResult = new byte[8];
		try {
			// Each block is encrypted in ECB mode after being XORed by hand with the previous
			// result. Starting from zeroBlock, this is DESede CBC with a zero IV, and the last
			// output is the MAC.
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			// chaining starts from a zero block
			System.arraycopy(zeroBlock, 0, xorResult, 0, 8);

            byte [] singleBlock = new byte [8];
			for (int i = 0; i < blocks; i++) {
				System.arraycopy(paddedData, i * 8, singleBlock, 0, 8);
				for(int j = 0; j < 8; j++) {
					singleBlock[j] ^= xorResult[j];	
				}
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				xorResult = cipher.doFinal(singleBlock);
			}

		} catch (Exception e) {
			ThreadLogger.logErrorWithThrowable(e, "KeyManager",
					"Error signing authentication cryptograms");
			return null;
		}
		return xorResult;
	}

	/**
	 * Chains the data with single DES (left key half) in CBC mode starting
	 * from sscBytes, and encrypts the last block with the full DESede key.
	 *
	 * @return mac 8 bytes long, or null on failure
	 */
	public byte[] macApdus(String handle, byte [] retailMacData, byte[] sscBytes) {
		// A missing handle makes arraycopy throw before the try, so the caller receives the
		// exception. The key must be at least 8 bytes long.
		byte[] key = preferences.getkey(handle, null);
		byte[] leftKey = new byte[8];
		// The left 8 bytes form the single-DES key for every block except the last. The whole key,
		// expanded by desedeKey when it is 16 bytes, is used for the last block.
		System.arraycopy(key, 0, leftKey, 0, 8);
		SecretKeySpec leftSpec = desKey(leftKey);
		SecretKeySpec fullKeySpec = desedeKey(key);
		Cipher cipher;
		int count = 0;

		try {
		    cipher = Cipher.getInstance("DES/CBC/NoPadding");
			// sscBytes is the IV of the chain, so it is mixed into the first block and must be 8
			// bytes.
			cipher.init(Cipher.ENCRYPT_MODE, leftSpec,new IvParameterSpec(sscBytes));

			// Every block except the final two is passed through update. Their output is
			// discarded, but the cipher keeps the chaining value.
			while((retailMacData.length - count) > 16) {
				cipher.update(retailMacData,count,8);
				count += 8;
			}
			byte[] penultimateBlock = null;
			// With 24 bytes, block 0 goes through update, block 1 through doFinal giving C1, and
			// the last step below encrypts block 2 XOR C1. With only 8 bytes there is no earlier
			// block, so sscBytes itself becomes the chaining value.
			if((retailMacData.length - count) > 8) {
			 	penultimateBlock = cipher.doFinal(retailMacData, count, 8);
				count += 8;
			} else {
				penultimateBlock = sscBytes.clone();
			}

			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			// DESede CBC on one block with this IV computes 3DES(last block XOR penultimateBlock).
			cipher.init(Cipher.ENCRYPT_MODE, fullKeySpec, new IvParameterSpec(penultimateBlock));

			// Input is expected to be padded already to a multiple of 8. For example, with 20
			// bytes the final read runs past the end, throws, and the method returns null.
			byte[] retVal = cipher.doFinal(retailMacData, count, 8);
			return retVal;
		} catch (Exception e) {
			ThreadLogger.logErrorWithThrowable(e, "KeyManager", "Error MACing APDUs");
			return null;
		}
	}


	/**
	 * Decrypts symmetric data with the supplied IV
	 *
	 * @return decrypted data
	 */
	public byte[] decryptDataIv(String handle, String transformation, byte[] data, byte[] iv) {
		String[] parts = parseTransformation(transformation);
		byte[] result = null;

		// An unknown algorithm returns null without logging.
		if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			result = decryptAes(handle, transformation, data, iv);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			result = decryptDes(handle, transformation, data, iv);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			result = decryptDes3(handle, transformation, data, iv);
		}

		return result;
	}

	/**
	 * Splits a transformation into algorithm, mode and padding (empty when absent)
	 */
	private static String[] parseTransformation(String transformation) {
		// Missing segments become empty strings, and extra segments are ignored. For example,
		// "AES" gives {"AES", "", ""}, and "AES/CBC/NoPadding" gives {"AES", "CBC", "NoPadding"}.
		String[] parts = transformation.split("/");
		String algorithm = parts[algorithmIndex];
		String mode = "";
		String padding = "";
		if (parts.length > 1) {
			mode = parts[modeIndex];
			if (parts.length > 2) {
				padding = parts[paddingIndex];
			}
		}
		return new String[] { algorithm, mode, padding };
	}

	private static SecretKeySpec desKey(byte[] keyBytes) {
		// Keys longer than 8 bytes are cut to their first 8. For example, a 16-byte double-length
		// key uses its left half.
		if (keyBytes.length > 8) {
			byte[] subKey = new byte[8];
			System.arraycopy(keyBytes, 0, subKey, 0, 8);
			 return new SecretKeySpec(subKey, "DES");
		} else {
		return new SecretKeySpec(keyBytes, "DES");
		}
	}

	private static SecretKeySpec md5Key(byte[] md5Bytes) {
		return new SecretKeySpec(md5Bytes, "HmacMD5");
	}

	private static SecretKeySpec desedeKey(byte[] keyBytes) {
		// If 128 bit (double key length), extract from this, compute 192 bit desede key
		if (keyBytes.length == 16) {
			// A 16-byte K1K2 key becomes the 24-byte K1K2K1. Any other length, such as 24, is
			// passed through unchanged.
			byte[] doubledKey = new byte[24];
			System.arraycopy(keyBytes, 0, doubledKey, 0, 16);
			System.arraycopy(keyBytes, 0, doubledKey, 16, 8);
			return new SecretKeySpec(doubledKey, "DESede");
		}
		return new SecretKeySpec(keyBytes, "DESede");
	}

	private static SecretKeySpec aesKey(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "AES");
	}

	private static SecretKeySpec hmacSha256Key(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "HmacSHA256");
	}

	private static SecretKeySpec hmacSha512Key(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "HmacSHA512");
	}

	private static SecretKeySpec hmacSha384Key(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "HmacSHA384");
	}
	
	private static SecretKeySpec hmacSha224Key(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "HmacSHA224");
	}

	private static SecretKeySpec hmacSha1Key(byte[] keyBytes) {
		return new SecretKeySpec(keyBytes, "HmacSHA1");
	}

	/**
	 * encryptDes, encryptDes3 and encryptAes forward unchanged, and encryptSymmetric derives the
	 * algorithm again from the transformation.
	 */
	private byte[] encryptDes(String handle, String transformation, byte[] data, byte[] iv) {
		return encryptSymmetric(handle, transformation, data, iv);
	}

	private byte[] encryptDes3(String handle, String transformation, byte[] data, byte[] iv) {
		return encryptSymmetric(handle, transformation, data, iv);
	}

	private byte[] encryptAes(String handle, String transformation, byte[] data, byte[] iv) {
		return encryptSymmetric(handle, transformation, data, iv);
	}

	/**
	 * Encrypts block-aligned data with NoPadding; CBC requires an IV
	 */
	private byte[] encryptSymmetric(String handle, String transformation, byte[] data, byte[] iv) {
		String[] parts = parseTransformation(transformation);
		// The padding segment must be NoPadding. "AES/ECB" has an empty padding segment, so it is
		// rejected here too.
		if (parts[paddingIndex].equalsIgnoreCase("NoPadding") == false) {
			ThreadLogger
					.logError("KeyManager",
							"encryptSymmetric() padding requested but not supported");
			return null;
		}
		// AES needs whole 16-byte blocks, and every algorithm needs whole 8-byte blocks. Empty
		// data passes both checks.
		if (parts[algorithmIndex].equalsIgnoreCase("AES") && (data.length % 16) != 0) {
			ThreadLogger.logErrorArgs("KeyManager", "encryptSymmetric() AES invalid length {}",
					data.length);
			return null;
		}
		if (data.length % 8 != 0) {
			ThreadLogger.logErrorArgs("KeyManager",
                    "encryptSymmetric() DES/DESede invalid length ", data.length);
			return null;
		}
		if (parts[modeIndex].equalsIgnoreCase("CBC") && iv == null) {
			ThreadLogger.logError("KeyManager", "encryptSymmetric() CBC requested but IV not supplied");
			return null;
		}

		byte[] result = null;
		byte[] keyBytes = preferences.getkey(handle, null);
		// A missing handle returns null without logging.
		if (keyBytes == null) {
			return result;
		}

		SecretKeySpec keySpec;
		Cipher cipher = null;

		if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			keySpec = desedeKey(keyBytes);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			keySpec = desKey(keyBytes);
		} else if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			keySpec = aesKey(keyBytes);
		} else {
			return result;
		}

		try {
			// Supplying an IV with an ECB transformation makes init throw. The exception is caught
			// below, and null is returned.
			if (iv != null) {
				ThreadLogger.logInfo("KeyManager", "encryptSymmetric() init with IV");
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			} else {
				ThreadLogger.logInfo("KeyManager", "encryptSymmetric() init without IV");
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			}
			
			ThreadLogger.logInfo("KeyManager", "encryptSymmetric() encrypting");
			result = cipher.doFinal(data);
		} catch (Exception ex) {
			ThreadLogger.logErrorWithThrowable(ex, "KeyManager","Error while encrypting symmetric data");
		}

		return result;
	}

	private byte[] decryptDes(String handle, String transformation, byte[] data, byte[] iv) {
		return decryptSymmetric(handle, transformation, data, iv);

	}

	private byte[] decryptDes3(String handle, String transformation, byte[] data, byte[] iv) {
		return decryptSymmetric(handle, transformation, data, iv);
	}

	private byte[] decryptAes(String handle, String transformation, byte[] data, byte[] iv) {
		return decryptSymmetric(handle, transformation, data, iv);
	}

	/**
	 * Decrypts block-aligned data in CBC (IV required) or ECB mode
	 */
	private byte[] decryptSymmetric(String handle, String transformation, byte[] data, byte[] iv) {
		// Unlike encryptSymmetric, no padding check is made here, so the transformation's padding
		// is left to the Cipher.
		String[] parts = parseTransformation(transformation);
		if (parts[algorithmIndex].equalsIgnoreCase("AES") && (data.length % 16) != 0) {
			return null;
		}
		if (data.length % 8 != 0) {
			return null;
		}
		if (parts[modeIndex].equalsIgnoreCase("CBC") && iv == null) {
			return null;
		}

		byte[] result = null;
		byte[] keyBytes = preferences.getkey(handle, null);
		if (keyBytes == null) {
			return result;
		}

		SecretKeySpec keySpec;
		Cipher cipher = null;
		if (parts[algorithmIndex].equalsIgnoreCase("DESede")) {
			keySpec = desedeKey(keyBytes);
		} else if (parts[algorithmIndex].equalsIgnoreCase("DES")) {
			keySpec = desKey(keyBytes);
		} else if (parts[algorithmIndex].equalsIgnoreCase("AES")) {
			keySpec = aesKey(keyBytes);
		} else {
			return result;
		}

		try {
			// The mode decides how the IV is used. CBC requires it, ECB ignores it, and any other
			// mode returns null.
			if (parts[modeIndex].equalsIgnoreCase("CBC")) {
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			} else if (parts[modeIndex].equalsIgnoreCase("ECB")) {
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
			} else {
				return result;
			}
			result = cipher.doFinal(data);
		} catch (Exception ex) {
			ThreadLogger.logErrorWithThrowable(ex, "KeyManager","Error decrypting symmetric data");
		}

		return result;
	}
}
