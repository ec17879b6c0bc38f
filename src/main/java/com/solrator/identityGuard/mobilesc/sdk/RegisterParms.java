package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The device's identity as sent with a register request. ActivateParms and UpdateParms add the
 * setters and the fields of their own requests.
 */
public class RegisterParms {

    String appId;
    String deviceId;
    String hardwareId;
    boolean notificationsEnabled;

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
}
