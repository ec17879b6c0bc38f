package com.solrator.identityGuard.mobilesc.sdk.nfc;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * What a bound client calls on the binder NfcService returns from onBind.
 */
public interface NfcServiceApi {
    void setDebugNotification(boolean debugNotification);

    void setCurrentIdentity(SmartCredential smartCredential);

    void setEnabled(boolean enabled);

    void addListener(NfcServiceListener listener);
}
