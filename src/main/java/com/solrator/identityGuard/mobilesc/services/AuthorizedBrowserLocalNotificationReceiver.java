/*
 * Handles the broadcast sent when the user rejects an authorize-browser request. It removes the
 * request notification, sends a rejection through the smart credential manager for the current
 * smart credential, and flags the login as rejected and answered when the request came during
 * login. The static CAPTURE_BROWSER_PUBLICKEY_ONSWIP field can be written by other code; a null
 * value also selects the login path, and each receive ends by setting it back to "".
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.managers.impl.AuthorizeBrowserManagerImpl;

import org.tinylog.Logger;

public class AuthorizedBrowserLocalNotificationReceiver extends BroadcastReceiver {

    private static final int BROWSER_NOTIF_ID = 45;
    public static String CAPTURE_BROWSER_PUBLICKEY_ONSWIP = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.info("User rejected authorize browser request.Cancel the notification and setIsLoginRejected to true");
        String jsMessageId = intent.getStringExtra(IntentData.BROWSER_CALLBACK_TYPE.toString());
        String publicKey = intent.getStringExtra(IntentData.BROWSER_CALLBACK_PUBLICKEY.toString());
        Boolean isOnLogin = intent.getBooleanExtra(IntentData.IS_BIOMETRIC_LOGON.toString(), false);
        Logger.info("User rejected authorize browser request.Cancel the notification and setIsLoginRejected to true and isOnLogin is : ");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel only removes a notification posted under the same id, here 45.
        manager.cancel(BROWSER_NOTIF_ID);

        // Passes false as the third argument, matching the rejection logged above; the manager is
        // looked up from the application again on each call rather than kept.
        getSmartCredentialManager()
                .respondToAuthorizeBrowser(publicKey, jsMessageId, false,
                        getSmartCredentialManager().getCurrentSmartCredential(), true);
        if (isOnLogin || CAPTURE_BROWSER_PUBLICKEY_ONSWIP == null) {

            Logger.info(" User perform SCLO either  Swipe-out or  No operation notification ");
            getSmartCredentialManager().setIsLoginRejected(true);
            getSmartCredentialManager().setIsUserResponded(true);
        }else{
            Logger.info(" User perform SSO either  Swipe-out or No operation on notification ");
        }

        // Runs on both the login and the non-login path, before the shared static field is reset.
        AuthorizeBrowserManagerImpl.stopTimerTask();
        CAPTURE_BROWSER_PUBLICKEY_ONSWIP = "";

    }

    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }
}
