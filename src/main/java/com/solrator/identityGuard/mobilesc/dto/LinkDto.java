/*
 * Holds the values carried by a link as plain strings plus a validity flag, with a getter and
 * setter for each field. Nothing here parses, checks or derives a value. Every field stays null,
 * or false for linkValid, until a setter assigns it, and isAction is the only method with logic.
 */
package com.solrator.identityGuard.mobilesc.dto;

public class LinkDto {
    private String hashAlg;
    private String status;

    /**
     * Challenge fields: the date, and the digest with its algorithm, are stored exactly as set,
     * with no format check.
     */
    private String appName;
    private String challenge;
    private String date;
    private String challengeSummary;
    private String digest;
    private String digestHashAlg;
    private String transactionDetails;

    /**
     * Registration fields, kept apart from the challenge fields above; the registration password
     * is held as an ordinary String for the life of the object.
     */
    private String apiVersion;
    private String registrationUrl;
    private String registrationPassword;
    private String smartCredentailId;
    private String identityName;
    private String identitySerialNumber;

    /**
     * Stored verbatim; this class neither computes nor verifies either value.
     */
    private String mac;
    private String enc;

    private String action;

    private String transactionID;

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Declared after the transaction ID accessors but part of the same state. linkValid defaults
     * to false, so a link counts as invalid until setLinkValid(true) is called.
     */
    private String stringToMac;
    private boolean linkValid;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getChallengeSummary() {
        return challengeSummary;
    }

    public void setChallengeSummary(String challengeSummary) {
        this.challengeSummary = challengeSummary;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getDigestHashAlg() {
        return digestHashAlg;
    }

    public void setDigestHashAlg(String digestHashAlg) {
        this.digestHashAlg = digestHashAlg;
    }

    public String getTransactionDetails() {
        return transactionDetails;
    }

    public void setTransactionDetails(String transactionDetails) {
        this.transactionDetails = transactionDetails;
    }

    public String getStringToMac() {
        return stringToMac;
    }

    public void setStringToMac(String stringToMac) {
        this.stringToMac = stringToMac;
    }

    /**
     * Null-safe, case-sensitive match that returns false when either side is null, even when both
     * are. With action "register", isAction("register") is true, but isAction("Register") and
     * isAction(null) are false.
     */
    public boolean isAction(String checkAction) {

        return this.action != null && checkAction != null && this.action.equals(checkAction);
    }

    public String getSmartCredentailId() {
        return smartCredentailId;
    }

    public void setSmartCredentailId(String smartCredentailId) {
        this.smartCredentailId = smartCredentailId;
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getEnc() {
        return enc;
    }

    public void setEnc(String enc) {
        this.enc = enc;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isLinkValid() {
        return linkValid;
    }

    public void setLinkValid(boolean linkValid) {
        this.linkValid = linkValid;
    }

    public String getIdentitySerialNumber() {
        return identitySerialNumber;
    }

    public void setIdentitySerialNumber(String identitySerialNumber) {
        this.identitySerialNumber = identitySerialNumber;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }
}
