/*
 * Holds the string parameters of a security-challenge launch URL and renders them as JSON text.
 * The setters are package-private, so only code in this package fills the object, while the
 * getters and toJSONString are public. toJSONObject writes only non-null fields and uses keys that
 * differ from the field names: digestHashAlg becomes "hashalg", appName becomes "appname" and
 * providerURL becomes "provider". Only the fields declared in this class are written.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityChallengeLaunchUrlParams extends LaunchUrlParams implements Serializable {

    private static final long serialVersionUID = -4L;

    private String transactionID;
    private String apiVersion;
    private String digestHashAlg;
    private String status;
    private String challenge;
    private String appName;
    private String date;
    private String summary;
    private String providerURL;

    /**
     * Any JSONException is wrapped in IdentityGuardSCException, so callers handle a single
     * exception type.
     */
    private JSONObject toJSONObject() throws IdentityGuardSCException {
        JSONObject jsonObject = new JSONObject();
        try {
            if (transactionID != null) jsonObject.put("transactionID", getTransactionID());
            if (apiVersion != null) jsonObject.put("apiversion", getApiVersion());
            if (digestHashAlg != null) jsonObject.put("hashalg", getDigestHashAlg());
            if (status != null) jsonObject.put("status", getStatus());
            if (appName != null) jsonObject.put("appname", getAppName());
            if (challenge != null) jsonObject.put("challenge", getChallenge());
            if (date != null) jsonObject.put("date", getDate());
            if (summary != null) jsonObject.put("summary", getSummary());
            if (providerURL != null) jsonObject.put("provider", getProviderURL());
        }catch (JSONException e) {
            throw new IdentityGuardSCException("Error serializing anonymous challenge parameter data.");
        }
        return jsonObject;
    }

    /**
     * Returns compact JSON text; when every field is null the result is "{}".
     */
    public String toJSONString() throws IdentityGuardSCException {
        return toJSONObject().toString();
    }

    void  setTransactionID(String transactionID) {this.transactionID=transactionID;}
    public String getTransactionID() {return transactionID;}
    void setApiVersion(String apiVersion) {this.apiVersion = apiVersion;}
    public String getApiVersion() {return apiVersion;}
    void setDigestHashAlg(String digestHashAlg) {this.digestHashAlg =digestHashAlg;}
    public String getDigestHashAlg() {return digestHashAlg;}
    void setStatus(String status){this.status=status;}
    public String getStatus() {return status;}
    void setChallenge(String challenge) {this.challenge = challenge;}
    public String getChallenge() {return challenge;}
    void setAppName(String appName) {this.appName = appName;}
    public String getAppName() {return appName;}
    void setDate(String date) {this.date = date;}
    public String getDate() {return date;}
    void setSummary(String summary) {this.summary = summary;}
    public String getSummary() {return summary;}
    void setProviderURL(String providerURL) {this.providerURL = providerURL;}
    public String getProviderURL() {return providerURL;}
}
