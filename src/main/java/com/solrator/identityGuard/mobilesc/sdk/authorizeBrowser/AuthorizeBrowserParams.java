package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;

/**
 * Mutable holder for one browser authorization request. Every field keeps its Java default (false,
 * null or 0) until its setter runs.
 */
public class AuthorizeBrowserParams {

    private boolean m_success;
    private String m_browserType;
    private String m_computerName;
    private String m_publicKey;
    private long m_date;
    private int m_id;
    private byte[] m_sessionPin;
    private boolean isUserOnLoginScreen;
    private boolean isBioMetricPin;

    public AuthorizeBrowserParams()
    {
    }

    /**
     * Returns whether the authentication received is successful or not.
     */
    public boolean isSuccessful(){
        return m_success;
    }

    /**
     * Returns the type of browser being authorized
     */
    public String getBrowserType(){
        return m_browserType;
    }

    /**
     * Returns the computer name of the browser being authorized
     */
    public String getComputerName(){
        return m_computerName;
    }

    /**
     * Returns public key of the browser being authorized
     */
    public String getPublicKey() {
        return m_publicKey;
    }

    /**
     * Returns the timestamp of when the authorization was initiated
     */
    public long getDate(){
        return m_date;
    }

    /**
     * Returns the ID of the browser being authorized
     */
    public int getID() {
        return m_id;
    }

    /**
     * Returns the session pin if present, otherwise will return null.
     */
    public byte[] getSessionPin() {
        return m_sessionPin;
    }

    /**
     * Returns whether or not the user is on the login screen.
     */
    public boolean isUserOnLoginScreen() {
        return isUserOnLoginScreen;
    }

    /**
     * Returns whether or not the session pin is a biometric pin.
     */
    public boolean isBioMetricPin() {
        return isBioMetricPin;
    }

    public void setSuccess(boolean success){
        this.m_success = success;
    }

    public void setBrowserType(String browserType){
        this.m_browserType = browserType;
    }

    public void setComputerName(String computerName){
        this.m_computerName = computerName;
    }

    public void setPublicKey(String publicKey) {  this.m_publicKey = publicKey; }

    public void setDate(long date){
        this.m_date = date;
    }

    public void setID(int id){
        this.m_id = id;
    }

    public void setUserOnLoginScreen(boolean isOnLoginScreen){
        this.isUserOnLoginScreen = isOnLoginScreen;
    }

    public void setBioMetricPin(boolean isBioMetricPin){
        this.isBioMetricPin = isBioMetricPin;
    }
    /**
     * Rejects null before touching any state, so a failed call leaves both this object and the
     * credential unchanged. A non-null pin reaches the credential as a hex string, e.g. two bytes
     * give four hex characters.
     */
    public void setSessionPin(byte[] sessionPin, SmartCredential smartCredential){
        if(sessionPin == null){
            throw new IllegalArgumentException("sessionPin cannot be null");
        } else {
            // The caller's array is kept, not copied, so later changes to it show through
            // getSessionPin.
            this.m_sessionPin = sessionPin;
            // smartCredential must be non-null; a null one throws NullPointerException after
            // m_sessionPin has already been set.
            smartCredential.setSessionPin(SCUtils.byteArrayToHexString(sessionPin));
        }
    }
}
