package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.credential.VirtualSmartCard;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.LegacyCredentialRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A smart credential: a named record backed by a virtual smart card, holding registration, PIN prompt and custom
 * data, and giving access to the card's certificates and keys.
 */
public class SmartCredential implements Serializable, LegacyCredentialRecord {

	/**
	 * Changing this value makes instances written by Java serialization under the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 350698783333953127L;

	/**
	 * <p>
	 * The name of the SmartCredential object.
	 * </p>
	 * <p><strong>Note:</strong> This field is limited to 20 characters.</p>
	 */
	private String m_name;

	/**
	 * The URL of the IdentityGuard server used to remotely authenticate users.
	 */
	private String m_providerUrl;

	/**
	 * The serial number associated to the SmartCredential object, derived from the CPLC data of its
	 * VirtualSmartCard.
	 */
	private String m_serialNumber;

	/** The name of the VirtualSmartCard associated to the SmartCredential */
	private String m_vCardFilename;

	/** Whether the expired alert has been displayed for this SmartCredential. */
	private boolean m_expiredAlerts = false;

	/** List containing all certificates associated with the SmartCredential. */
	private ArrayList<String> m_certList;

	/** Is the SmartCredential currently registered? */
	private boolean m_isRegistered;

	/** Are notifications enabled for this SmartCredential? */
	private boolean m_isNotificationsEnabled;

	private long m_lastPinPrompt;

	private boolean m_allowFaceAuthentication;

	private boolean m_allowFingerprintAuthentication;

	/** When true, allows SmartCredential functionality on devices without secure hardware. */
	boolean m_allowUnsecured = false;

	/** The provider's reference ID for the SmartCredential. */
	private String m_smartCredentialId;

	private int m_pinPromptTimeout = 0;

	private PinPromptPolicy m_pinPromptPolicy;
	
	private ArrayList<String> m_sessionPins;

	private volatile String m_fallbackApiVersion = "";

	private volatile String m_deviceToken;

	private String m_hardwareId;

	private HashMap<String, Object> m_customValues;
	
	/**
	 * Transient, so it is not part of Java serialization; the Context-taking methods recreate it
	 * from m_vCardFilename when it is null.
	 */
	private transient VirtualSmartCard virtualCard;

	/**
	 * Set by most setters; save() writes to the store only while this is true. Being transient, a
	 * deserialized instance starts with false.
	 */
	private transient boolean savePending;
	/**
	 * Never written by toJsonObject; applyJsonState and reloadVirtualCard always reset it to an
	 * empty string.
	 */
	private transient String cachedPin;
	
	// pending properties applied by applyPendingChanges.
	private String pendingName = null;
	private String pendingProviderUrl = null;
	private boolean pendingRegistered = false;
	private boolean pendingNotificationsEnabled = false;
	private String pendingDeviceToken = null;
	private String pendingHardwareId = null;
	private String pendingSerialNumber = null;
	private PinPromptPolicy pendingPinPromptPolicy = null;
	private int pendingPinPromptTimeout = 0;
	private String pendingSmartCredentialId = null;
	private boolean pendingAllowUnsecured = false;
	private HashMap<String, Object> pendingCustomValues = null;
	private String pendingVCardFilename = null;
	private String pendingFallbackApiVersion = null;
	private boolean pendingExpiredAlerts = false;
	private ArrayList<String> pendingCertList = null;

	/**
	 * Prevent instantiation of this class with the default constructor.
	 */
	private SmartCredential(){
	}

	/**
	 * The main constructor for this class which only requires the name of the Smart Credential as a parameter.
	 */
	public SmartCredential(Context context, String name) throws IllegalArgumentException, IdentityGuardSCException {

		if(name == null){
			throw new IllegalArgumentException("Name cannot be null.");
		}

		// The limit applies to the trimmed length, so "  abc  " counts as 3 characters.
		if(name.trim().length() > 20){
			throw new IdentityGuardSCException("Invalid name specified.  Name must be between 1-20 characters.");
		}

		this.m_name = name.trim();
		// A fresh random file name gives each new credential its own virtual card file.
		this.m_vCardFilename = UUID.randomUUID().toString();

		// The serial number is formatted from the card's CPLC data.
		virtualCard = new VirtualSmartCard(context, this.m_vCardFilename);
		// equals compares credentials by this serial number alone.
		this.m_serialNumber = SCUtils.formatCplcChipUniqueId(virtualCard.getCplcData());
	}

