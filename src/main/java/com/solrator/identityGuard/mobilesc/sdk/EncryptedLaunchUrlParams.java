/*
 * Holds the encrypted payload and MAC of a secure launch link and, given a password, turns them
 * into activation or update parameters. decryptUsingPassword derives key material with PBKDF2 from
 * the password and an 8-byte salt taken from the decoded payload. decryptPayload then splits that
 * material and checks a truncated HMAC-SHA256 over the action and the payload. Only if the MAC
 * matches does it decrypt with AES-CBC and parse the plaintext as JSON. The crypto helpers log any
 * failure they catch and return null, so a failure at any stage ends in a null result from
 * decryptUsingPassword.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.util.Base64;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Pbkdf2KeyDerivation;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EncryptedLaunchUrlParams defines the functionality that can be
 * implemented on an encrypted launch URL.
 */
public class EncryptedLaunchUrlParams extends LaunchUrlParams
{
	/**
	 * Base64 text whose decoded bytes are an 8-byte salt followed by the AES ciphertext; the MAC
	 * covers its URL-encoded form, so it must be kept exactly as received.
	 */
	private String mEncrypted;

	/**
	 * Expected Base64 of the first 12 HMAC bytes, compared as a string with the trimmed computed
	 * value, so it must carry no trailing line break.
	 */
	private String mMac;

	void setEncrypted(String encrypted)
	{
		mEncrypted = encrypted;
	}

	public String getEncrypted()
	{
		return mEncrypted;
	}

	void setMac(String mac)
	{
		mMac = mac;
	}

	public String getMac()
	{
		return mMac;
	}

	/**
	 * Builds the exact string the MAC covers. For example, action "otasecupdate" and enc "a+b="
	 * give "action=otasecupdate&enc=a%2Bb%3D": the enc part is URL-encoded but the action is not.
	 * Changing either rule changes every computed MAC. If encoding throws, the partial
	 * "action=...&" string is returned.
	 */
	private String buildMacInput()
	{
		String result = "";
		try
		{
			result = "action=" + getAction() + "&";
			result = result + "enc=" + URLEncoder.encode(getEncrypted(), "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", "Error encoding string to MAC.");
		}
		return result;
	}

	/**
	 * Returns Base64 of the first 12 of the 32 HMAC-SHA256 bytes. Twelve bytes encode to exactly
	 * 16 characters with no '=' padding, but Base64.DEFAULT appends a line break, which
	 * decryptPayload trims. Returns null after logging if the key or algorithm is rejected.
	 */
	private String computeMac(byte[] secretKey, String data)
    {
    	String result = null;
    	String errorMsg = "Unsupported encoding.";
    	try
    	{
	        Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret = new SecretKeySpec(secretKey, "HmacSHA256");
	        mac.init(secret);

	        byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
	        byte[] truncatedDigest = Arrays.copyOfRange(digest, 0, 12);
	        result = new String(Base64.encode(truncatedDigest, Base64.DEFAULT));
    	}
    	catch (InvalidKeyException e)
    	{
        	errorMsg = "Invalid HMAC key";
        	ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
    	}
    	catch (NoSuchAlgorithmException e)
    	{
        	errorMsg = "Invalid algorithm";
        	ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
    	}
    	catch (UnsupportedEncodingException e)
    	{
       		ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
    	}

    	return result;
    }

