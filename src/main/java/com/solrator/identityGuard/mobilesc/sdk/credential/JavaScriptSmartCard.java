/*
 * Bridges JavaScript running in a WebView to a native VirtualSmartCard. The page calls the
 * @JavascriptInterface methods. Most of them turn JSON integer-array arguments into bytes and pass
 * them to vCard or the JDK crypto classes. They answer later by building a JSON result and running
 * a triggerEventCallback script with an event name such as SCCrypto:encrypt. The page's own
 * replies (toolkit, reset, raw response, completion) are instead stored on the shared credential
 * under its monitor, which wakes threads waiting there. setVirtualCard has to install a card
 * before the storage and key entry points can use vCard, and scripts are run through runJavascript
 * so WebView loads happen on the right thread.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solrator.identityGuard.mobilesc.sdk.HashAlg;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserService;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptSmartCard {
	/**
	 * Shared with the caller. It supplies the WebView and handler used by runJavascript, plus the
	 * response fields and actionCompleted flag that the interface callbacks fill in. Its monitor
	 * is the lock for those fields.
	 */
	final JavaScriptCredential credential;
	/**
	 * Card that the storage and crypto entry points delegate to; null until setVirtualCard stores
	 * one.
	 */
	VirtualSmartCard vCard;
	
	/**
	 * Only keeps the credential; no card or page state is touched until setVirtualCard.
	 */
	public JavaScriptSmartCard(JavaScriptCredential c) {
		credential = c;
	}

	final void runJavascript(String script) {
		final String scriptToRun = "javascript:" + script;
		boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (isMainThread) {
			ThreadLogger.logInfo("JavaScriptSC", "Invoking JS from main event thread");
			credential.webView.loadUrl(scriptToRun);
		}
		else
		{
			credential.handler.post(new ForwardCommandRunnable(this, scriptToRun));
		}
	}
	
	/**
	 * Installs the card and pushes its saved JavaScript state into the page. If refresh is true
	 * and the same card is already installed, nothing is reloaded: actionCompleted is set
	 * directly, so a waiter sees completion without a round trip through the page. A null card
	 * still replaces the previous one before returning. A null or empty state is logged and no
	 * script runs.
	 */
	public void setVirtualCard(VirtualSmartCard vCard, boolean refresh)
	{
		if(refresh && this.vCard == vCard)
		{
			credential.actionCompleted.set(true);
			return;
		}
		this.vCard = vCard;
		if (vCard == null)
		{
			ThreadLogger.logError("JavaScriptSC", "Virtual Smart Card is null.");
			return;
		}
		
		ThreadLogger.logInfo("JavaScriptSC", "Retrieving state information.");
		String jsState = vCard.getJsState();
		if (jsState == null || jsState.length() <= 0)
		{
			ThreadLogger.logError("JavaScriptSC", "No state for JavaScript Smart Credential!");
			return;
		}
		
		ThreadLogger.logInfoArgs("JavaScriptSC","Loaded jsState of length: {}",jsState.length());
		
		// Backslashes and double quotes are escaped, so the state fits inside the double-quoted
		// JavaScript string literal built below.
		jsState = jsState.replace("\\", "\\\\").replace("\"", "\\\"");
		// With refresh, SmartcardToolkit.loadIdentity reloads state into a page that is already
		// initialised. Otherwise JSDecryptor.init gets a fixed literal, the escaped state and a
		// log-level string.
		if (refresh) {
			runJavascript("SmartcardToolkit.loadIdentity(\"" + jsState + "\")");
		} else {
			runJavascript("JSDecryptor.init(\"" + "ab56332eb3950a8c7b5895c2"
					+ "\", \"" + jsState + "\", \"INFO\")");
		}
	}
	
	/*
	 * Interfaces
	 */
	
	@JavascriptInterface
	public void logInfo(String arg) {
		// These three entry points let page scripts write to the native log under the JavaScriptSC
		// tag, with the text prefixed by "JS ->".
		ThreadLogger.logInfoArgs("JavaScriptSC", "JS -> {}", arg);
	}
	
	@JavascriptInterface
	public void logWarning(String arg) {
		ThreadLogger.logWarnArgs("JavaScriptSC", "JS -> {}", arg);
	}
	
	@JavascriptInterface
	public void logError(String arg) {
		ThreadLogger.logErrorArgs("JavaScriptSC", "JS -> {}", arg);
	}

	/**
	 * Stores the toolkit reply and wakes every thread waiting on the credential. notifyAll must be
	 * called while holding the monitor, and holding it also makes the field write visible to the
	 * woken waiter.
	 */
	@JavascriptInterface
	public void sendToolkitResponse(String arg) {
		synchronized (credential) {
			ThreadLogger.logInfoArgs("JavaScriptSC", "sendToolkitResponse thread ID is: {}", Thread.currentThread().getId());
			credential.toolkitResponse = arg;
			credential.notifyAll();
		}
	}
	
	/**
	 * Records the reset reply; notify wakes only one thread waiting on the credential.
	 */
	@JavascriptInterface
	public void resetCardComplete(String arg) {
		synchronized (credential) {
			credential.resetCardResponse = arg;
			credential.notify();
		}
	}
	
	/**
	 * Decodes a JSON integer array such as [1,2,3] into bytes, stores it as credential.response
	 * and wakes one waiter.
	 */
	@JavascriptInterface
	public void sendResponse(String responseString)
	{
		synchronized (credential) {
			credential.response = SCUtils.jsonIntArrayToByteArray(responseString);
			credential.notify();
		}
	}

	/**
	 * Marks the current action finished. The flag is set inside the monitor, so a waiter that
	 * checks it after waking cannot miss it, and notifyAll wakes all waiters.
	 */
	@JavascriptInterface
	public void notifyComplete() {
		synchronized (credential) {
			credential.actionCompleted.set(true);
			credential.notifyAll();
		}
	}
	
	/*
	 * Info and Storage API
	 */
	
	@JavascriptInterface
	public void saveState(String state){
		// Failures here are only logged. No callback reaches the page, so the page gets no signal
		// about whether the state was saved.
		try {
			vCard.saveState(state);
		} catch (Exception e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Failure while saving state: {} -> {}", e.toString(), Log.getStackTraceString(e));
		}
	}
	
	@JavascriptInterface
	public void putData(String dataJson)
	{
		// The card stores the bytes and returns a handle, which is reported to the page under
		// SCStorage:putData.
		byte[] data = SCUtils.jsonIntArrayToByteArray(dataJson);
		String handle = vCard.putData(data);
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("handle", handle);
			// Only double quotes are escaped, which lets the JSON text sit inside the second
			// double-quoted argument of triggerEventCallback. Every callback below uses the same
			// pattern.
			runJavascript("EntrustSC.triggerEventCallback(\"SCStorage:putData\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in putData: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void getData(String key)
	{
		// The stored bytes go back as a JSON integer array in the data field, and success is
		// reported as true without checking what the card returned.
		JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(vCard.getData(key));
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("data", json);
			runJavascript("EntrustSC.triggerEventCallback(\"SCStorage:getData\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in getData: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeData(String key)
	{
		// Unlike putData and getData, this sends no event back to the page.
		vCard.removeData(key);
	}
	
	@JavascriptInterface
	public void importKeyPair(String algorithm, int size, String keyMaterialJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "importKeyPair invoked");
		try
		{
			// The key material is passed to the card as a JSONArray, not converted to bytes.
			// Malformed JSON throws JSONException here; it is logged and the page receives no
			// callback.
			JSONArray json = new JSONArray(keyMaterialJson);
			
			String handle = vCard.keyOperationWithArray(algorithm, size, json);
			
			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("handle", handle);
			
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:importKeyPair\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch(JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in importKeyPair: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeKeyPair(String handle)
	{
		ThreadLogger.logInfo("JavaScriptSC", "removeKeyPair invoked");
		// Like removeData, this raises no event.
		vCard.removeKeyPair(handle);
	}
	
	@JavascriptInterface
	public void genKeyPair(String algorithm, int size, String optionsJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "genKeyPair invoked");
		
		// The options are decoded to bytes, the card generates the pair and returns a handle, and
		// the public key is then fetched by that handle.
		byte[] options = SCUtils.jsonIntArrayToByteArray(optionsJson);
		
		String handle = vCard.keyOperationWithBytes(algorithm, size, options);
		
		Key pubKey = vCard.getPublicKey(handle);
		
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("handle", handle);			
			// Only RSA keys get modulus and exponent fields; for other algorithms the page
			// receives just the handle. BigInteger.toByteArray gives big-endian two's-complement
			// bytes. So exponent 65537 becomes [1,0,1], and a 2048-bit modulus with its top bit
			// set gains a leading 0 byte, giving 257 bytes.
			if (pubKey.getAlgorithm().equals("RSA")) {
				RSAPublicKey rsaKey = (RSAPublicKey)pubKey;
				result.put("modulus", SCUtils.byteArrayToJsonSimpleIntArray(rsaKey.getModulus().toByteArray()));
				result.put("exponent", SCUtils.byteArrayToJsonSimpleIntArray(rsaKey.getPublicExponent().toByteArray()));
			}
			
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:genKeyPair\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in genKeyPair: {}", e.getMessage());
		}
	}
	
	/*
	 * SCCrypto Library
	 */
	
	@JavascriptInterface
	public void randomBytes(int length)
	{
		
		byte[] bytes = null;
		// bytes stays null for a negative length or when allocation fails, and that case is
		// reported as success false rather than thrown. A length of 0 passes and yields an empty
		// data array with success true.
		if (length >= 0) {
			try {
				bytes = new byte[length];
			} catch (OutOfMemoryError e) {
				ThreadLogger.logErrorArgs("JavaScriptSC", "Unable to allocate random bytes of length: {}", length);
			}
		} else {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Invalid random bytes length: {}", length);
		}
		
		JSONObject result = new JSONObject();
		try {
			if (bytes != null)
			{
				// The card fills all length bytes, starting at offset 0.
				vCard.fillRandomBytes(bytes, 0, length);
				
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(bytes);
				
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:randomBytes\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in randomBytes: {}", e.getMessage());
		}
		
	}
	
	@JavascriptInterface
	public void putSymmetricKey(String keyJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "putSymmetricKey invoked");
		byte[] key = SCUtils.jsonIntArrayToByteArray(keyJson);
		
		// The raw key bytes are handed to the card, which returns a handle. Only the handle is
		// sent back to the page, never the key bytes.
		String handle = vCard.processKeyBytes(key);
		
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("handle", handle);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:putSymmetricKey\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in putSymmetricKey: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void removeSymmetricKey(String keyHandle)
	{
		ThreadLogger.logInfo("JavaScriptSC", "removeSymmetricKey invoked");
		// The event reports success true as soon as this call returns; its outcome is not
		// inspected.
		vCard.removeSymmetricKey(keyHandle);
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:removeSymmetricKey\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in removeSymmetricKey: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void decrypt(String keyHandle, String algorithm, String ctJson)
	{
		byte[] ct = SCUtils.jsonIntArrayToByteArray(ctJson);
		
		// A null result from the card is the failure signal and becomes success false. Any
		// non-null result, even an empty one, is success true.
		byte[] pt = vCard.decryptData(keyHandle, algorithm, ct);
		
		JSONObject result = new JSONObject();
		try {
			if (pt != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(pt);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:decrypt\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in decrypt: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void decryptIv(String keyHandle, String algorithm, String ctJson, String ivJson)
	{
		byte[] ct = SCUtils.jsonIntArrayToByteArray(ctJson);
		
		byte[] iv = SCUtils.jsonIntArrayToByteArray(ivJson);
		
		// Same as decrypt, except the IV is decoded from its own JSON array and passed with the
		// ciphertext.
		byte[] pt = vCard.decryptDataIv(keyHandle, algorithm, ct, iv);
		
		JSONObject result = new JSONObject();
		try {
			if (pt != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(pt);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:decryptIv\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in decryptIv: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void encrypt(String keyHandle, String algorithm, String ptJson)
	{
		byte[] pt = SCUtils.jsonIntArrayToByteArray(ptJson);
		
		// Same null-means-failure rule as decrypt, applied to the ciphertext.
		byte[] ct = vCard.encryptData(keyHandle, algorithm, pt);
		
		JSONObject result = new JSONObject();
		try {
			
			if (ct != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(ct);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:encrypt\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in encrypt: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void encryptIv(String keyHandle, String algorithm, String ptJson, String ivJson)
	{
		byte[] pt = SCUtils.jsonIntArrayToByteArray(ptJson);
		
		byte[] iv = SCUtils.jsonIntArrayToByteArray(ivJson);
		
		// Like encrypt, with the IV decoded separately and passed to the card.
		byte[] ct = vCard.encryptDataIv(keyHandle, algorithm, pt, iv);
		
		JSONObject result = new JSONObject();
		try {
			
			if (ct != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(ct);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:encryptIv\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in encrypt: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void cmac(String keyHandle, String algorithm, String ptJson, String macKeyJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "cmac invoked");
		byte[] pt = SCUtils.jsonIntArrayToByteArray(ptJson);
		byte[] macKey = SCUtils.jsonIntArrayToByteArray(macKeyJson);
		
		// The data and a separate MAC key are both passed along with the key handle; a null result
		// is reported as success false.
		byte[] cmac = vCard.cmacData(keyHandle, algorithm, pt, macKey);
		
		JSONObject result = new JSONObject();
		
		try {
			if (cmac != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(cmac);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:cmac\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in cmac: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void hmac(String keyHandle, String algorithm, String ptJson, String macKeyJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "hmac invoked.");
		byte[] pt = SCUtils.jsonIntArrayToByteArray(ptJson);
		byte[] macKey = SCUtils.jsonIntArrayToByteArray(macKeyJson);
		
		// Same null check as cmac. A JSONException here is logged with its stack trace rather than
		// just its message.
		byte[] hmac = vCard.hmacData(keyHandle, algorithm, pt, macKey);
		
		JSONObject result = new JSONObject();
		try {
			if (hmac != null)
			{
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(hmac);
				result.put("success", true);
				result.put("data", json);
			} else {
				result.put("success", false);
			}
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:hmac\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorWithThrowable(e, "JavaScriptSC", "Caught JSONException in hmac");
		}
	}
	
	@JavascriptInterface
	public void mac3Ot3TDES(String keyHandle, String dataJson)
	{
		byte[] data = SCUtils.jsonIntArrayToByteArray(dataJson);
		
		// The result is not checked for null, so this event always carries success true.
		byte[] mac = vCard.macDataTdes(keyHandle, data);
		
		JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(mac);
		
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("data", json);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3TDES\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in mac3Ot3TDES: {}", e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void mac3Ot3DESRetail(String keyHandle, String macKeyJson, String dataJson)
	{
		byte[] macKey = SCUtils.jsonIntArrayToByteArray(macKeyJson);
		byte[] data = SCUtils.jsonIntArrayToByteArray(dataJson);
		
		// Like mac3Ot3TDES but with an extra MAC key; success is likewise always true.
		byte[] mac = vCard.macDataRetail(keyHandle, macKey, data);
		
		JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(mac);
		
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("data", json);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3DESRetail\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in mac3Ot3DESRetail: {}", e.getMessage());
		}
	}	

	@JavascriptInterface
	public void sign(String keyHandle, String algorithm, String dataJson)
	{
		ThreadLogger.logInfo("JavaScriptSC", "sign invoked");
		byte[] data = SCUtils.jsonIntArrayToByteArray(dataJson);
		
		// The signature comes from the card's decryptData, called with the given handle and
		// algorithm. It is reported with success true and no null check.
		byte[] signature = vCard.decryptData(keyHandle, algorithm, data);
		
		JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(signature);
		
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("data", json);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:sign\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in sign: {}", e.getMessage());
		}
	}

	/**
	 * Hashes text or a byte array in the JVM and replies on SCCrypto:hash. Any exception inside
	 * the try becomes success false, such as a missing provider or malformed input. Only a
	 * JSONException from the put inside the catch can escape, which the throws clause covers.
	 */
	@JavascriptInterface
	public void hash(String algorithm, String dataJson, boolean isText) throws JSONException
	{
		JSONObject result = new JSONObject();
		ThreadLogger.logInfo("JavaScriptSC", "hash invoked");
		try{
			byte[] data;
			if(isText == true){
			     String value = dataJson;
			     // One pair of surrounding double quotes is stripped before UTF-8 encoding, so the
			     // argument "abc" with its quotes hashes the bytes 97,98,99. An empty string makes
			     // charAt(0) throw, and the catch reports that as success false.
			     if(value.charAt(0) == '"' && value.charAt(value.length()-1) == '"') value = value.substring(1, value.length()-1);
			     data = value.getBytes(StandardCharsets.UTF_8);
			}else{
				data = SCUtils.jsonIntArrayToByteArray(dataJson);
			}

			MessageDigest hash = null;
	
			// Each HashAlg name is compared case-insensitively with algorithm, and the same name
			// is passed to MessageDigest.getInstance. If nothing matches, hash stays null, which
			// is reported below as success false.
			HashAlg hashalg = HashAlg.SHA1;
			if (algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
			hashalg = HashAlg.SHA224;
			if (algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
			hashalg = HashAlg.SHA256;
			if (algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
			hashalg = HashAlg.SHA384;
			if (algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
			hashalg = HashAlg.SHA512;
			if (algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
			hashalg = HashAlg.MD5;
			if(algorithm.equalsIgnoreCase(hashalg.toString()))
				hash = MessageDigest.getInstance(hashalg.toString());
	
			if (hash == null) {
				result.put("success", false);
				ThreadLogger.logErrorArgs("JavaScriptSC", "Invalid hash algorithm: {}", algorithm);
			} else {
				hash.update(data);
				byte[] hashValue = hash.digest();
				JSONArray json = SCUtils.byteArrayToJsonSimpleIntArray(hashValue);
	
				result.put("success", true);
				result.put("data", json);
			}
		}
		catch(Exception e)
		{
			ThreadLogger.logErrorWithThrowableArgs(e, "JavaScriptSC", "Caught exception in AndroidSC.hash() with message: {}", e.getMessage());
			result.put("success", false);
		}
		runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:hash\", \"" + result.toString().replace("\"", "\\\"") + "\")");
	}
	
	@JavascriptInterface
	public void verifySignature(String publicKeyHexStr,String challengeHexStr,String signatureHexStr)
	{
		boolean verified = false;
		try{
			ThreadLogger.logInfo("JavaScriptSC", "verify signature invoked");
			// All three arguments are parsed as JSON integer arrays, whatever the parameter names
			// say. The public key bytes must be DER X.509 SubjectPublicKeyInfo for
			// X509EncodedKeySpec.
			byte[] publicKey = SCUtils.jsonIntArrayToByteArray(publicKeyHexStr);
			byte[] challenge = SCUtils.jsonIntArrayToByteArray(challengeHexStr);
			byte[] signature = SCUtils.jsonIntArrayToByteArray(signatureHexStr);
			
			ThreadLogger.logInfoArgs("JavaScriptSC", "verify signature invoked : publicKey : {}", SCUtils.asHex(publicKey));
			ThreadLogger.logInfoArgs("JavaScriptSC", "verify signature invoked : challenge : {}", SCUtils.asHex(challenge));
			ThreadLogger.logInfoArgs("JavaScriptSC", "verify signature invoked : signature : {}", SCUtils.asHex(signature));
			
			// The challenge is hashed with SHA-256 first, and that digest is then fed to
			// SHA256withRSA, which hashes again. The signature must therefore cover the 32-byte
			// digest of the challenge, not the challenge itself.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(challenge);
			
			ThreadLogger.logInfoArgs("JavaScriptSC", "verify signature invoked : hash : {}", SCUtils.asHex(digest));
			
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(publicKey));
			
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(pubKey);
			sig.update(digest);
			verified = sig.verify(signature);
		}
		catch(Exception ex)
		{
			ThreadLogger.logErrorArgs("JavaScriptSC", "Exception during verifySignature: {}", ex.toString());
		}
		
		JSONObject result = new JSONObject();
		try {
			// success carries the verification result, so a bad signature and an exception during
			// parsing or verifying both reach the page as success false.
			result.put("success", verified);
			runJavascript("EntrustSC.triggerEventCallback(\"SCCrypto:verifySignature\", \"" + result.toString().replace("\"", "\\\"") + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in sign: {}", e.getMessage());
		}
	}
	
	/**
	 * Packs the page's public key and browser type into AuthorizeBrowserParams and starts
	 * AuthorizeBrowserService through the shared JavaScriptCredential.context. It then hands the
	 * parameters to the instance returned by AuthorizeBrowserService.getService(). startService
	 * returns null when the service cannot be found; that is only logged, and the hand-off still
	 * runs. No event goes back to the page from here.
	 */
	@JavascriptInterface
	public void authorizeBrowser(String publicKey, String browserType){
		
		ThreadLogger.logInfoArgs("JavaScriptSC", "authorizeBrowser is invoked :: publicKey : {} and the browserType is : {}", publicKey, browserType);
		AuthorizeBrowserParams authorization_params = new AuthorizeBrowserParams();
		authorization_params.setPublicKey(publicKey);
		authorization_params.setBrowserType(browserType);
		
		Intent service_intent = new Intent(JavaScriptCredential.context,AuthorizeBrowserService.class);
		ComponentName name = JavaScriptCredential.context.startService(service_intent);
		
		if (name == null) {
			ThreadLogger.logError("JSI", "Unable to start nfc service");					
		} 
		
		AuthorizeBrowserService.getService().setIncomingAuthorization(authorization_params);
		
	}
	
	/**
	 * Answers PIVPINManager:verifyExternalPIN with a fixed success true and retriesRemaining 5,
	 * and checks no PIN itself. The script is run through the credential's javascriptInterface
	 * rather than this instance's runJavascript.
	 */
	@JavascriptInterface
	public void verifyExternalPIN()
	{
		ThreadLogger.logInfo("JavaScriptSC", "Begin verifyExternalPIN.");
		JSONObject result = new JSONObject();
		try {
			result.put("success", true);
			result.put("retriesRemaining", 5);
			
			String scriptToRun = result.toString().replace("\"", "\\\"");
			credential.javascriptInterface.runJavascript("EntrustSC.triggerEventCallback(\"PIVPINManager:verifyExternalPIN\", \"" + scriptToRun + "\")");
		} catch (JSONException e) {
			ThreadLogger.logErrorArgs("JavaScriptSC", "Caught JSONException in getData: {}", e.getMessage());
		}
	}

}
