/*
 * Starts AuthorizeBrowserService from the static JavaScriptCredential.context. It then hands the
 * service an authorization request that has the biometric PIN flag set and records whether the
 * user is on the login screen.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.ComponentName;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserService;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

class StartAuthorizeBrowserRunnable implements Runnable {

    final JavaScriptCredential outer;
    /**
     * Copied into the request parameters. The outer field is not read by run.
     */
    final boolean isUserOnLoginScreen;

    StartAuthorizeBrowserRunnable(JavaScriptCredential outer, boolean isUserOnLoginScreen) {
        this.outer = outer;
        this.isUserOnLoginScreen = isUserOnLoginScreen;
    }

    @Override
    public void run() {
        AuthorizeBrowserParams params = new AuthorizeBrowserParams();
        params.setUserOnLoginScreen(isUserOnLoginScreen);
        params.setBioMetricPin(true);

        Intent startServiceIntent = new Intent(JavaScriptCredential.context, AuthorizeBrowserService.class);
        ComponentName componentName = JavaScriptCredential.context.startService(startServiceIntent);
        // A null result from startService is only logged, and the request is still passed on
        // below.
        if (componentName == null) {
            ThreadLogger.logError("JSI","Unable to start nfc service");
        }
        // The service instance is fetched right after startService returns.
        AuthorizeBrowserService.getService().setIncomingAuthorization(params);

    }
}
