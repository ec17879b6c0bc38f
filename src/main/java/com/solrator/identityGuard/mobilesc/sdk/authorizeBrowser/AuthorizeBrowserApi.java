package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

/**
 * Implemented by AuthorizeBrowserService.LocalBinder, which forwards both calls to the running
 * service instance.
 */
public interface AuthorizeBrowserApi {

    /**
     * This method is used by the application to register for when a new authorization request for a browser is
     * received.
     */
    void addListener(AuthorizeBrowserServiceListener listener);

    /**
     * This method is used by the application to unregister from receiving updates when an authorization request for
     * a browser is received.
     */
    void removeListener(AuthorizeBrowserServiceListener listener);
}
