/*
 * Holds one security challenge, which is filled through its setters or by fromJSON from a JSON
 * object, and turns it back into JSON with toJSON or into a UTF-8 XML response with
 * buildResponseXml. fromJSON reads each key on its own. Plain strings are stored only when the key
 * is present and not JSON null. Enum-like values that fail to parse fall back to null, or to
 * PIV_AUTH for the digest key, instead of stopping the parse. buildResponseXml needs the smart
 * credential and challenge response to be set first, since it dereferences both. The private
 * append helpers write tags into one shared StringBuffer in the order they are called.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tinylog.Logger;

public class SecurityChallenge implements Serializable
{
	 private static final long serialVersionUID = -4127537813585115525L;

	private String m_challenge;

    private ChallengeResponse m_challengeResponse;

    private String m_challengeId;

    private Date m_date;

    private HashAlg m_hashAlgorithm;

    private String m_appName;

    private String m_summary;

    private String m_userId;

    private SmartCredential m_smartCredential;

    private String m_digest;

    private HashAlg m_digestHashAlgorithm;
    
    /**
     * Defaults to PIV_AUTH, the same value that both fromJSON and setDigestKey(String) fall back
     * to when the input does not match.
     */
    private PIVKeyAndCertType m_digestKey = PIVKeyAndCertType.PIV_AUTH;

    private SecurityChallengeMode m_mode;

    /**
     * Raw Vector that fromJSON fills with NameValue pairs; both the XML and JSON writers cast
     * every element to NameValue, so any other element type fails with ClassCastException.
     */
    private Vector m_transactionDetails;

    /**
     * Written into the XML response only when the challenge response is CONFIRM.
     */
    private String m_digestSignature;

    private SecurityChallengeState m_securityChallengeState;

    /**
     * fromJSON always replaces this with a new list, so it is non-null after parsing.
     */
    private List<String> m_smartCredentials;

    /**
     * Set by fromJSON from the providerName key; toJSON writes providerName from the smart
     * credential instead of this field.
     */
    private String m_providerName;

    private String m_smartCredentialName;

    /**
     * Set by fromJSON from the serialNumber key; toJSON writes serialNumber from the smart
     * credential instead.
     */
    private String m_smartCredentialSerialNumber;

    /**
     * @return The id of the challenge.
     */
    public String getChallengeId()
    {
        return m_challengeId;
    }

    /**
     * @return The security challenge mode like Authentication, Transaction and
     *         Signing.
     */
    public SecurityChallengeMode getMode()
    {
        return m_mode;
    }

    /**
     * @return The challenge text associated with the current security challenge.
     */
    public String getChallenge()
    {
        return m_challenge;
    }

    /**
     * @return The date of the challenge.
     */
    public Date getDate()
    {
        return m_date;
    }

    /**
     * @return The {@link HashAlg} that was used to hash the challenge.
     */
    public HashAlg getHashAlgorithm()
    {
        return m_hashAlgorithm;
    }

    /**
     * 
     * @return The application name associated with the current security challenge.
     */
    public String getAppName()
    {
        return m_appName;
    }

    /**
     * @return The summary associated with the current security challenge.
     */
    public String getSummary()
    {
        return m_summary;
    }

    /**
     * @return The user id for which the current security challenge is
     *         associated with.
     */
    public String getUserId()
    {
        return m_userId;
    }

    /**
     * @return The {@link ChallengeResponse} the current security challenge is
     *         associated with.
     */
    public ChallengeResponse getChallengeResponse()
    {
        return m_challengeResponse;
    }

    /**
     * @return The {@link SmartCredential} object the security challenge is
     *         associated with.
     */
    public SmartCredential getSmartCredential()
    {
        return m_smartCredential;
    }

    /**
     * @return The state of the challenge.
     */
    public SecurityChallengeState getSecurityChallengeState()
    {
        return m_securityChallengeState;
    }

    /**
     * @return The {@link HashAlg} that was used to hash transaction details.
     */
    public HashAlg getDigestHashAlgorithm()
    {
        return m_digestHashAlgorithm;
    }

    /**
     * @return The digest associated with the challenge.
     */
    public String getDigest()
    {
        return m_digest;
    }
    
    /**
	 * @return The PIV Key and cert type that will be used to sign the digest
	 */
	public PIVKeyAndCertType getDigestKey() {
		return m_digestKey;
	}

    /**
     * @return The digest signature, or null if none was set.
     */
	public String getDigestSignature()
    {
        return m_digestSignature;
    }

    /**
     * @return The transaction details associated with the current challenge.
     */
    public Vector getTransactionDetails()
    {
        // Returns the live Vector, not a copy; fromJSON depends on this by adding pairs through
        // this getter.
        return m_transactionDetails;
    }
    
    /**
     * Returns the live list, so fromJSON can append credential strings to it through this getter.
     */
    public List<String> getSmartCredentials()
    {
    	return m_smartCredentials;
    }

    /**
     * @return The smart credential name.
     */
    public String getSmartCredentialName()
    {
        return m_smartCredentialName;
    }

    public void setChallengeId(String m_challengeId)
    {
        this.m_challengeId = m_challengeId;
    }

    public void setMode(SecurityChallengeMode m_mode)
    {
        this.m_mode = m_mode;
    }

    public void setChallenge(String m_challenge)
    {
        this.m_challenge = m_challenge;
    }

    public void setDate(Date m_date)
    {
        this.m_date = m_date;
    }

    public void setHashAlgorithm(HashAlg m_hashAlgorithm)
    {
        this.m_hashAlgorithm = m_hashAlgorithm;
    }

    public void setAppName(String m_appName)
    {
        this.m_appName = m_appName;
    }

    public void setSummary(String m_summary)
    {
        this.m_summary = m_summary;
    }

    public void setUserId(String m_userId)
    {
        this.m_userId = m_userId;
    }

    public void setSmartCredential(SmartCredential m_smartCredential)
    {
        this.m_smartCredential = m_smartCredential;
    }
    
    public void setSecurityChallengeState(SecurityChallengeState securityChallengeState) 
    {
    	m_securityChallengeState = securityChallengeState;
	}

    public void setDigest(String m_digest)
    {
        this.m_digest = m_digest;
    }    

    public void setDigestHashAlgorithm(HashAlg m_digestHashAlgorithm)
    {
        this.m_digestHashAlgorithm = m_digestHashAlgorithm;
    }
    
    public void setDigestKey(PIVKeyAndCertType m_digestKey)
    {
        this.m_digestKey = m_digestKey;
    }
    
    /**
     * Maps both the short and the long spelling of each key type to one constant; for example
     * "CARD_AUTHENTICATION" gives CARD_AUTH. A null argument throws NullPointerException from the
     * string switch.
     */
    public void setDigestKey(String str)
    {
        
    	PIVKeyAndCertType pivCertKeyType;
    	
    	switch (str) {
		case "DIGITAL_SIGN":
		case "DIGITAL_SIGNATURE":
			pivCertKeyType = PIVKeyAndCertType.DIGITAL_SIGN;
			break;
		case "CARD_AUTH":
		case "CARD_AUTHENTICATION":
			pivCertKeyType = PIVKeyAndCertType.CARD_AUTH;
			break;
		case "PIV_AUTH":
		case "PIV_AUTHENTICATION":
			pivCertKeyType = PIVKeyAndCertType.PIV_AUTH;
			break;
		// Any unrecognised name silently selects PIV_AUTH rather than failing, so a typo such as
		// "DIGITAL_SIGNING" ends up using the authentication key.
		default:
			pivCertKeyType = PIVKeyAndCertType.PIV_AUTH;
			break;
		}
        
        this.m_digestKey = pivCertKeyType;
    }
       
    public void setDigestSignature(String m_digestSignature)
    {
        this.m_digestSignature = m_digestSignature;
    }

    public void setChallengeResponse(ChallengeResponse m_challengeResponse)
    {
        this.m_challengeResponse = m_challengeResponse;
    }

    public void setTransactionDetails(Vector m_transactionDetails)
    {
        this.m_transactionDetails = m_transactionDetails;
    }

    public void setSmartCredentials(List<String> m_smartCredentials)
    {
        this.m_smartCredentials = m_smartCredentials;
    }

    public void setProviderName(String m_providerName)
    {
        this.m_providerName = m_providerName;
    }

    public void setSmartCredentialName(String m_smartCredentialName)
    {
        this.m_smartCredentialName = m_smartCredentialName;
    }

    public void setSmartCredentialSerialNumber(String m_smartCredentialSerialNumber)
    {
        this.m_smartCredentialSerialNumber = m_smartCredentialSerialNumber;
    }

    /**
     * Construct a {@link SecurityChallenge} object from JSON
     * 
     * @param json
     *        containing the object fields.
     * @return a {@link SecurityChallenge} object from JSON
     * @throws IdentityGuardSCException
     *         Thrown when there is any error constructing the security challenge.
     */
    public static SecurityChallenge fromJSON(JSONObject json, Context context)
            throws IdentityGuardSCException
    {
        // Only a JSONException from getString or getLong stops the whole parse; every enum-like
        // field has its own try block so that one bad value leaves just that field null.
        SecurityChallenge securityChallenge = new SecurityChallenge();
        try {

            // hasValue skips keys that are missing or JSON null, leaving the field at null.
            if (hasValue(json,"id"))
            {
                securityChallenge.setChallengeId(json.getString("id"));
            }

            try
            {
                // optString returns an empty string for a missing key, which valueOf rejects, so a
                // missing or unknown mode ends as null just like a malformed one.
                securityChallenge.setMode(SecurityChallengeMode.valueOf(json.optString("mode")));
            }
            catch (Exception e)
            {
                securityChallenge.setMode(null);
            }

            if (hasValue(json,"challenge"))
            {
                securityChallenge.setChallenge(json.getString("challenge"));
            }

            // The number is treated as epoch milliseconds; a value that cannot be read as a long
            // throws JSONException and fails the whole parse.
            if (hasValue(json,"date"))
            {
                Date date = new Date();
                date.setTime(json.getLong("date"));
                securityChallenge.setDate(date);
            }

            try
            {
                securityChallenge.setHashAlgorithm(HashAlg.valueOf(json
                        .optString("hashAlgorithm")));
            }
            catch (Exception e)
            {
                securityChallenge.setHashAlgorithm(null);
            }

            if (hasValue(json,"appName"))
            {
                securityChallenge.setAppName(json.getString("appName"));
            }

            if (hasValue(json,"summary"))
            {
                securityChallenge.setSummary(json.getString("summary"));
            }

            if (hasValue(json,"userid"))
            {
                securityChallenge.setUserId(json.getString("userid"));
            }

            if (hasValue(json,"serialNumber"))
            {
                securityChallenge.setSmartCredentialSerialNumber(json.getString("serialNumber"));
            }

            if (hasValue(json,"providerName"))
            {
                securityChallenge.setProviderName(json.getString("providerName"));
            }

            if (hasValue(json,"digest"))
            {
                securityChallenge.setDigest(json.getString("digest"));
            }

            try
            {
                securityChallenge.setDigestHashAlgorithm(HashAlg.valueOf(json
                        .optString("digestHashAlgorithm")));
            }
            catch (Exception e)
            {
                securityChallenge.setDigestHashAlgorithm(null);
            }
            
            try
            {
                // This lookup does not use the alias mapping of setDigestKey(String), so any value
                // it cannot resolve falls back to PIV_AUTH.
                securityChallenge.setDigestKey(PIVKeyAndCertType.valueOf(json
                        .optString("digestKey")));
            }
            catch (Exception e)
            {
                securityChallenge.setDigestKey(PIVKeyAndCertType.PIV_AUTH);
            }
            
            // The list is created even when the array is absent, so callers get an empty list
            // rather than null.
            securityChallenge.setSmartCredentials(new ArrayList<String>());
            JSONArray jsonArray = json.optJSONArray("smartCredentials");
            if (jsonArray != null) {
	            for(int i = 0; i < jsonArray.length(); i++)
	            {            	
	            	securityChallenge.getSmartCredentials().add(jsonArray.optString(i));
	            }
            }

            try {

                securityChallenge.setChallengeResponse(ChallengeResponse.valueOf(json
                        .optString("challengeResponse")));
            }
            catch (Exception e)
            {
                securityChallenge.setChallengeResponse(null);
            }

            try {
                // The credential arrives as a nested JSON string, the form toJSON writes with
                // toJSONString; any exception from the constructor leaves the credential null.
                securityChallenge.setSmartCredential(new SmartCredential(
                		json.optString("smartCredential"),context));
            }
            catch (Exception e)
            {
                securityChallenge.setSmartCredential(null);
            }

            try {

                securityChallenge.setSecurityChallengeState(SecurityChallengeState.valueOf(json
                        .optString("state")));
            }
            catch (Exception e)
            {
                securityChallenge.setSecurityChallengeState(null);
            }

            if (hasValue(json,"digestSignature"))
            {
                securityChallenge.setDigestSignature(json.getString("digestSignature"));
            }

            // A fresh Vector is always set, so the details are empty rather than null when the
            // "details" array is missing.
            securityChallenge.setTransactionDetails(new Vector<NameValue>());
            {
                jsonArray = json.optJSONArray("details");
                if (jsonArray != null)
                {
                  JSONObject jsonObject;
                  String name;
                  String value;
                  for(int i = 0; i < jsonArray.length(); i++)
                  {
                    // Elements that are not JSON objects give null here and are skipped.
                    jsonObject = jsonArray.optJSONObject(i);
                    if(jsonObject != null)
                    {
                      name = jsonObject.optString("detail");
                      // Entries without a non-empty "detail" name are dropped; for example
                      // [{"detail":"amount","value":"10"},{"value":"x"}] yields the single pair
                      // amount=10. A missing "value" becomes an empty string.
                      if(!name.isEmpty())
                      {
                        value = jsonObject.optString("value");
                        NameValue pair = new NameValue(name,value);
                        securityChallenge.getTransactionDetails().add(pair);
                      }
                    }
                  }
                }
            }
        }
        catch (JSONException e)
        {
            // The JSONException is logged and replaced by an IdentityGuardSCException that carries
            // only a message, not the original cause.
            Logger.error(e);
            throw new IdentityGuardSCException("Error de-serializing security challenge.");
        }
        return securityChallenge;

    }

    /**
     * True only when the key exists and its value is not JSON null; an empty string still counts
     * as a value.
     */
    private static boolean hasValue(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    /**
     * Utility method to convert the security challenge data into an XML byte
     * array.
     * 
     * @return the security challenge response as an XML byte array.
     */
    byte[] buildResponseXml()
    {
        // Requires m_smartCredential and m_challengeResponse to be non-null, because both are
        // dereferenced below; otherwise this throws NullPointerException.
        StringBuffer xmlBuf = new StringBuffer();
        xmlBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlBuf.append("\n");

        SecurityChallenge.appendStartTag(xmlBuf, "response");
        SecurityChallenge.appendTextElement(xmlBuf, "userid", m_userId);
        // The "id" element carries the smart credential id, while the challenge id is sent as
        // transactionId.
        SecurityChallenge.appendTextElement(xmlBuf, "id", m_smartCredential.getSmartCredentialId());
        SecurityChallenge.appendTextElement(xmlBuf, "transactionId", m_challengeId);
        SecurityChallenge.appendTextElement(xmlBuf, "challenge", m_challenge);
        SecurityChallenge.appendTextElement(xmlBuf, "status", m_challengeResponse.toString());
        SecurityChallenge.appendDateElement(xmlBuf, "date", m_date);

        // For any response other than CONFIRM, the digest signature and transaction details are
        // left out even if they are set.
        if (m_digestSignature != null
                && m_challengeResponse.equals(ChallengeResponse.CONFIRM))
        {
            SecurityChallenge.appendTextElement(xmlBuf, "digestSignature", m_digestSignature);
        }
        // An empty details vector produces no transactionDetails element at all, rather than an
        // empty one.
        if (m_transactionDetails != null && m_transactionDetails.size() > 0
                && m_challengeResponse.equals(ChallengeResponse.CONFIRM))
        {
            SecurityChallenge.appendTransactionDetails(xmlBuf, m_transactionDetails);
        }
        SecurityChallenge.appendEndTag(xmlBuf, "response");

        byte[] xmlBytes;
        String str = xmlBuf.toString();
        try {
            // Encodes as UTF-8 to match the encoding named in the XML declaration written at the
            // start.
            xmlBytes = str.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            xmlBytes = str.getBytes();
        }
        return xmlBytes;
    }

    /**
     * Only the content is escaped; tag names are written as given.
     */
    private static void appendTextElement(StringBuffer sbuf, String tagName, String content)
    {
        appendStartTag(sbuf, tagName);
        sbuf.append(escapeXml(content));
        appendEndTag(sbuf, tagName);
    }

    /**
     * The formatted date is appended without escaping.
     */
    private static void appendDateElement(StringBuffer sbuf, String tagName, Date dateValue)
    {
        appendStartTag(sbuf, tagName);
        String formattedUTCDate = SCUtils.formatUTCDate(dateValue);
        sbuf.append(formattedUTCDate);

        appendEndTag(sbuf, tagName);
    }

    private static void appendStartTag(StringBuffer sbuf, String tagName)
    {
        sbuf.append("<");
        sbuf.append(tagName);
        sbuf.append(">");
    }

    private static void appendEndTag(StringBuffer sbuf, String tagName)
    {
        sbuf.append("</");
        sbuf.append(tagName);
        sbuf.append(">");
    }

    /**
     * "&" must be replaced first. Otherwise the "&" in entities added later would be escaped
     * again: "<" would become "&amp;lt;" instead of "&lt;".
     */
    private static String escapeXml(String in)
    {
        String out = SCUtils.replaceAll(in, "&", "&amp;");
        // Quotes and apostrophes are escaped too; for example Tom & "Jerry" becomes Tom &amp;
        // &quot;Jerry&quot;.
        out = SCUtils.replaceAll(out, "\"", "&quot;");
        out = SCUtils.replaceAll(out, "'", "&apos;");
        out = SCUtils.replaceAll(out, "<", "&lt;");
        out = SCUtils.replaceAll(out, ">", "&gt;");
        return out;
    }

    /**
     * Writes one transactionDetail element per pair, each with name and value children, in vector
     * order inside a single transactionDetails wrapper.
     */
    private static void appendTransactionDetails(StringBuffer sbuf, Vector transactionDetails)
    {
        appendStartTag(sbuf, "transactionDetails");
        for (int i = 0; i < transactionDetails.size(); i++)
        {
            NameValue pair = (NameValue) transactionDetails.elementAt(i);
            appendStartTag(sbuf, "transactionDetail");
            appendTextElement(sbuf, "name", pair.getName());
            appendTextElement(sbuf, "value", pair.getValue());
            appendEndTag(sbuf, "transactionDetail");
        }
        appendEndTag(sbuf, "transactionDetails");
    }

    public JSONObject toJSON() throws IdentityGuardSCException
    {
        // Null fields are left out rather than written as JSON null, so fromJSON leaves them null
        // on the way back.
        JSONObject json = new JSONObject();
        try {
            if(getChallengeId()!=null)json.put("id", getChallengeId());
            if(getMode()!=null)json.put("mode",getMode().toString());
            if(getChallenge()!=null)json.put("challenge",getChallenge());
            // A missing date is replaced with the current time at the moment of the call, so the
            // output always has a date.
            Date date = getDate() != null?getDate():new Date();
            json.put("date", date.getTime());
            if(getHashAlgorithm()!=null)json.put("hashAlgorithm",getHashAlgorithm().toString());
            if(getAppName()!=null)json.put("appName", getAppName());
            if(getSummary()!=null)json.put("summary", getSummary());
            if(getUserId()!=null)json.put("userid", getUserId());
            // Serial number and provider name are taken from the smart credential and are written
            // only when the credential is set.
            if (getSmartCredential() != null) {
                json.put("serialNumber", getSmartCredential().getSerialNumber());
                json.put("providerName", getSmartCredential().getName());
            }
            if(getDigest()!=null)json.put("digest", getDigest());
            if(getDigestHashAlgorithm()!=null)json.put("digestHashAlgorithm",
                            getDigestHashAlgorithm().toString());
            // Written as the constant name, which the valueOf lookup in fromJSON reads back.
            if(getDigestKey()!=null)json.putOpt("digestKey", getDigestKey().name());
            // The array is written even when the list is empty.
            if (getSmartCredentials() != null) {
            	JSONArray jsonArray = new JSONArray();
	            for(String smartCredential : getSmartCredentials())
	            {
	            	jsonArray.put(smartCredential); 
	            }
	            json.put("smartCredentials", jsonArray);
            }

            if (getChallengeResponse()!=null) json.put("challengeResponse", getChallengeResponse().toString());
            // Nested as a JSON string rather than an object, which matches the optString read in
            // fromJSON.
            if(getSmartCredential()!=null)json.put("smartCredential", getSmartCredential().toJSONString());
            if(getSecurityChallengeState()!=null)json.put("state", getSecurityChallengeState().toString());
            if(getDigestSignature()!=null)json.put("digestSignature", getDigestSignature());

            Vector nvs = getTransactionDetails();
            if(nvs!=null) {
                JSONObject jsonObject = null;
                JSONArray jsonArray = new JSONArray();
                NameValue nv;
                for(int i=0;i<nvs.size();i++)
                {
                    nv = (NameValue) nvs.elementAt(i);
                    // Pairs with a null or empty name are skipped, the same rule fromJSON applies
                    // when reading.
                    if(nv.getName()!=null && !nv.getName().isEmpty()) {
                        jsonObject = new JSONObject();
                        jsonObject.put("detail", nv.getName());
                        jsonObject.put("value", nv.getValue());
                        jsonArray.put(jsonObject);
                    }
                }
                // The array is non-null, so "details" is written even when it is empty.
                json.putOpt("details", jsonArray);
            }

        } catch (JSONException e) {
            throw new IdentityGuardSCException("Error tokenizing security challenge data.");
        }
        return json;
    }

}