	/**
	 * Creates a SmartCredential from a JSON string input, as returned by
	 * {@link com.solrator.identityGuard.mobilesc.sdk.SmartCredential#toJSONString}.
	 * 
	 * @param smartCredString JSON string representing the SmartCredential object.
	 * 
	 * @throws IdentityGuardSCException Thrown if there is an error de-serializing the object.
	 */
	public SmartCredential(String smartCredString, Context context) throws IdentityGuardSCException {

		try{

			// Expects the flat object produced by toJSONString, not the "sc"/"vc" wrapper produced
			// by getBytes.
			loadState(smartCredString, context);

		}catch(IdentityGuardSCException e){

			// Translate to more specific error details.
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());

		}catch(JSONException e){

			// Translate to more specific error details.
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());

		}
	}

	/**
	 * Creates a SmartCredential from a JSON string represented as UTF-8 byte array.  The representation should have
	 * been obtained by calling {@link com.solrator.identityGuard.mobilesc.sdk.SmartCredential#getBytes} on the same
	 * or different smart credential object.
	 * 
	 * @param smartCredentialRepresentation JSON string represented as a UTF-8 byte array.
	 * @param isTokenization Currently unused.
	 *                       
	 * @throws IdentityGuardSCException Thrown if there is an error de-serializing the object.
	 */
	public SmartCredential(byte[] smartCredentialRepresentation, boolean isTokenization) throws IdentityGuardSCException {

		// With no card and no Context, the state can only supply the card through a "vc" entry
		// inside the "sc" object; otherwise loading throws.
		this(smartCredentialRepresentation, isTokenization, null);
	}
	
	
	/**
	 * Creates a SmartCredential from a JSON string represented as UTF-8 byte array.  The representation should have
	 * been obtained by calling {@link com.solrator.identityGuard.mobilesc.sdk.SmartCredential#getBytes} on the same
	 * or different smart credential object.
	 * 
	 * @param smartCredentialRepresentation JSON string represented as a UTF-8 byte array.
	 * @param isTokenization Currently unused.
	 * @param virtualCard Optional card to be used by the SmartCredential.
	 *                       
	 * @throws IdentityGuardSCException Thrown if there is an error de-serializing the object.
	 */
	public SmartCredential(byte[] smartCredentialRepresentation, boolean isTokenization, VirtualSmartCard virtualCard) 
			throws IdentityGuardSCException {

		String jsonString;

		// Null and empty input are rejected before any decoding.
		if((smartCredentialRepresentation == null) || (smartCredentialRepresentation.length == 0)){

			throw new IdentityGuardSCException("Smart Credential state cannot be null or empty.");
		}

		try{

			jsonString = new String(smartCredentialRepresentation, "UTF-8");

			// Expects the getBytes wrapper; a missing "sc" key raises JSONException, which is
			// translated below.
			loadStateWithCard(jsonString, virtualCard);

		}catch(IdentityGuardSCException e){

			// Translate to more specific error details.
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());

		}catch(JSONException e){

			// Translate to more specific error details.
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());

		}catch(UnsupportedEncodingException e){

			// Translate to more specific error details.
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
		}
	}

	/**
	 * Gson returns null for an empty string, and optString yields "" for a missing key. A missing
	 * entry therefore loads as null.
	 */
	private Object fromJsonValue(String json, Type type) {
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}

	private void loadState(String jsonString, Context context) throws IdentityGuardSCException, JSONException {
		JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
		if (json != null) {
			applyJsonState(json, context, null);
		}else{
			throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
		}
	}

	private void loadStateWithCard(String jsonString, VirtualSmartCard virtualCard) throws IdentityGuardSCException, JSONException {
		JSONObject json = (JSONObject) new JSONTokener(jsonString).nextValue();
		if (json != null) {
			applyJsonState(json.getJSONObject("sc"), null, virtualCard);
		}else{
			throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
		}
	}

	private void applyJsonState(JSONObject json, Context context, VirtualSmartCard virtualCard) 
			throws IdentityGuardSCException, JSONException {
		// optString returns "" rather than null for a missing key, so the length test is the check
		// that matters. The name and serial number are the only required fields.
		m_name = json.optString("nm");
		if (m_name == null || m_name.length() == 0) {
			throw new IdentityGuardSCException("Name cannot be null or empty.");
		}

		m_serialNumber = json.optString("sn");
		if (m_serialNumber == null || m_serialNumber.length() == 0) {
			throw new IdentityGuardSCException("Serial number cannot be null or empty.");
		}
		
		m_providerUrl = json.optString("url");
		m_smartCredentialId = json.optString("id");

		String pinPromptPolicyStr = json.optString("pp");
		if (pinPromptPolicyStr != null && !pinPromptPolicyStr.trim().equals("")) {
			// A missing or blank "pp" leaves the policy null, and getPinPromptPolicy then reports
			// TRANSACTION.
			m_pinPromptPolicy = PinPromptPolicy.valueOf(pinPromptPolicyStr);
		}

		cachedPin = json.optString("cp");
		// Missing numeric and boolean keys load as 0 and false. A missing "pt" therefore gives a
		// timeout of 0, not -1, and getPinPromptTimeout does not map it to 5.
		m_lastPinPrompt = json.optLong("lpp");
		m_pinPromptTimeout = json.optInt("pt");
		m_deviceToken = json.optString("di");
		m_hardwareId = json.optString("hi");
		m_isRegistered = json.optBoolean("rg");
		m_isNotificationsEnabled = json.optBoolean("ne");
		m_allowFaceAuthentication = json.optBoolean("fae");
		m_allowFingerprintAuthentication = json.optBoolean("fpa");

		Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
		// "cv" holds a JSON string nested inside the object, so it is parsed a second time here.
		// Gson reads untyped numbers as Double, so an Integer or Long stored with setCustomValue
		// comes back as a Double after a round trip.
		m_customValues = (HashMap<String, Object>) fromJsonValue(json.optString("cv"), type);

		Type ctype = new TypeToken<ArrayList<String>>(){}.getType();
		// "cl" is only written when the list is non-empty, so an empty list reloads as null.
		m_certList = (ArrayList<String>) fromJsonValue(json.optString("cl"), ctype);

		m_allowUnsecured = json.optBoolean("ud", false);
		m_expiredAlerts = json.optBoolean("ea", false);

		m_vCardFilename = json.optString("vcfn");
		// Loading leaves nothing pending save, and any cached PIN read above is replaced with an
		// empty string.
		savePending = false;
		cachedPin = "";

		// The card is taken from the first available source: the card passed in, then embedded
		// "vc" data, then the card file loaded through the Context. If none is available, loading
		// fails.
		if (virtualCard != null) {

			this.virtualCard = virtualCard;
		} else if (json.has("vc")) {

			JSONObject vCardObj = json.getJSONObject("vc");
			this.virtualCard = new VirtualSmartCard(context, m_vCardFilename, vCardObj);
		}else if(m_vCardFilename != null && context != null){
			// No embedded card data: load the card by its file name.
			this.virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}else{
			throw new IdentityGuardSCException("Smart credential state data is missing VirtualSmartCard information");
		}
		
	}

	/**
	 * Keys must match those read in applyJsonState. Null strings are omitted, while booleans and
	 * numbers are always written.
	 */
	private JSONObject toJsonObject() throws IdentityGuardSCException {
		JSONObject json = new JSONObject();
		Gson gson = new Gson();
		try {
			if (m_name != null) {
				json.put("nm", m_name);
			}
			if (m_providerUrl != null) {
				json.put("url", m_providerUrl);
			}

			json.put("rg", m_isRegistered);
			json.put("ne", m_isNotificationsEnabled);
			if (m_serialNumber != null) {
				json.put("sn", m_serialNumber);
			}

			json.put("ea", m_expiredAlerts);
			if (m_pinPromptPolicy != null) {
				json.put("pp", m_pinPromptPolicy.toString());
			}

			json.put("pt", m_pinPromptTimeout);
			if (m_smartCredentialId != null) {
				json.put("id", m_smartCredentialId);
			}

			if (m_customValues != null) {
				// Stored as a JSON string rather than a nested object; applyJsonState parses it
				// back with Gson.
				json.put("cv", gson.toJson(m_customValues));
			}
			// org.json drops the key when the value is null, so a null file name is simply absent
			// from the output.
			json.put("vcfn", m_vCardFilename); // This is null sometimes.

			json.put("ud", m_allowUnsecured);
			if ((m_certList != null) && (!m_certList.isEmpty())) {
				json.put("cl", gson.toJson(m_certList));
			}
			if (m_hardwareId != null) {
				json.put("hi", m_hardwareId);
			}
			json.put("lpp", m_lastPinPrompt);
			json.put("fae", m_allowFaceAuthentication);
			json.put("fpa", m_allowFingerprintAuthentication);
			if (m_deviceToken != null) {
				json.put("di", m_deviceToken);
			}
			if (m_fallbackApiVersion != null) {
				json.put("fav", m_fallbackApiVersion);
			}
		} catch (JSONException e) {
			throw new IdentityGuardSCException("Error tokenizing smart credential data.");
		}
		return json;
	}

	/**
	 * Reference-typed pending values apply only when non-null. The boolean and int ones always
	 * overwrite, so their defaults (false, 0) replace the current values. savePending is not set.
	 */
	@Override
	public SmartCredential applyPendingChanges(Context context) {
			if (this.pendingName != null) {
				this.m_name = this.pendingName;
			}

			if (this.pendingProviderUrl != null) {
				this.m_providerUrl = this.pendingProviderUrl;
			}

			this.m_isRegistered = this.pendingRegistered;
			
			this.m_isNotificationsEnabled = this.pendingNotificationsEnabled;
			
			if (this.pendingDeviceToken != null) {
				this.m_deviceToken = this.pendingDeviceToken;
			}

			if (this.pendingHardwareId != null) {
				this.m_hardwareId = this.pendingHardwareId;
			}

			if (this.pendingSerialNumber != null) {
				this.m_serialNumber = this.pendingSerialNumber;
			}

			if (this.pendingPinPromptPolicy != null) {
				this.m_pinPromptPolicy = this.pendingPinPromptPolicy;
			}
			
			this.m_pinPromptTimeout = this.pendingPinPromptTimeout;

			if (this.pendingSmartCredentialId != null) {
				this.m_smartCredentialId = this.pendingSmartCredentialId;
			}
			
			this.m_allowUnsecured = this.pendingAllowUnsecured;
			
			if (this.pendingCustomValues != null) {
				this.m_customValues = this.pendingCustomValues;
			}

			if (this.pendingVCardFilename != null) {
				this.m_vCardFilename = this.pendingVCardFilename;
			}

			if (this.pendingFallbackApiVersion != null) {
				this.m_fallbackApiVersion = this.pendingFallbackApiVersion;
			}

			this.m_expiredAlerts = this.pendingExpiredAlerts;

			if (this.pendingCertList != null) {
				this.m_certList = this.pendingCertList;
			}

		return this;
	}

	/**
	 * Loads the card lazily; the result stays null when there is no file name.
	 */
	VirtualSmartCard getVirtualCard(Context context) {
		if (virtualCard == null && m_vCardFilename != null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}
		return virtualCard;
	}

	String getFallbackApiVersion() {
		return m_fallbackApiVersion;
	}

	protected void setSmartCredentialId(String smartCredentialID) {
		this.m_smartCredentialId = smartCredentialID;
		savePending = true;
	}

	/**
	 * A null list is ignored, and this setter does not mark the credential for saving.
	 */
	void setCertList(ArrayList<String> certList)
	{
		if (certList != null) {
			m_certList = certList;
		}
	}

	protected void setRegistered(boolean registered) {
		m_isRegistered = registered;
		savePending = true;
	}

	/**
	 * Discards the unsaved flag and the cached PIN, then reloads the card from its file. With no
	 * file name the card stays null.
	 */
	void reloadVirtualCard(Context context) {
		savePending = false;
		cachedPin = "";
		virtualCard = null;

		if (m_vCardFilename != null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}
	}

	protected void setDeviceId(String deviceId) {
		// Marks a save only on a real change, and handles null on either side. For example, null
		// to "x" saves, "x" to "x" does not, and "x" to null saves.
		if ((m_deviceToken == null && deviceId != null) || (m_deviceToken != null && !m_deviceToken.equals(deviceId))) {
			m_deviceToken = deviceId;
			savePending = true;
		}
	}

	protected void setNotificationsEnabled(boolean isNotificationsEnabled) {
		m_isNotificationsEnabled = isNotificationsEnabled;
		savePending = true;
	}

	/**
	 * Does not mark the credential for saving.
	 */
	void setFallbackApiVersion(String apiVersion) {
		m_fallbackApiVersion = apiVersion;
	}
	
	protected void setFingerprintAuthenticationAllowed(boolean value) {
		this.m_allowFingerprintAuthentication = value;
		savePending = true;
	}
	
	/**
	 * Session PINs are held in memory only; toJsonObject never writes them.
	 */
	public void clearSessionPins() {
		if (m_sessionPins != null) {
			m_sessionPins.clear();
		}
	}

	/**
	 * Identity is the serial number alone; every other field is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SmartCredential other = (SmartCredential) obj;
		if (m_serialNumber == null) {
			if (other.m_serialNumber != null)
				return false;
		} else if (!m_serialNumber.equals(other.m_serialNumber))
			return false;
		return true;
	}

	/**
	 * Checks whether the expired dialog box was previously displayed.  Note, this value is not automatically set or
	 * reset in by this class.  The implementation that uses this class must leverage
	 * {@link #setExpiredAlertDisplayed()} to set this value.
	 *
	 * @return <code>true</code> if the expired alert was previously displayed, or <code>false</code> if it was not.
	 */
	public boolean expiredAlertDisplayed(){
		return m_expiredAlerts;
	}

	/**
	 * Returns the status of the SmartCredential's activation state.
	 * 
	 * @return The SmartCredentialActivationState of the SmartCredential.
	 */
	public SmartCredentialActivationStatus getActivationStatus(Context context) {
		// Returns null, rather than a status, when no card is loaded and no Context is given.
		if(virtualCard == null) {
			if (context == null) {
				return null;
			}
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}
		return virtualCard.getActivationStatus();
	}
	
	/**
	 * Needs the card to be loaded already, either by a constructor or by a Context-taking method.
	 * The same holds for the other getters that use virtualCard directly.
	 */
	public Map<String, Date> getAllCertificateExpiryDates() {
		return virtualCard.getCertExpiryDates();
	}

	/**
	 * Returns the status of the SmartCredential's allowed unsecured usage status. 
	 * 
	 * @return true, if allowed, false otherwise.
	 */
	public boolean getAllowUnsecured () {
		return m_allowUnsecured;
	}

	/**
	 * Retrieves the serialized SmartCredential together with its virtual card. The byte format can be converted to a
	 * string via <code>new String(byte[], "UTF-8")</code>.
	 * 
	 * @return byte[] a byte form of the JSON representation of the SmartCredential.
	 * 
	 * @throws IdentityGuardSCException Thrown if there is an error serializing the SmartCredential.
	 */
	public byte[] getBytes() throws IdentityGuardSCException {
		
		// Builds {"sc":<credential>,"vc":<card>}, the layout the byte-array constructors read
		// through the "sc" key. The card must be loaded.
		final StringBuffer sb = new StringBuffer();

		sb.append("{");

		sb.append("\"");
		sb.append("sc");
		sb.append("\"");
		sb.append(":");

		sb.append(this.toJSONString());

		sb.append(",");

		sb.append("\"");
		sb.append("vc");
		sb.append("\"");
		sb.append(":");

		sb.append(this.virtualCard.toJsonString());
			
		sb.append("}");

		try {
			// UTF-8 is supported on every Java platform, so this catch is not reached in practice.
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardSCException("Error serializing the smart credential.");
		}
	}

	public String getCachedPin() {
		return cachedPin;
	}

	/**
	 * Retrieves the PIV Facial Image.
	 * 
	 * @return byte[] a binary representation of the facial image.
	 */
	public byte[] getCardHolderFacialImage() {
		return virtualCard.getFacialImage();
	}

	public ArrayList<String> getCertList()
	{
		return m_certList;
	}

	/**
	 * Retrieves the PIV Authentication Certificate.
	 * 
	 * @return byte[] The encoded PIV Authentication Certificate.
	 */
	public byte[] getCertificate() {
		return virtualCard.getPivAuthCertificate();
	}

	/**
	 * Retrieves the certificate corresponding to the PIVKeyAndCertType type.
	 * 
	 * @return byte[] The encoded certificate.
	 */
	public byte[] getCertificate (PIVKeyAndCertType type) {
		return virtualCard.getCertificate(type);
	}
	
	/**
	 * Retrieves the value associated with the specified name. Note, this value must have been previously set
	 * using the {@link com.solrator.identityGuard.mobilesc.sdk.SmartCredential#setCustomValue} method.
	 * 
	 * @param name  - The name identifying the custom value to retrieve.
	 * 
	 * @return The value associated with the given name.
	 * 
	 * @throws IdentityGuardSCException Thrown if no value exists for the given name.
	 */
	public Object getCustomValue(String name) throws IdentityGuardSCException {

		// A name stored with a null value counts as present, and getCustomValue returns null for
		// it.
		if(!this.hasCustomValue(name)){

			throw new IdentityGuardSCException("No custom value exists for the given name, " + name);
		}

		return m_customValues.get(name);
	}

	/**
	 * Returns the device ID associated to the smart credential.
	 * 
	 * @return String The device ID.
	 */
	public String getDeviceId() {
		return m_deviceToken;
	}

	/**
	 * Retrieves the certificate expiry date.
	 * 
	 * @return A Date object indicating the expiry date of the certificate.
	 */
	public Date getExpiryDate() {
		return virtualCard.getPivAuthExpiryDate();
	}

	/**
	 * Retrieves the hardware ID stored in the smart credential.
	 * 
	 * @return String The hardware ID.
	 */
	public String getHardwareId() {
		return m_hardwareId;
	}

	/**
	 * Returns a JavaScript credential backed by this smart credential's virtual card.
	 * 
	 * @param context - The application context.
	 * 
	 * @return JavaScriptCredential A JavaScript credential object.
	 */
	public JavaScriptCredential getJavaScriptSmartCredential(Context context) throws IllegalArgumentException {
		if (virtualCard == null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}

		return JavaScriptCredential.getInstance(context, virtualCard);
	}

	public long getLastPinPrompt() {
		return m_lastPinPrompt;
	}

	/**
	 * Retrieves the most recent certificate expiry date.
	 * 
	 * @return A Date object indicating the most recent expiry date of the certificate.
	 */
	public Date getMostRecentCertificateExpiryDate() {
		return virtualCard.getEarliestCertExpiry();
	}

	/**
	 * @return The name of this <code>SmartCredential</code>.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Retrieves the PIV keys and certificates for each of the given types.
	 *
	 * @param types List of types of PIVKeyAndCertType.
	 *
	 * @return Map from each type to its keys and certificates.
	 */
	public Map<PIVKeyAndCertType, Map<List<byte[]>,List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> types) {
		return virtualCard.getCertificatesByType(types);
	}

	/**
	 * Retrieves the number of PIN attempts remaining.
	 *
	 * @return int The number of PIN Attempts remaining before it goes into a blocked state.
	 */
	public int getPinAttemptsRemaining(Context context) {

		if (virtualCard == null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}

		return virtualCard.getPinAttemptsRemaining();
	}

	public PinPromptPolicy getPinPromptPolicy() {
		// set default PIN prompt policy
		return (this.m_pinPromptPolicy == null) ? com.solrator.identityGuard.mobilesc.sdk.PinPromptPolicy.TRANSACTION : this.m_pinPromptPolicy;
	}

	/**
	 * -1 stands for the default of 5. Any other value, including 0, is returned as stored.
	 */
	public int getPinPromptTimeout() {
		// set default PIN prompt timeout
		return (m_pinPromptTimeout == -1) ? 5 : m_pinPromptTimeout;
	}

	/**
	 * Retrieves the PIN rules for this smart credential.
	 * 
	 * @return SmartCredentialPinRules {@link SmartCredentialPinRules} object.
	 */
	public SmartCredentialPinRules getPinRules(Context context) {

		if (virtualCard == null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}
		
		return virtualCard.getPinRules();
	}

	/**
	 * Retrieves the tags from the PIV object corresponding to the PIVKeyAndCertType.
	 *
	 * @return HashMap of the PIV container's tags.
	 */
	public HashMap<String,String> getPivContainerTags(PIVKeyAndCertType type) {
		return virtualCard.getPivContainerTags(type);
	}

	/**
	 * Retrieves the {@link PrivateKey} of the given container.
	 *
	 * @return The private key, or <code>null</code> if there is no virtual card.
	 */
	public PrivateKey getPrivateKey (int containerId) {
		if (virtualCard == null) {
			return null;
		}

		return virtualCard.getPrivateKey(containerId);
	}

	/**
	 * @return The server URL associated to this <code>SmartCredential</code>.
	 */
	public String getProviderUrl() {
		return m_providerUrl;
	}

	/**
	 * @return The serial number uniquely identifying the <code>SmartCredential</code>.
	 */
	public String getSerialNumber() {
		return m_serialNumber;
	}

	/**
	 * Returns list of session pins saved previously.
	 *
	 * @return The session pins, or <code>null</code> if none were set.
	 */
	public ArrayList<String> getSessionPins() {
		return m_sessionPins;
	}

	public String getSmartCredentialId() {
		return m_smartCredentialId;
	}

	/**
	 * Determines whether a value exists for a given entry name.  Values can be of type String, Integer, Long or
	 * Boolean.
	 * 
	 * @param name - The name identifying the value to check for.
	 * 
	 * @return True if a value exists for the given name, or false if that is not the case.
	 */
	public boolean hasCustomValue(String name){

		return ((m_customValues != null) && m_customValues.containsKey(name));
	}

	/**
	 * Checks if this SmartCredential has expired.
	 * @return <code>true</code> if this SmartCredential has expired, <code>false</code> otherwise.
	 */
	public boolean hasExpired(){

		// An expiry at or before the current time counts as expired. When no expiry date is
		// available, the credential counts as not expired.
		if(this.getMostRecentCertificateExpiryDate() != null &&
				this.getMostRecentCertificateExpiryDate().compareTo(new Date()) <= 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the status of SmartCredential's allowed unsecured usage status. If the SmartCredential is activated
	 * then its allowed unsecured usage status determines if the SmartCredential can be used. An unactivated
	 * SmartCredential is not affected by its allowed unsecured usage status.
	 * 
	 * @param context
	 * 		The context required by {@link #getActivationStatus(android.content.Context)} if the status of the
	 * 		SmartCredential is unknown.
	 * 
	 * @return {@code true} if the SmartCredential can be used for activation or usage, {@code false} otherwise.
	 */
	public boolean isActivationOrUsageAllowed(Context context) {

		// A credential that is not activated is always allowed, and that includes a null status.
		// Only an activated one depends on the SDK check.
		return ((getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED)
				|| SmartCredentialSDK.isActivationOrUsageAllowed(m_allowUnsecured));
	}

	public boolean isFingerprintAuthenticationAllowed() {
		return m_allowFingerprintAuthentication;
	}

	/**
	 * Returns {@code true} if the device is required to be running the SDK in FIPS-140 compliant mode in order to use
	 * this SmartCredential, {@code false} otherwise.
	 *
	 * @param context the context used to retrieve this value.
	 */
	public boolean isFipsModeRequired(Context context) {

		if(virtualCard == null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}

		return virtualCard.isFipsModeRequired();
	}

	/**
	 * Returns {@code true} if the SmartCredential is locked due to non-FIPS-compliance, {@code false} otherwise.
	 * <p>
	 * A {@code true} result presents when FIPS-compliant mode is required for this SmartCredential and the SDK
	 * is not running in FIPS-140 compliant mode.
	 *
	 * @param context the context used to retrieve this value.
	 */
	public boolean isLockedFipsNonCompliant(Context context) {

		return (isFipsModeRequired(context) && !SmartCredentialSDK.isFips140Compliant());
	}

	/**
	 * Retrieves the state of the SmartCredential with respect to the notification status.
	 * 
	 * @return true if notifications are enabled.
	 */
	public boolean isNotificationsEnabled() {
		return m_isNotificationsEnabled;
	}

	/**
	 * Checks whether the PIN is blocked or not.
	 * 
	 * @return true if the PIN is blocked, false if it is not blocked.
	 */
	public boolean isPinBlocked(Context context) {
		// Blocked exactly when no attempts remain.
		return getPinAttemptsRemaining(context) == 0;
	}

	public boolean isPinUnblockSupported(Context context) {
		if(virtualCard == null) {
			virtualCard = new VirtualSmartCard(context, m_vCardFilename);
		}
		return virtualCard.isUnblockSupported();
	}

	/**
	 * Tests if a smart credential has been successfully registered.
	 * 
	 * @return boolean true if the smart credential is registered.
	 */
	public boolean isRegistered() {
		// Both the flag and a non-blank provider URL are required. setRegistered(true) alone is
		// not enough.
		return m_isRegistered && (m_providerUrl != null) && !m_providerUrl.trim().equals("");
	}

	public boolean isSavedRequired() {
		return savePending;
	}

	/**
	 * Returns the status of SmartCredential's allowed unsecured usage.
	 * @return {@code true} if the SmartCredential is unsecured usage allowed, {@code false} otherwise.
	 */
	public boolean isUsageAllowed() {

		return SmartCredentialSDK.isActivationOrUsageAllowed(m_allowUnsecured);
	}

	/**
	 * Retrieves the certificate of the given container.
	 * 
	 * @return byte[] The encoded certificate.
	 */
	public byte[] readCertificate(int containerId) {
		return virtualCard.getCertificateByContainer(containerId);
	}

	/**
	 * Removes the value associated with the specified name.
	 * 
	 * @param name - The name identifying the custom value to remove.
	 */
	public void removeCustomValue(String name){

		if (m_customValues != null) {
			m_customValues.remove(name);
		}
		// Marks a save even when the name was absent or the map was null.
		savePending = true;
	}

	/**
	 * Saves the credential to local storage if it has unsaved changes, replacing any previously stored instances
	 * of this credential.
	 * @param context An Android context from the application this SmartCredential uses (usually the application context)
	 */
	public void save (Context context) {
		// The flag is cleared only after both store calls return, so a call that throws leaves the
		// save pending.
		if (savePending) {
			SmartCredentialStore.getInstance(context).replaceCredential(this);
			SmartCredentialStore.getInstance(context).saveCredentials();
			savePending = false;
		}
	}

	/**
	 * Allows the SmartCredential to be used when the device does not support secure hardware.
	 * 
	 * @param allowUnsecured A boolean value indicating whether a SmartCredential can be used if the device
	 * does not support secure hardware. 
	 */
	public void setAllowUnsecured(boolean allowUnsecured) {
		m_allowUnsecured = allowUnsecured;
		savePending = true;
	}

	/**
	 * Caches a pre-validated PIN.
	 * 
	 * @param cachedPin The pre-validated pin.
	 */
	public void setCachedPin(String cachedPin) {
		// Does not mark a save, and toJsonObject never writes the cached PIN.
		this.cachedPin = cachedPin;
	}

	/**
	 * Adds a session pin.
	 *
	 * @param sessionPin The session pin to add.
	 */
	public void setSessionPin(String sessionPin) {
		// The list is created on the first add, and duplicate PINs are kept.
		if (sessionPin == null) {
			throw new IllegalArgumentException("sessionPin cannot be null");
		}
		if(m_sessionPins == null) {
			m_sessionPins = new ArrayList<>();
		}
		m_sessionPins.add(sessionPin);
	}

	public void setSessionPins(ArrayList<String> sessionPins)
	{	this.m_sessionPins = sessionPins;
	}

	/**
     * Stores a value associated with the specified name.  This data can be later retrieved using the
     * {@link com.solrator.identityGuard.mobilesc.sdk.SmartCredential#getCustomValue} method.
     * 
     * @param name The name identifying the value to store.
     * @param value The value to store (Supported data types are String, Integer, Long or Boolean)
     * 
     * @throws IllegalArgumentException Thrown either if the provided name is <code>null</code> or if the user 
     * attempts to store a value of type other than String, Integer, Long or Boolean.
     */
    public void setCustomValue(String name, Object value){

        if(name == null){

            throw new IllegalArgumentException("Name cannot be null");
        }

        // A null value is accepted and stored under the name. Other types are rejected before the
        // map is created.
        if((value == null) || (value instanceof String) || (value instanceof Integer) ||
                (value instanceof Long) || (value instanceof Boolean)){

            if(m_customValues == null){

                m_customValues = new HashMap<String, Object>();
            }

            m_customValues.put(name, value);
        }else{

            throw new IllegalArgumentException("The value must be of type String, Integer, Long or Boolean.");
        }
        
        savePending = true;
    }

	/**
	 * Stores a value indicating that the expired dialog box has been displayed.  Note, this value is not automatically
	 * set or reset in by this class.  The implementation that uses this class must leverage this method to set this
	 * value.
	 */
	public void setExpiredAlertDisplayed(){
		m_expiredAlerts = true;
		savePending = true;
	}

	/**
	 * Sets the hardware ID associated to the smart credential.
	 * 
	 * @param value The hardware ID.
	 */
	public void setHardwareId(String value) {
		m_hardwareId = value;
		savePending = true;
	}

	/**
	 * Does not mark a save, although toJsonObject writes this value as "lpp".
	 */
	public void setLastPinPrompt(long timeNow) {
		m_lastPinPrompt = timeNow;
	}

	/**
	 * Changes the SmartCredential name.
	 * 
	 * @param name String. The name of the smart credential.
	 * 
	 * @throws IllegalArgumentException Thrown if the name is null or longer than 20 characters.
	 */
	public void setName(String name) throws IllegalArgumentException {

		if(name == null){
			throw new IllegalArgumentException("Name cannot be null.");
		}

		// The length is counted without trimming, unlike the constructor; " abc " counts as 5.
		if(name.length() > 20){
			throw new IllegalArgumentException("Name must be between 1-20 characters.");
		}

		this.m_name = name;
		savePending = true;
	}

	public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
		m_pinPromptPolicy = pinPromptPolicy;
		savePending = true;
	}

	/**
	 * Sets the timeout for prompting the user to enter the PIN.
	 * 
	 * @param timeout int. The PIN prompt timeout.
	 */
	public void setPinPromptTimeout(int timeout) {
		m_pinPromptTimeout = timeout;
		savePending = true;
	}

	/**
	 * Sets the server URL associated to this <code>SmartCredential</code>.
	 * 
	 * @param url String. The URL of the server.
	 */
	public void setProviderUrl(String url) {
		this.m_providerUrl = url;
		savePending = true;
	}

	/**
	 * Returns a String representing this object.  This string can later be used to construct a new
	 * <code>SmartCredential</code>.
	 * 
	 * @return A JSON representation of this SmartCredential.
	 * 
	 * @throws IdentityGuardSCException Thrown if there is an error serializing the SmartCredential.
	 */
	public String toJSONString() throws IdentityGuardSCException {
		return toJsonObject().toString();
	}

	
	/**
	 * Returns false when no session PIN has been added.
	 */
	public boolean verifySessionPin(String sessionPin) {
		if (sessionPin == null) {
			throw new IllegalArgumentException("sessionPin cannot be null");
		}

		return (m_sessionPins != null) && m_sessionPins.contains(sessionPin);
	}
}
