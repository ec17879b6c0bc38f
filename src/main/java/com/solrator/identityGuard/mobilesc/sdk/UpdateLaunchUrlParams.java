package com.solrator.identityGuard.mobilesc.sdk;

/**
 * An object containing the parameters from an update launch URL.
 */
public class UpdateLaunchUrlParams extends LaunchUrlParams {

    private String mRegistrationPassword;
    private String mRegistrationUrl;
    private String mName;
    private String mSmartCredentialId;
    private String mSerialNumber;

    /**
     * The setters are package-private, so only code in this package, such as parseLaunchUrl, fills
     * these fields.
     */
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

    void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    /**
     * Returns the name from the launch URL
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the registration password from the launch URL.
     *
     * @return The registration password
     */
    public String getRegistrationPassword() {
        return mRegistrationPassword;
    }

    /**
     * Returns the registration URL from the launch URL.
     *
     * @return The registration URL
     */
    public String getRegistrationUrl() {
        return mRegistrationUrl;
    }

    /**
     * Returns the serial number from the launch URL
     *
     * @return The serial number
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Returns the smart credential ID from the launch URL
     *
     * @return The smart credential ID
     */
    public String getSmartCredentialId() {
        return mSmartCredentialId;
    }

}
