/*
 * Models a software smart card whose whole state is one JSON document: a native part holding the
 * key and data managers' serialized contents, and a javascript part kept as raw JSON text in
 * jsState. Construction loads that document from the file or from a given object and makes sure
 * the javascript part carries generated CPLC data, writing the state back when that data had to be
 * added. Readers of activation status, PIN data, certificates and expiry dates go through
 * refreshCache, which parses jsState once into cached fields; saveState replaces jsState, rewrites
 * the file and marks the cache stale. Certificates and keys are found by scanning the applet state
 * whose AID equals appletAid, then resolving container handles through the data and key managers.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HexUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSmartCard {

    private static final byte[] pivAuthTag = {(byte) 0x5F, (byte) 0xC1, (byte) 0x05};
    private static final byte[] digSignTag = {(byte) 0x5F, (byte) 0xC1, (byte) 0x0A};
    private static final byte[] encryptionTag = {(byte) 0x5F, (byte) 0xC1, (byte) 0x0B};
    private static final byte[] cardAuthTag = {(byte) 0x5F, (byte) 0xC1, (byte) 0x01};
    private static final byte[] facialImageTag = {(byte) 0x5F, (byte) 0xC1, (byte) 0x08};
    /**
     * The position in this list is the containerId taken by readCertificateByTag, so the order is
     * fixed: 0 pivAuthTag, 1 digSignTag, 2 encryptionTag, 3 cardAuthTag, 4 facialImageTag.
     */
    private static final List<byte[]> certTags = Arrays.asList(new byte[][]{pivAuthTag, digSignTag, encryptionTag, cardAuthTag, facialImageTag});

    /**
     * Maps a container index to the key reference compared with each key container's "r" value;
     * getPrivateKey(1), for example, looks for r == 0x9C. Only indexes 0 to 3 exist.
     */
    private static final List<Integer> keyRefIds = Arrays.asList(0x9A, 0x9C, 0x9D, 0x9E);
    private KeyManager keyManager;
    private DataManager dataManager;
    private SecureRandom secureRandom;
    private Context m_context;
    private String stateFilename;
    private SmartCredentialActivationStatus cachedActivationStatus;
    private boolean cachedIsUnblockSupported;
    private int cachedPinAttemptsRemaining;
    private SmartCredentialPinRules cachedPinRules;
    private byte[] cachedPIVAuthCertificate;
    private byte[] cachedDigSignCertificate;
    private byte[] cachedEncryptionCertificate;
    private byte[] cachedCardAuthCertificate;
    private byte[] cachedCardHolderFacialImage;
    private List<byte[]> certList;
    private boolean cachedFipsModeRequired;

    private Date cachedPIVAuthCertificateExpiryDate;
    private Date cachedDigSignCertificateExpiryDate;
    private Date cachedEncryptionCertificateExpiryDate;
    private Date cachedCardAuthCertificateExpiryDate;
    private List<Date> certExpiryDates;

    /**
     * True once refreshCache has parsed the current jsState into the cached fields; saveState
     * clears it after a successful write, so the next reader parses again.
     */
    private boolean cacheValid = false;

    /**
     * Raw text of the javascript part of the state. Every lookup below parses it anew with new
     * JSONObject, and buildStateJson splices it in unchanged, so it has to hold the text of a JSON
     * object.
     */
    private String jsState;

    /**
     * Only the appletStates entry whose "aid" array equals these bytes is read by findAppletState,
     * findBrowserManagerState and getApplicationPin.
     */
    private static final byte[] appletAid = new byte[]{
            (byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x03, (byte)0x08, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00, (byte)0x01, (byte)0x00
    };

    /**
     * The key and data managers are created before loadStateFromFile runs because it fills them
     * from the native part of the stored state.
     */
    public VirtualSmartCard(Context context, String stateFilename) {
        this.m_context = context;
        this.stateFilename = stateFilename;
        this.secureRandom = new SecureRandom();
        this.keyManager = new KeyManager(m_context);
        this.dataManager = new DataManager();
        loadStateFromFile();
    }

    /**
     * Builds the card from an already parsed state object instead of the file; a null savedState
     * yields a fresh card whose state is written to stateFilename.
     */
    public VirtualSmartCard(Context context, String stateFilename, JSONObject savedState) {
        this.m_context = context;
        this.stateFilename = stateFilename;
        secureRandom = new SecureRandom();
        keyManager = new KeyManager(m_context);
        dataManager = new DataManager();
        loadState(savedState);
    }

    /**
     * Restores both parts of savedState and guarantees that the javascript part holds cplcData.
     * When that key is absent, generated CPLC data is added and saveState both sets jsState and
     * writes the whole state to the file; when it is present, jsState is taken as is and nothing
     * is written.
     */
    private void loadState(JSONObject savedState) {
        if (savedState != null)
        {
            ThreadLogger.logInfo("VirtualSmartCard", "Loading existing smart credential state.");
            loadNativeState(savedState.optJSONObject("native"));
            JSONObject jsPortion = savedState.optJSONObject("javascript");
            if (jsPortion != null)
            {
                if (!jsPortion.has("cplcData"))
                {
                    try {
                        jsPortion.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                        // saveState assigns jsState before it writes, so jsState is set here even
                        // if the file write fails.
                        saveState(jsPortion.toString());
                    }
                    catch (JSONException e)
                    {
                        ThreadLogger.logErrorArgs("VirtualSmartCard", "Unable to set CPLC data for pre-existing Virtual Smart Card: {}", e.getMessage());
                    }
                }
                else
                {
                    this.jsState = jsPortion.toString();
                }
            }
        }
        // Reached with jsState still empty when there was no saved state, no javascript part, or
        // the CPLC insertion above threw; the new state then holds nothing but cplcData and is
        // written out.
        if (this.jsState == null || this.jsState.length() == 0)
        {
            JSONObject newSc = new JSONObject();
            try
            {
                newSc.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                saveState(newSc.toString());
            }
            catch (JSONException e)
            {
                ThreadLogger.logErrorArgs("VirtualSmartCard", "Unable to create a new Virtual Smart Card with CPLC data: {}", e.getMessage());
            }
        }
    }

    private void loadNativeState(JSONObject nativeState)
    {
        if (nativeState == null) {
            return;
        }

        // Load the key managers state
        JSONObject keyManagerState = nativeState.optJSONObject("keyManager");
        if (keyManagerState != null)
            keyManager.fromJson(keyManagerState);
        // Load the data managers state
        JSONObject dataManagerState = nativeState.optJSONObject("dataManager");
        if (dataManagerState != null)
            dataManager.loadFromJson(dataManagerState);
    }

    /**
     * Follows the same flow as loadState but reads the state through FileUtils first. A missing
     * file is treated as a new card, so a fresh state with CPLC data is saved to stateFilename.
     */
    private void loadStateFromFile() {
        JSONObject loadedData = null;
        boolean readFailed = false;
        try {
            loadedData = FileUtils.readOrgJSONObjectFromFile(m_context, stateFilename);
        } catch (FileNotFoundException e) {
            ThreadLogger.logInfo("VirtualSmartCard", "Virtual Smart Card data file not found. Creating a new one.");
        } catch (Exception e) {
            // Any other read error also leaves loadedData null, so the code below keeps a new
            // state in memory only and leaves the existing file untouched.
            readFailed = true;
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "Error decrypting Virtual Smart Card data file {}", stateFilename);
        }

        if (loadedData != null) {
            loadNativeState(loadedData.optJSONObject("native"));
            JSONObject jsPortion = loadedData.optJSONObject("javascript");
            if (jsPortion != null) {
                if (!jsPortion.has("cplcData"))
                {
                    try
                    {
                        jsPortion.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                        saveState(jsPortion.toString());
                    }
                    catch (JSONException e)
                    {
                        ThreadLogger.logErrorArgs("VirtualSmartCard", "Unable to set CPLC data for pre-existing Virtual Smart Card: {}", e.getMessage());
                    }
                }
                else
                {
                    this.jsState = jsPortion.toString();
                }
            }
        }
        if (this.jsState == null || this.jsState.length() == 0)
        {
            JSONObject newSc = new JSONObject();
            try
            {
                newSc.put("cplcData", new JSONArray(SCUtils.byteArrayToJsonIntArray(generateCplcData())));
                if (readFailed) {
                    this.jsState = newSc.toString();
                } else {
                    saveState(newSc.toString());
                }
            }
            catch (JSONException e)
            {
                ThreadLogger.logErrorArgs("VirtualSmartCard", "Unable to create a new Virtual Smart Card with CPLC data: {}", e.getMessage());
            }
        }
    }

    /**
     * Concatenates the state document by hand: the native object wraps the key and data managers'
     * JSON text, and the jsState argument is appended verbatim after "javascript", so a null
     * argument produces the literal null. The output matches toJsonString except that the argument
     * is used instead of the field.
     */
    public String buildStateJson(String jsState) {
        StringBuffer stateJson = new StringBuffer();
        stateJson.append("{");
        stateJson.append("\"native\"").append(":").append("{");
        stateJson.append("\"keyManager\"").append(":").append(keyManager.toJson());
        stateJson.append(",");
        stateJson.append("\"dataManager\"").append(":").append(dataManager.toJson());
        stateJson.append("}");
        stateJson.append(",");
        stateJson.append("\"javascript\"").append(":").append(jsState);
        stateJson.append("}");
        return stateJson.toString();
    }

    /**
     * Synchronized so that concurrent saves do not interleave file writes; a null argument is
     * ignored. jsState is replaced before the write, while cacheValid is cleared only after the
     * write succeeds.
     */
    public synchronized void saveState(String jsState) {
        if (jsState != null) {
            this.jsState = jsState;
            String stateJsonStr = buildStateJson(jsState);
            if (stateJsonStr != null) {
                try {
                    FileUtils.writeStringToFile(m_context, stateFilename, stateJsonStr);
                    cacheValid = false;
                } catch (Exception e) {
                    ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "VirtualSmartCard key management failure on saveState");
                }
            }
        }
    }

    /**
     * Forwards to the key manager's importKeyPair with the JSON arguments unchanged;
     * keyOperationWithBytes below forwards to generateKeyPair instead.
     */
    public String keyOperationWithArray(String cmdType, int algId, JSONArray args) {
        return keyManager.importKeyPair(cmdType, algId, args);
    }

    public String keyOperationWithBytes(String cmdType, int algId, byte[] args) {
        return keyManager.generateKeyPair(cmdType, algId, args);
    }

    public String processKeyBytes(byte[] encryptedKey) {
        return keyManager.storeSymmetricKey(encryptedKey);
    }

    public boolean removeSymmetricKey(String id) {
        return keyManager.removeSymmetricKey(id);
    }

    /**
     * Draws length bytes from the shared SecureRandom into a temporary buffer and copies them into
     * data at offset, so data needs room for offset + length bytes or System.arraycopy throws
     * IndexOutOfBoundsException. With offset 10 and length 2, data[10] and data[11] are filled.
     */
    public void fillRandomBytes(byte[] data, int offset, int length) {
        byte[] buffer = new byte[length];
        secureRandom.nextBytes(buffer);
        System.arraycopy(buffer, 0, data, offset, length);
    }

    public boolean removeKeyPair(String id) {
        return keyManager.removeAsymmetricKey(id);
    }

    public PublicKey getPublicKey(String id) {
        return keyManager.getPublicKey(id);
    }

    /**
     * Resolves containerId through keyRefIds to a key reference, scans the key containers of the
     * matching applet for one whose "r" equals it, and asks the key manager for the private key
     * stored under that container's "h" handle. An index outside 0 to 3 throws from keyRefIds.get;
     * JSON errors or no match give null.
     */
    public PrivateKey getPrivateKey(int containerId) {
        try {
            int keyRefId = keyRefIds.get(containerId);
            JSONArray containers = getKeyContainers(findAppletState(new JSONObject(this.getJsState())));
            if (containers != null && containers.length() > 0) {
                for (int idx=0; idx < containers.length(); idx++) {
                    JSONObject container = containers.getJSONObject(idx);
                    if (container.getInt("r") == keyRefId) {
                        // A container without "h" passes the empty string to the key manager.
                        String id = container.optString("h", "");
                        return keyManager.getPrivateKey(id);
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Builds, for each requested type, a one-entry map from a certificate list to an encoded
     * private key list, where equal positions pair a certificate with its key. Retired
     * certificates come from the 20 retired data tags and retired keys from references 0x82 to
     * 0x95. A type without both a certificate and a key is left out of the result instead of being
     * mapped to empty lists.
     */
    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getCertificatesByType(List<PIVKeyAndCertType> certTypes){
        Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> certPairs = new HashMap<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>>();
        PrivateKey key;
        byte[] encoded;
        for(PIVKeyAndCertType certType : certTypes) {
            Map<List<byte[]>, List<byte[]>> certKeyPair = new HashMap<List<byte[]>, List<byte[]>>();
            if(certType.equals(PIVKeyAndCertType.RETIRED_CERTS)){
                List<byte[]> certificates = getRetiredCertificates();
                if(certificates == null || certificates.isEmpty()) {

                    ThreadLogger.logInfo("VirtualSmartCard", "Retired Certs Not Found");
                    continue;
                }
                List<byte[]> keys = getRetiredPrivateKeys();
                // Retired certificates and keys are collected independently, each in container
                // order, so a count mismatch would leave positions unpaired and the type is
                // skipped.
                if(keys.isEmpty() || keys.size() != certificates.size()) {
                    ThreadLogger.logError("VirtualSmartCard", "The number of retired certs and keys does not match");
                    continue;
                }
                certKeyPair.put(certificates, keys);
                certPairs.put(certType, certKeyPair);
            }
            else {
                // The same type code indexes certTags here and keyRefIds inside getPrivateKey, so
                // a code above 3 ends in an IndexOutOfBoundsException that is not caught.
                byte[] cert = getCertificateByContainer(Integer.valueOf(certType.getTypeCode()));
                key = getPrivateKey(Integer.valueOf(certType.getTypeCode()));
                if(cert != null && key != null) {
                    encoded = key.getEncoded();
                    // The key goes in as its getEncoded bytes; certificate and key are each
                    // wrapped as one-element lists.
                    certKeyPair.put(Arrays.asList(cert), Arrays.asList(encoded));
                    certPairs.put(certType, certKeyPair);
                }
            }
        }
        return certPairs;
    }

    public byte[] getPivAuthCertificate() {
        refreshCache();
        return cachedPIVAuthCertificate;
    }

    /**
     * Reads straight from jsState without touching the cache and returns the decoded certificate
     * of the first data container whose tag equals certTags.get(containerId); null when no applet
     * state matches or parsing fails.
     */
    public byte[] getCertificateByContainer(int containerId) {
        try {
            JSONObject findAppletState = findAppletState(new JSONObject(this.getJsState()));
            if(findAppletState == null) {
                return null;
            }
            return this.readCertificateByTag(findAppletState, containerId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Tags are compared after converting each container's "t" int array to bytes; the "h" handle
     * is looked up in the data manager and the stored TLV is unwrapped by parseCertificateValue,
     * which may itself return null.
     */
    private byte[] readCertificateByTag(JSONObject appletState, int containerId) {
        try {
            if (appletState == null || !appletState.has("dataContainerManager")) {
                return null;
            }
            JSONObject dataContainerManager = appletState.getJSONObject("dataContainerManager");
            if (dataContainerManager.has("containers")) {
                JSONArray containers = dataContainerManager.getJSONArray("containers");
                for (int idx = 0; idx < containers.length(); idx++) {
                    JSONObject container = containers.getJSONObject(idx);
                    if (Arrays.equals(SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t")), certTags.get(containerId))) {
                        String certHandle = container.getString("h");
                        byte[] certData = parseCertificateValue(dataManager.getData(certHandle));
                        return certData;
                    }
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving certificate: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Refreshes the cache first, so the image reflects the current state.
     */
    public byte[] getFacialImage()
    {
        refreshCache();
        return cachedCardHolderFacialImage;
    }

    public Date getPivAuthExpiryDate() {
        refreshCache();
        return cachedPIVAuthCertificateExpiryDate;
    }

    public Date getCardAuthExpiryDate() {
        refreshCache();
        return cachedCardAuthCertificateExpiryDate;
    }

    public Date getDigSignExpiryDate() {
        refreshCache();
        return cachedDigSignCertificateExpiryDate;
    }

    public Date getEncryptionExpiryDate() {
        refreshCache();
        return cachedEncryptionCertificateExpiryDate;
    }

    /**
     * removeAll strips, from the cached list itself, the null entries left for missing or
     * unparsable certificates; the list is rebuilt on the next refresh. With no dates left, or no
     * certificates loaded, null is returned.
     */
    public Date getEarliestCertExpiry() {
        refreshCache();
        if (this.certExpiryDates != null)
        {
            this.certExpiryDates.removeAll(Collections.singleton(null));
            if (!this.certExpiryDates.isEmpty())
            {
                return Collections.min(this.certExpiryDates);
            }
        }
        return null;
    }

    /**
     * LinkedHashMap keeps the four labels in insertion order, and values may be null. The nested
     * getters call refreshCache again, which returns at once while the cache stays valid.
     */
    public Map<String, Date> getCertExpiryDates()
    {
        refreshCache();
        Map<String, Date> dates = new LinkedHashMap<String, Date>();
        dates.put("PIV Authentication", getPivAuthExpiryDate());
        dates.put("Digital Signature", getDigSignExpiryDate());
        dates.put("Key Management", getEncryptionExpiryDate());
        dates.put("Card Authentication", getCardAuthExpiryDate());
        return dates;
    }

    /**
     * Types other than the four listed, such as RETIRED_CERTS, give null.
     */
    public byte[] getCertificate(PIVKeyAndCertType keyType) {
        refreshCache();
        switch (keyType) {
            case PIV_AUTH:
                return cachedPIVAuthCertificate;
            case DIGITAL_SIGN:
                return cachedDigSignCertificate;
            case CARD_AUTH:
                return cachedCardAuthCertificate;
            case ENCRYPT:
                return cachedEncryptionCertificate;
            default:
                return null;
        }
    }

    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType keyType)
    {
        return SCUtils.getPivContainerTags(keyType);
    }

    public byte[] encryptData(String alg, String keyId, byte[] data) {
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.encryptData()");
        return keyManager.encryptData(alg, keyId, data);
    }

    public byte[] encryptDataIv(String alg, String keyId, byte[] data, byte[] iv) {
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.encryptDataIv()");
        return keyManager.encryptDataIv(alg, keyId, data, iv);
    }

    public byte[] decryptData(String alg, String keyId, byte[] data){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.decryptData()");
        return keyManager.decryptData(alg, keyId, data);
    }

    public byte[] decryptDataIv(String alg, String keyId, byte[] data, byte[] iv){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.decryptDataIv()");
        return keyManager.decryptDataIv(alg, keyId, data, iv);
    }

    public byte[] macDataTdes(String keyId, byte[] data){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.mac3Ot3TDES()");
        return keyManager.retailMac(keyId, data);
    }

    public byte[] macDataRetail(String alg, byte[] encryptionKey, byte[] data){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.mac3Ot3DESRetail()");
        return keyManager.macApdus(alg, encryptionKey, data);
    }

    public byte[] cmacData(String alg, String keyId, byte[] data, byte[] iv){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.cmacData()");
        return keyManager.cmacData(alg, keyId, data, iv);
    }

    public byte[] hmacData(String alg, String keyId, byte[] data, byte[] iv){
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.hmacData()");
        return keyManager.hmacData(alg, keyId, data, iv);
    }

    public byte[] getData(String handle) {
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.getData()");
        return dataManager.getData(handle);
    }

    public String putData(byte[] data) {
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.putData()");
        return dataManager.storeData(data);
    }

    public boolean removeData(String handle) {
        ThreadLogger.logInfo("VirtualSmartCard", "VirtualSmartCard.removeData()");
        return dataManager.removeData(handle);
    }

    public String getJsState() {
        return jsState;
    }

    /**
     * Produces the same document as buildStateJson(jsState) from the current field; the native
     * parts are serialized afresh on each call.
     */
    public String toJsonString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("\"").append("native").append("\"").append(":").append("{");
        sb.append("\"").append("keyManager").append("\"").append(":").append(keyManager.toJson());
        sb.append(",");
        sb.append("\"").append("dataManager").append("\"").append(":").append(dataManager.toJson());
        sb.append("}");
        sb.append(",");
        sb.append("\"").append("javascript").append("\"").append(":").append(jsState);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Collects, in data container order, the decoded certificates whose tag is any tag from
     * getCertTagList; containers whose value does not decode are skipped. Returns null only when
     * the applet state or its dataContainerManager is missing, and an empty list when nothing
     * matches; a JSON error partway through keeps what was collected so far.
     */
    private List<byte[]> getRetiredCertificates(){
        List<byte[]> certs = new ArrayList<byte[]>();
        try {
            JSONObject appletState = findAppletState(new JSONObject(this.getJsState()));
            if (appletState == null || !appletState.has("dataContainerManager")) {
                return null;
            }
            JSONObject dataContainerManager = appletState.getJSONObject("dataContainerManager");
            if (dataContainerManager.has("containers")) {
                JSONArray containers = dataContainerManager.getJSONArray("containers");

                List<byte[]> RetiredCertsTagList = getCertTagList();
                if(!RetiredCertsTagList.isEmpty()) {
                    for (int idx = 0; idx < containers.length(); idx++) {
                        JSONObject container = containers.getJSONObject(idx);
                        byte[] tlvTag = SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t"));
                        for (byte[] certTag : RetiredCertsTagList) {
                            if (Arrays.equals(tlvTag, certTag)) {
                                String certHandle = container.getString("h");
                                byte[] certData = parseCertificateValue(dataManager.getData(certHandle));
                                if (certData != null) {
                                    certs.add(certData);
                                }
                            }
                        }

                    }
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON error retrieving certificate");
        }
        return certs;
    }

    /**
     * Builds the contiguous tag range 5F C1 0D through 5F C1 20, one tag for each third-byte value
     * from 0x0D (13) to 0x20 (32), giving 20 tags. Both bounds are below 0x80, so reading them as
     * signed bytes keeps them at 13 and 32.
     */
    public List<byte[]> getCertTagList(){
        byte[] firstTag = {(byte)0x5F, (byte)0xC1, (byte)0x0D};
        byte[] lastTag = {(byte)0x5F, (byte)0xC1, (byte)0x20};
        List<byte[]> certTags = new ArrayList<byte[]>();
        for(int tagBase = firstTag[2]; tagBase <= lastTag[2]; tagBase++) {
            certTags.add(new byte[] {(byte)0x5F, (byte)0xC1, (byte)tagBase});
        }
        return certTags;
    }

    /**
     * Gathers encoded private keys, in container order, for key containers whose "r" lies in 0x82
     * to 0x95, a range of 20 references. A handle with no private key in the key manager is
     * skipped, so the count can be lower than the number of matching containers.
     */
    public List<byte[]> getRetiredPrivateKeys(){
        List<byte[]> keys = new ArrayList<byte[]>();
        try {
            JSONObject appletState = findAppletState(new JSONObject(this.getJsState()));
            JSONArray containers = getKeyContainers(appletState);
            if (containers != null) {
                for (int idx = 0; idx < containers.length(); idx++) {
                    JSONObject container = containers.getJSONObject(idx);
                    int refId = container.getInt("r");
                    // Compares refId with each value of the range in turn, so at most one
                    // iteration matches.
                    for(int keyRefIdBase = 0x82; keyRefIdBase <= 0x95; keyRefIdBase++) {
                        if (refId == keyRefIdBase) {
                            String id = container.optString("h", "");
                            if(keyManager.getPrivateKey(id) != null) {
                                keys.add(keyManager.getPrivateKey(id).getEncoded());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON error retrieving retired private keys");
        }
        return keys;
    }

    /**
     * Returns the "browserManager" object of the applet matching appletAid. A matching applet
     * without that key throws JSONException, which is logged and gives null just as a missing
     * applet does.
     */
    private JSONObject findBrowserManagerState() {
        try {
            JSONArray appletStates = new JSONObject(this.getJsState()).optJSONArray("appletStates");
            if (appletStates == null)
                return null;
            for (int idx=0; idx < appletStates.length(); idx++) {
                JSONObject appletState = appletStates.getJSONObject(idx);

                byte[] actualAppletAid = SCUtils.jsonIntArrayToByteArray(appletState.getJSONArray("aid").toString());
                if (Arrays.equals(actualAppletAid, appletAid)) {
                    return appletState.getJSONObject("browserManager");
                }
            }
            ThreadLogger.logError("VirtualSmartCard", "getApplicationPin() was called on an invalid card.");
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON Error trying to retrieve the application PIN");
        }
        return null;
    }

    /**
     * Reads applicationPIN.pin from the matching applet's pinManager as a byte array.
     * getJSONObject and getJSONArray throw JSONException for missing keys instead of returning
     * null, so a missing manager, PIN object or array ends in the catch and returns null.
     */
    public synchronized String getApplicationPin() {
        try {
            JSONArray appletStates = new JSONObject(this.getJsState()).optJSONArray("appletStates");
            if (appletStates == null) {
                return null;
            }
            for (int idx = 0; idx < appletStates.length(); idx++) {
                JSONObject appletState = appletStates.getJSONObject(idx);

                byte[] actualAppletAid = SCUtils.jsonIntArrayToByteArray(appletState.getJSONArray("aid").toString());
                if (Arrays.equals(actualAppletAid, appletAid))
                {
                    JSONObject pinManager = appletState.getJSONObject("pinManager");
                    if (pinManager != null) {
                        JSONObject applicationPin = pinManager.getJSONObject("applicationPIN");
                        if (applicationPin != null) {
                            JSONArray pinBytes = applicationPin.getJSONArray("pin");
                            if (pinBytes != null)
                            {
                                byte[] bytes = SCUtils.jsonIntArrayToByteArray(pinBytes.toString());
                                // the PIN ends at the first 0xFF padding byte
                                int i = 0;
                                for(i = 0; i < bytes.length && bytes[i] !=  (byte)0xFF; i++);
                                // For bytes 31 32 33 34 FF FF the loop stops at i = 4 and the
                                // result is "1234", decoded with the platform default charset;
                                // with no 0xFF byte the whole array is used.
                                return new String(bytes, 0, i);
                            }
                        }
                    }
                }
            }
            ThreadLogger.logError("VirtualSmartCard", "getApplicationPin() was called on an invalid card.");
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON Error trying to retrieve the application PIN");
        }
        return null;
    }

    public synchronized int getPinAttemptsRemaining() {
        refreshCache();
        return cachedPinAttemptsRemaining;
    }

    public SmartCredentialPinRules getPinRules() {
        refreshCache();
        return cachedPinRules;
    }

    public synchronized boolean isFipsModeRequired() {
        refreshCache();
        return cachedFipsModeRequired;
    }

    public synchronized boolean isUnblockSupported() {
        refreshCache();
        return cachedIsUnblockSupported;
    }

    public synchronized SmartCredentialActivationStatus getActivationStatus() {
        refreshCache();
        return cachedActivationStatus;
    }

    /**
     * Resets every cached field to its default, then derives them all from jsState. cacheValid is
     * set only at the end, so the early returns for a missing secure channel state or applet state
     * leave the cache invalid and the next call parses again, whereas a JSONException thrown
     * partway still marks it valid with whatever was filled so far.
     */
    private synchronized void refreshCache() {
        if (cacheValid)
            return;
        cachedPinRules = null;
        cachedPinAttemptsRemaining = 0;
        cachedIsUnblockSupported = false;
        cachedActivationStatus = SmartCredentialActivationStatus.UNKNOWN;
        cachedPIVAuthCertificate = null;
        cachedPIVAuthCertificateExpiryDate = null;
        cachedDigSignCertificate = null;
        cachedDigSignCertificateExpiryDate = null;
        cachedEncryptionCertificate = null;
        cachedEncryptionCertificateExpiryDate = null;
        cachedCardAuthCertificate = null;
        cachedCardHolderFacialImage = null;
        cachedCardAuthCertificateExpiryDate = null;
        certList = new ArrayList<byte[]>();
        certExpiryDates = new ArrayList<Date>();
        cachedFipsModeRequired = false;

        try {

            // Malformed text makes new JSONObject throw JSONException, which leaves every field at
            // the defaults set above.
            JSONObject jsState = new JSONObject(this.getJsState());
            JSONObject secureChannelState = null;
            if (jsState.has("secureChannelState")) {
                secureChannelState = jsState.getJSONObject("secureChannelState");
            }
            if (secureChannelState == null) {
                cachedActivationStatus = SmartCredentialActivationStatus.NOT_ACTIVATED;
                return;
            }

            // set when the key version is missing or differs from 3
            boolean secureChannelEstablished = false;
            if (secureChannelState.has("keyVersion")) {
                int keyVersion = secureChannelState.getInt("keyVersion");
                if (keyVersion != 3) {
                    secureChannelEstablished = true;
                }
            } else {
                secureChannelEstablished = true;
            }

            JSONObject appletState = findAppletState(jsState);
            if (appletState == null) {
                // Without the applet, key version 3 yields PARTIALLY_ACTIVATED and every other
                // case NOT_ACTIVATED.
                cachedActivationStatus = secureChannelEstablished ? SmartCredentialActivationStatus.NOT_ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
                return;
            }
            cachedActivationStatus = parseActivationStatus(appletState, secureChannelEstablished);
            cachedIsUnblockSupported = parseUnblockSupported(appletState);
            cachedPinAttemptsRemaining = parsePinAttemptsRemaining(appletState);
            cachedPinRules = parsePinRules(appletState);
            // loadCertificates has to run before computeCertExpiryDates, which reads the
            // certificate fields and the certList that it fills.
            loadCertificates(appletState);
            cachedFipsModeRequired = parseFipsModeRequired(appletState);
            computeCertExpiryDates();
        } catch (JSONException e){
            // do nothing
        }
        cacheValid = true;
    }

    /**
     * Runs only when at least one of the four certificate tags was found, and then adds exactly
     * four entries in the order PIV auth, digital signature, encryption, card auth, with null for
     * any certificate that is missing or unparsable; getEarliestCertExpiry drops those nulls.
     */
    private void computeCertExpiryDates(){
        if(!certList.isEmpty()) {
            cachedPIVAuthCertificateExpiryDate = parseCertificateExpiry(cachedPIVAuthCertificate);
            certExpiryDates.add(this.cachedPIVAuthCertificateExpiryDate);
            cachedDigSignCertificateExpiryDate = parseCertificateExpiry(cachedDigSignCertificate);
            certExpiryDates.add(this.cachedDigSignCertificateExpiryDate);
            cachedEncryptionCertificateExpiryDate = parseCertificateExpiry(cachedEncryptionCertificate);
            certExpiryDates.add(this.cachedEncryptionCertificateExpiryDate);
            cachedCardAuthCertificateExpiryDate = parseCertificateExpiry(cachedCardAuthCertificate);
            certExpiryDates.add(this.cachedCardAuthCertificateExpiryDate);
        }
    }

    /**
     * Parses the bytes with the X.509 CertificateFactory and returns the notAfter date; parse
     * errors are logged and give null.
     */
    private Date parseCertificateExpiry(byte[] cert){
        if(cert == null || cert.length == 0){
            return null;
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream inputStream = new ByteArrayInputStream(cert);
            X509Certificate x509Cert = (X509Certificate)certFactory.generateCertificate(inputStream);
            return x509Cert.getNotAfter();
        } catch (CertificateException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "Error retrieving certificate expiry date");
            return null;
        }
    }

    /**
     * Returns the first applet state whose "aid" int array equals appletAid. An entry without
     * "aid" throws JSONException, which ends the search with null even if a later entry would
     * match.
     */
    private JSONObject findAppletState(JSONObject jsState) {
        try {
            if (!jsState.has("appletStates"))
                return null;
            JSONArray appletStates = jsState.getJSONArray("appletStates");
            for (int idx=0; idx < appletStates.length(); idx++) {
                JSONObject appletState = appletStates.getJSONObject(idx);
                byte[] actualAppletAid = SCUtils.jsonIntArrayToByteArray(appletState.getJSONArray("aid").toString());
                if (Arrays.equals(actualAppletAid, appletAid)) {
                    return appletState;
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        return null;
    }

    /**
     * Unblock counts as supported when any key container has reference "r" 0 and state "s" 3; a
     * container missing either key aborts the scan through the JSON error path and gives false.
     */
    private boolean parseUnblockSupported(JSONObject appletState) {
        try {
            JSONArray containers = getKeyContainers(appletState);
            if (containers == null)
                return false;
            for (int idx=0; idx < containers.length(); idx++) {
                JSONObject container = containers.getJSONObject(idx);
                if (container.getInt("r") == 0) {
                    if (container.getInt("s") == 3)
                        return true;
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving unblock supported status: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Reads the optional "fips" flag; org.json's getBoolean also accepts the strings "true" and
     * "false". Any other value is logged and reported as false.
     */
    private boolean parseFipsModeRequired(JSONObject appletState) {
        boolean fipsModeRequired = false;
        try {
            if (appletState != null && appletState.has("fips"))
                fipsModeRequired = appletState.getBoolean("fips");
            return fipsModeRequired;
        } catch (Exception e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error reading FIPS mode required: {}", e.getMessage());
        }
        return false;
    }

    /**
     * All six policy keys dp, pu, lap, ml, scp and uap are required, as is applicationPINPolicy
     * itself; if any is missing the JSONException discards the partly built rules and null is
     * returned.
     */
    private SmartCredentialPinRules parsePinRules(JSONObject appletState) {
        if (appletState == null)
            return null;
        try {
            JSONObject pinManager = null;
            if (appletState.has("pinManager"))
                pinManager = appletState.getJSONObject("pinManager");
            if (pinManager != null) {
                JSONObject applicationPINPolicy = pinManager.getJSONObject("applicationPINPolicy");
                if (applicationPINPolicy != null) {
                    SmartCredentialPinRules pinRules = new SmartCredentialPinRules();

                    pinRules.setDigitPolicy(toPinRulesValue(applicationPINPolicy.getInt("dp")));
                    pinRules.setIsPinUpdateAllowed(applicationPINPolicy.getBoolean("pu"));
                    pinRules.setLowercasePolicy(toPinRulesValue(applicationPINPolicy.getInt("lap")));
                    pinRules.setMinimumLength(applicationPINPolicy.getInt("ml"));
                    pinRules.setSpecialCharactersPolicy(toPinRulesValue(applicationPINPolicy.getInt("scp")));
                    pinRules.setUppercasePolicy(toPinRulesValue(applicationPINPolicy.getInt("uap")));
                    return pinRules;
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving pin rules: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Any value other than 0 and 1, negatives included, maps to REQUIRED; both 2 and -1 give
     * REQUIRED.
     */
    private PinRulesValue toPinRulesValue(int value) {
        if (value == 0)
            return PinRulesValue.NOT_ALLOWED;
        else if (value == 1)
            return PinRulesValue.ALLOWED;
        else
            return PinRulesValue.REQUIRED;
    }

    /**
     * -1 is returned when no applet state is given or it has no pinManager; a pinManager lacking
     * applicationPIN or retries ends in the catch and also returns -1.
     */
    private int parsePinAttemptsRemaining(JSONObject appletState) {
        int pinAttemptsRemaining = -1;
        if (appletState == null)
            return pinAttemptsRemaining;
        try {
            JSONObject pinManager = null;
            if (appletState.has("pinManager"))
                pinManager = appletState.getJSONObject("pinManager");
            if (pinManager != null) {
                JSONObject applicationPIN = pinManager.getJSONObject("applicationPIN");
                if (applicationPIN != null)
                    pinAttemptsRemaining = applicationPIN.getInt("retries");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving pin attempts remaining: {}", e.getMessage());
        }
        return pinAttemptsRemaining;
    }

    /**
     * Scans every data container and routes its handle by tag. If a tag occurs twice, the later
     * container overwrites the cached field while both values go into certList, and a value that
     * fails to decode adds a null entry. The facial image is cached but never added to certList,
     * so it does not count toward computeCertExpiryDates.
     */
    private void loadCertificates(JSONObject appletState) {
        try {
            if (appletState == null || !appletState.has("dataContainerManager")) {
                return;
            }
            JSONObject dataContainerManager = appletState.getJSONObject("dataContainerManager");
            if (dataContainerManager.has("containers")) {
                JSONArray containers = dataContainerManager.getJSONArray("containers");
                for (int idx = 0; idx < containers.length(); idx++) {
                    JSONObject container = containers.getJSONObject(idx);
                    byte[] tlvTag = SCUtils.jsonIntArrayToByteArray(container.getJSONArray("t"));
                    if (Arrays.equals(tlvTag, pivAuthTag)) {
                        String certHandle = container.getString("h");
                        cachedPIVAuthCertificate = parseCertificateValue(dataManager.getData(certHandle));
                        certList.add(cachedPIVAuthCertificate);
                    }
                    if (Arrays.equals(tlvTag, digSignTag)) {
                        String certHandle = container.getString("h");
                        cachedDigSignCertificate = parseCertificateValue(dataManager.getData(certHandle));
                        certList.add(cachedDigSignCertificate);
                    }
                    if (Arrays.equals(tlvTag, encryptionTag)) {
                        String certHandle = container.getString("h");
                        cachedEncryptionCertificate = parseCertificateValue(dataManager.getData(certHandle));
                        certList.add(cachedEncryptionCertificate);
                    }
                    if (Arrays.equals(tlvTag, cardAuthTag)) {
                        String certHandle = container.getString("h");
                        cachedCardAuthCertificate = parseCertificateValue(dataManager.getData(certHandle));
                        certList.add(cachedCardAuthCertificate);
                    }
                    if (Arrays.equals(tlvTag, facialImageTag)) {
                        String certHandle = container.getString("h");
                        byte[] faceImageValue = dataManager.getData(certHandle);
                        cachedCardHolderFacialImage = extractFacialImage(faceImageValue);
                    }
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving certificate: {}", e.getMessage());
        }
    }

    /**
     * Masks the first TLV tag to its low byte and, when that is 0xBC, extracts the JPEG from the
     * whole buffer rather than from the TLV value; any other tag, empty input or parser exception
     * gives null.
     */
    private byte[] extractFacialImage(byte[] faceImage)
    {
        try
        {
            if (faceImage != null && faceImage.length != 0)
            {
                BerTlvParser tlvParser = new BerTlvParser(faceImage);
                int tag = tlvParser.getTag() & 0xFF;
                if (tag == 0xBC)
                {
                    ThreadLogger.logInfo("VirtualSmartCard", "Found Facial Image in Smart Credential");
                    return extractJpegFromHex(faceImage);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The parity check treats each byte as two hex characters, so a match at an odd index
     * straddles two bytes: with two characters per byte, bytes 0F FD 80 give "0FFD80" with FFD8 at
     * index 1, and the search moves on. The loop stops at -1 because -1 % 2 is -1 in Java.
     */
    private byte[] extractJpegFromHex(byte[] certData)
    {
        String hexString = HexUtils.toHexString(certData, true);
        // a JPEG stream starts with the FFD8 marker
        int jpegStart = hexString.indexOf("FFD8");
        while (jpegStart % 2 == 1)
        {
            jpegStart = hexString.indexOf("FFD8", jpegStart + 1);
        }
        if (jpegStart == -1)
        {
            return null;
        }
        // The end index drops the last four hex characters, that is the last two bytes of the
        // buffer: for a 10-byte buffer with FFD8 at index 4 the result covers bytes 2 through 7. A
        // start past that end throws, which extractFacialImage turns into null.
        return HexUtils.fromHexString(hexString.substring(jpegStart, hexString.length() - 4));
    }

    /**
     * Walks a chain of TLVs, moving to the next one through getUnusedData, until both the 0x70
     * value and the one-byte 0x71 flag have been seen or the data runs out. The value is gunzipped
     * only when the flag byte is 0x01; with 71 01 00 or no 0x71 at all it is returned as stored.
     * Any exception gives null.
     */
    private byte[] parseCertificateValue(byte[] tlvBuffer) {
        if (tlvBuffer == null || tlvBuffer.length == 0) {
            return null;
        }
        try {

            BerTlvParser tlvParser = new BerTlvParser(tlvBuffer);
            byte[] certValue = null;
            Boolean isCertCompressed = null;

            while (true) {
                int tag = tlvParser.getTag();
                if (tag == 0x70) {
                    certValue = tlvParser.getData();
                }
                // A 0x71 whose value is not exactly one byte is ignored and leaves the flag unset.
                if (tag == 0x71 && tlvParser.getData() != null && tlvParser.getData().length == 1) {
                    if (tlvParser.getData()[0] == 0x01)
                        isCertCompressed = true;
                    else
                        isCertCompressed = false;
                }
                if (certValue == null || isCertCompressed == null) {
                    if ((tlvParser.getUnusedData() != null) && (tlvParser.getUnusedData().length > 0)) {
                        tlvParser = new BerTlvParser(tlvParser.getUnusedData());
                        continue;
                    }
                }
                break;
            }
            if (certValue != null) {
                if (isCertCompressed != null && isCertCompressed) {
                    return SCUtils.gunzip(certValue);
                } else {
                    return certValue;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Null when the applet state, its keyContainerManager or that manager's containers array is
     * absent.
     */
    private JSONArray getKeyContainers(JSONObject appletState) {
        if (appletState == null) {
            return null;
        }
        try {
            JSONObject keyContainerManager = null;
            if (appletState.has("keyContainerManager"))
                keyContainerManager = appletState.getJSONObject("keyContainerManager");
            if (keyContainerManager != null)
            {
                if (keyContainerManager.has("containers"))
                    return keyContainerManager.getJSONArray("containers");
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error getting key manager containers: {}", e.getMessage());
        }
        return null;
    }

    /**
     * A key container reports activation when it is type 1 in state 3, read from keyType and
     * containerState when keyType is present and from the short keys t and s otherwise. Without
     * such a container the secure channel flag decides: true gives ACTIVATED, false
     * PARTIALLY_ACTIVATED. No containers, or a container missing a needed key, give UNKNOWN.
     */
    private SmartCredentialActivationStatus parseActivationStatus(JSONObject appletState, boolean secureChannelEstablished) {
        try {
            JSONArray containers = getKeyContainers(appletState);
            if (containers == null)
                return SmartCredentialActivationStatus.UNKNOWN;
            for (int idx=0; idx < containers.length(); idx++) {
                JSONObject container = containers.getJSONObject(idx);
                if (container.has("keyType")) {
                    if (container.getInt("keyType") == 1) {
                        if (container.getInt("containerState") == 3)
                            return SmartCredentialActivationStatus.ACTIVATED;
                    }
                }
                else {
                    if (container.getInt("t") == 1) {
                        if (container.getInt("s") == 3)
                            return SmartCredentialActivationStatus.ACTIVATED;
                    }
                }
            }
            return secureChannelEstablished ? SmartCredentialActivationStatus.ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowableArgs(e, "VirtualSmartCard", "JSON error retrieving activation status: {}", e.getMessage());
            return SmartCredentialActivationStatus.UNKNOWN;
        }
    }

    /**
     * Reads the top-level "cplcData" int array of jsState, which both constructors make sure
     * exists; JSON errors give null.
     */
    public synchronized byte[] getCplcData() {
        try {
            JSONObject state = new JSONObject(this.getJsState());
            JSONArray cplcData = state.getJSONArray("cplcData");
            return SCUtils.jsonIntArrayToByteArray(cplcData.toString());
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON error retrieving CPLC data");
        }
        return null;
    }

    /**
     * Returns 42 bytes: two fixed leading bytes, random bytes at 2-3 and 12-17, the constrained
     * pair at 10-11, and zero everywhere else.
     */
    private byte[] generateCplcData() {
        ThreadLogger.logInfo("VirtualSmartCard", "Generating new CPLC data.");
        byte[] cplcData = new byte[42];
        cplcData[0] = (byte)0xFF;       // fixed
        cplcData[1] = (byte)0x1;        // fixed
        fillRandomBytes(cplcData, 2, 2);     // random
        // bytes 10-11: random BCD digits forming a day of year between 1 and 365
        while (true) {
            fillRandomBytes(cplcData, 10, 2);
            // Clearing bits 2 and 3 keeps the low nibble, the hundreds digit, within 0 to 3; the
            // high nibble is left as drawn and redrawn when it is not a decimal digit. For 0x21
            // 0x47 the digits give day 147 and the loop ends, while 0x00 0x00 gives day 0 and is
            // redrawn.
            cplcData[10] &= (byte)0xF3;
            int yearDigit = (cplcData[10] & 0xF0) >> 4;
            int dayHundreds = cplcData[10] & 0xF;
            if (yearDigit >= 10)
                continue;
            int dayTens = (cplcData[11] & 0xF0) >> 4;
            int dayUnits = cplcData[11] & 0xF;
            if (dayTens >= 10 || dayUnits >= 10)
                continue;
            int dayOfYear = dayHundreds * 100 + dayTens * 10 + dayUnits;
            if (dayOfYear < 1 || dayOfYear > 365)
                continue;
            break;
        }

        fillRandomBytes(cplcData, 12, 6);    // random
        return cplcData;
    }

    /**
     * Checks the count first, then reads the browser manager again and copies type, date, name and
     * id from each entry. A missing field in any entry discards all browsers read so far and
     * returns an empty list.
     */
    public synchronized List<AuthorizeBrowserParams> getAuthorizedBrowsers() {
        List<AuthorizeBrowserParams> authorizedBrowsers = new ArrayList<AuthorizeBrowserParams>();
        try {
            if (getAuthorizedBrowserCount() > 0 ) {
                JSONObject browserManagerData = findBrowserManagerState();
                if (browserManagerData != null && browserManagerData.has("browsers")) {
                    JSONArray browsers = browserManagerData.getJSONArray("browsers");
                    for (int idx = 0; idx < browsers.length(); idx++) {
                        ThreadLogger.logInfo("VirtualSmartCard", browsers.getJSONObject(idx).toString());
                        AuthorizeBrowserParams browserParams = new AuthorizeBrowserParams();
                        JSONObject browser = browsers.getJSONObject(idx);
                        String type = browser.getString("type");
                        long date = browser.getLong("date");
                        String computerName = browser.getString("name");
                        int ID = browser.getInt("id");
                        browserParams.setComputerName(computerName);
                        browserParams.setBrowserType(type);
                        browserParams.setDate(date);
                        browserParams.setID(ID);
                        authorizedBrowsers.add(browserParams);
                    }
                }
            }
        } catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON error retrieving pin attempts remaining");
            return new ArrayList<AuthorizeBrowserParams>();
        }
        return authorizedBrowsers;
    }

    /**
     * Number of entries in the browser manager's "browsers" array; 0 when the applet, the manager
     * or the array is missing or a JSON error occurs.
     */
    public synchronized int getAuthorizedBrowserCount() {
        try {
            JSONObject browserManagerData = findBrowserManagerState();
            if (browserManagerData != null && browserManagerData.has("browsers")) {
                JSONArray browsers = browserManagerData.getJSONArray("browsers");
                ThreadLogger.logErrorArgs("VirtualSmartCard", "Auth browser count is: {}", browsers.length() );
                return browsers.length();
            }
        }
        catch (JSONException e) {
            ThreadLogger.logErrorWithThrowable(e, "VirtualSmartCard", "JSON error retrieving authorized browsers");
            return 0;
        }
        return 0;
    }
}
