package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

/**
 * An AuthorizeBrowserServiceListener is a callback object provided by an application to receive
 * updates from an AuthorizeBrowserService.
 */
public interface AuthorizeBrowserServiceListener {

    /**
     * Implemented in the application in order to receive updates when a browser authorization request is received.
     */
    void receiveUpdate(AuthorizeBrowserParams data);
}
