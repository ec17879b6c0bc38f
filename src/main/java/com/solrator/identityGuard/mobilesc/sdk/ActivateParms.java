/*
 * Request parameters for an activation, filled through setters before the request is built; they
 * add a credential id, a registration password and an encoding listener to the device fields of
 * RegisterParms.
 */
package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Parameters of an activation (enroll with encoding). A null smart credential id or
 * registration password is left out of the request.
 */
public class ActivateParms extends RegisterParms {

    private String smartCredentialId;
    private String registrationPassword;
    private EncodingListener encodingListener;

    /**
     * These three setters write the package-visible fields declared in RegisterParms, whose own
     * class has only getters.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public EncodingListener getEncodingListener() {
        return encodingListener;
    }
}