	/**
	 * Runs PBKDF2 with 1000 iterations over the password bytes and salt, asking for length 64,
	 * which decryptPayload slices as 64 bytes of key material. The UTF-8 decode of the input only
	 * gates the derivation. If that decode fails, or the derivation throws a RuntimeException, the
	 * method returns null.
	 */
	private byte[] deriveKey(byte[] encoded, byte[] salt)
	{
		String encodedString = null;
		try
		{
			encodedString = new String(encoded, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			String errorMsg = "Unsupported encoding for encoded data";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}

		byte[] keyBytes = null;
		if (encodedString != null)
		{
			try
			{
				Pbkdf2KeyDerivation kdf = new Pbkdf2KeyDerivation();
				keyBytes = kdf.deriveKey(encoded, salt, 1000, 64);
				SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
				keyBytes = key.getEncoded();
			}
			catch (RuntimeException e)
			{
				String errorMsg = "kdf call failed";
				ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
				keyBytes = null;
			}
		}

		return keyBytes;
	}

	/**
	 * Decrypts with AES in CBC mode with PKCS5 padding; the key length selects the AES variant,
	 * and decryptPayload passes a 16-byte key and a 16-byte IV. Every cipher exception is logged
	 * and yields null.
	 */
	private byte[] decryptAes(byte[] encKey, byte[] iv, byte[] ciphertext)
	{
		byte[] decryptedText = null;
		String errorMsg = "Invalid padding.";
		try
		{
			SecretKeySpec encKeySpec = new SecretKeySpec(encKey, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec, ivSpec);
			decryptedText = cipher.doFinal(ciphertext);
		}
		catch (NoSuchAlgorithmException e)
		{
			errorMsg = "Invalid cipher algorithm.";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		catch (NoSuchPaddingException e)
		{
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			errorMsg = "Error initializing cipher.";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		catch (InvalidKeyException e)
		{
			errorMsg = "Error initializing cipher.";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		catch (BadPaddingException e)
		{
			errorMsg = "Error decrypting message.";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		catch (IllegalBlockSizeException e)
		{
			errorMsg = "Error decrypting message.";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		return decryptedText;
	}

	private byte[] deriveKeyFromPassword(String password)
	{
		byte[] keyBytes = null;
		try
		{
			// The salt is the first 8 bytes of the decoded payload; decryptPayload skips the same
			// prefix before decrypting.
			byte[] encoded = Base64.decode(getEncrypted().getBytes("UTF-8"), Base64.DEFAULT);
			byte[] salt = Arrays.copyOfRange(encoded, 0, 8);
			byte[] encodedPwd = password.getBytes("UTF-8");
			keyBytes = deriveKey(encodedPwd, salt);
		}
		catch (UnsupportedEncodingException e)
		{
			String errorMsg = "Unsupported encoding for encoded data";
			ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
		}
		return keyBytes;
	}

	/**
	 * keyData is expected to hold 64 bytes: bytes 0-15 are the AES key, 16-47 the 32-byte HMAC key
	 * and 48-63 the IV. The IV therefore comes from the password derivation, not from the payload.
	 */
	private JSONObject decryptPayload(byte[] keyData)
	{
		// decrypt encrypted launch URL
		byte[] encKey = Arrays.copyOfRange(keyData, 0, 16);
		byte[] intKey = Arrays.copyOfRange(keyData, 16, 48);
		byte[] iv = Arrays.copyOfRange(keyData, 48, 64);

		String result = null;

		// check the MAC
		String encMac = buildMacInput();
		// The MAC is verified before any decryption, so a wrong password or an altered link stops
		// here and never reaches the cipher.
		String computedMac = computeMac(intKey, encMac);
		if (computedMac != null)
		{
			// drop the trailing line break added by the Base64 encoding
			computedMac = computedMac.trim();
			computedMac.replaceAll("\\p{C}", "");
			// A plain string comparison with the provided MAC; a null stored MAC simply fails the
			// match.
			if (computedMac.equals(getMac()))
			{
				String decrypted = null;
				try
				{
					byte[] encoded = Base64.decode(getEncrypted().getBytes("UTF-8"), Base64.DEFAULT);
					// Skips the 8-byte salt; the remainder must be a multiple of the 16-byte AES
					// block for CBC decryption to succeed.
					byte[] ciphertext = Arrays.copyOfRange(encoded, 8, encoded.length);
					byte[] decryptedText = decryptAes(encKey, iv, ciphertext);
					if (decryptedText != null)
					{
						decrypted = new String(decryptedText, "UTF-8");
						result = decrypted;
					}
				}
				catch (UnsupportedEncodingException e)
				{
					String errorMsg = "Unsupported encoding";
					ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", errorMsg);
				}
			}
			else
			{
				String error = "Computed MAC does not match the provided MAC.";
				ThreadLogger.logError("Entrust SC SDK", error);
			}
		}
		else
		{
			String error = "Failed to compute MAC based from encrypted URL.";
			ThreadLogger.logError("Entrust SC SDK", error);
		}

		JSONObject json = null;
		if (result != null)
		{
			try
			{
				// The plaintext must be a JSON object; malformed JSON is logged and yields null.
				json = new JSONObject(result);
			}
			catch (JSONException e)
			{
				String error = "Error parsing JSON string.";
				ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", error);
			}
		}

		return json;
	}

	/**
	 * Returns an ActivationLaunchUrlParams with action "otaregister" when this link's action is
	 * "otasecregister", compared ignoring case. Any other action yields an UpdateLaunchUrlParams
	 * with action "otasecupdate" that also carries "sernum". Both copy the scheme and read name,
	 * regurl, regpwd and scid from the JSON. A missing key throws JSONException, which is logged
	 * and gives null, as does any failure to verify or decrypt.
	 */
	public LaunchUrlParams decryptUsingPassword(String password)
	{
		byte[] keyData = deriveKeyFromPassword(password);

		JSONObject data = decryptPayload(keyData);
		if (data == null)
		{
			String errorMsg = "Provided password is incorrect or invalid or the link is corrupt.";
			ThreadLogger.logError("Entrust SC SDK", errorMsg);
			return null;
		}
		else
		{
			try
			{
				if (getAction().equalsIgnoreCase("otasecregister"))
				{
					// password was correct
					ActivationLaunchUrlParams params = new ActivationLaunchUrlParams();
					params.setAction("otaregister");

					// populate the other attributes
					params.setScheme(getScheme());
					params.setName(data.getString("name"));
					params.setRegistrationUrl(data.getString("regurl"));
					params.setRegistrationPassword(data.getString("regpwd"));
					params.setSmartCredentialId(data.getString("scid"));

					return params;
				}
				else
				{
					// password was correct
					UpdateLaunchUrlParams params = new UpdateLaunchUrlParams();
					params.setAction("otasecupdate");

					// populate the other attributes
					params.setScheme(getScheme());
					params.setName(data.getString("name"));
					params.setRegistrationUrl(data.getString("regurl"));
					params.setRegistrationPassword(data.getString("regpwd"));
					params.setSmartCredentialId(data.getString("scid"));
					params.setSerialNumber(data.getString("sernum"));

					return params;
				}
			}
			catch (JSONException e)
			{
				String error = "Error decoding secure launch link";
				ThreadLogger.logErrorWithThrowable(e, "Entrust SC SDK", error);
			}
		}
		return null;
	}
}
