/*
 * Holds the values read from an activation launch URL. The setters are package-private, so only
 * classes in this package can fill the fields; code elsewhere reads them through the public
 * getters.
 */
package com.solrator.identityGuard.mobilesc.sdk;

/**
 * An object containing the parameters from an activation launch URL.
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams {

    /**
     * Each field stays null until its setter is called, and the getters return it as is, with no
     * check for null or empty text.
     */
    private String mRegistrationPassword;
    private String mRegistrationUrl;
    private String mName;
    private String mSmartCredentialId;

    void setRegistrationUrl(String registrationUrl) {
        this.mRegistrationUrl = registrationUrl;
    }

    void setSmartCredentialId(String smartCredentialId) {
        this.mSmartCredentialId = smartCredentialId;
    }

    void setName(String name) {
        this.mName = name;
    }

    void setRegistrationPassword(String registrationPassword) {
        this.mRegistrationPassword = registrationPassword;
    }

    public String getName() {
        return mName;
    }

    public String getRegistrationPassword() {
        return mRegistrationPassword;
    }

    public String getRegistrationUrl() {
        return mRegistrationUrl;
    }

    public String getSmartCredentialId() {
        return mSmartCredentialId;
    }
}
