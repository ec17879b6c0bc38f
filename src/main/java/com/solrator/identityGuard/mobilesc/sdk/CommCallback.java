package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Carries the SDK's requests to the identity server. The default is DefaultCommCallbackImpl;
 * SmartCredentialSDK.setCommCallback puts another in its place.
 */
public interface CommCallback {

    /**
     * Posts the request and returns the reply whatever its status code. Throws only when no reply
     * could be had.
     */
    CommResult post(CommRequest request) throws IdentityGuardSCException;
}
