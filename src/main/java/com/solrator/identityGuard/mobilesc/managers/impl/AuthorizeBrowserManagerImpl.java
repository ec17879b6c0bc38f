/*
 * Bridges a bound AuthorizeBrowserService to the app's UI for browser-authorization requests. Once
 * the service is started and bound, the connection callback registers browserServiceListener, and
 * its receiveUpdate takes one of three paths per request: reject at once, forward an intent to the
 * foreground app, or post a notification with accept and reject actions plus a 20-second timer
 * that rejects if nobody answers. The static timer, the single notification id and the
 * user-responded and login-rejected flags held by smartCredentialManager are shared by these
 * paths. resetBioPinLoginSession clears them before each new notification.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.AuthorizeBrowserManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserApi;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserService;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserServiceListener;
import com.solrator.identityGuard.mobilesc.services.AuthorizedBrowserLocalNotificationReceiver;
import com.solrator.identityGuard.mobilesc.services.NotificationUtils;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.tinylog.Logger;

public class AuthorizeBrowserManagerImpl extends AuthorizeBrowserManager {

    /**
     * Set only in onServiceConnected and cleared on disconnect or stop, so it stays null until the
     * binding completes.
     */
    private AuthorizeBrowserApi serviceApi;
    /**
     * Becomes true only when the connection callback fires, not when startService returns;
     * stopService and onServiceDisconnected set it back to false.
     */
    private boolean serviceRunning = false;
    /**
     * Every browser notification uses this id, so a new request replaces the previous one and each
     * cancel removes whichever is showing.
     */
    private static final int BROWSER_NOTIF_ID = 45;
    private NotificationUtils notificationUtils;
    /**
     * Static, so one pending timeout is shared by all instances and stopTimerTask can stop it
     * without an instance.
     */
    private static Timer timer;
    private TimerTask timerTask;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the manager; the
     * timeout work is posted here so it leaves the Timer thread.
     */
    private final Handler handler = new Handler();


    @Override
    public void startServices(Context ctx) {
        // The ctx argument is not used here; startService works on the context field.
        startService(true);
    }

    /**
     * true starts and binds, false unbinds and stops; the result tells whether the request went
     * through.
     */
    @Override public boolean startService(boolean start) {
        return start ? startService() : stopService();
    }

    private boolean startService() {
        // A service that is already connected is not started or bound again.
        if (serviceRunning) return true;
        Intent i = new Intent(context, AuthorizeBrowserService.class);
        // startService returns null when no such service is found, and the bind is skipped in that
        // case.
        if (context.startService(i) == null) {
            Logger.error("Could not startService service ...");
            return false;
        }
        // Flags of 0 mean the bind does not create the service; it relies on the startService call
        // above having started it.
        if (!context.bindService(i, serviceConnection, 0)) {
            Logger.error("Could not bind to service ...");
            return false;
        }
        return true;
    }

    private boolean stopService() {
        // When the service is not listed as running there is nothing to unbind or stop.
        if (!isServiceRunning(context)) {
            return true;
        }
        Intent i = new Intent(context, AuthorizeBrowserService.class);
        try {
            // The catch covers the case where this manager never bound, so stopping still goes
            // ahead.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.info("Service was not bound through this manager");
        }
        // State is cleared here because onServiceDisconnected is not called for an unbind made by
        // the client.
        serviceRunning = false;
        serviceApi = null;
        context.stopService(i);
        return true;
    }

    /**
     * Scans the running-services list for a component whose class name equals
     * AuthorizeBrowserService; the result is true on the first match and false if none matches.
     */
    private boolean isServiceRunning(Context context) {
        android.app.ActivityManager activityManager =
                (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningServiceInfo serviceInfo : activityManager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (AuthorizeBrowserService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private final AuthorizeBrowserServiceListener browserServiceListener =
            new AuthorizeBrowserServiceListener() {

                @Override
                public void receiveUpdate(AuthorizeBrowserParams params) {

                    Logger.debug("AuthorizeBrowserParms : ",
                            " BrowserType : " + params.getBrowserType() + "PublicKey : " + params.getPublicKey());

                    // A request is acted on only when a callback intent exists, a device is
                    // connected and the current credential is activated; otherwise it is just
                    // logged.
                    if (cbIntent != null && params != null
                            && bluetoothManager.getConnectedDevice() != null
                            && smartCredentialManager.getCurrentSmartCredential() != null
                            && smartCredentialManager.getCurrentSmartCredential().getActivationStatus(context) == SmartCredentialActivationStatus.ACTIVATED) {
                        // Once a timed-out login-screen request has set the login-rejected flag,
                        // later login-screen requests are rejected at once without asking the
                        // user, until resetBioPinLoginSession clears the flag.
                        if (smartCredentialManager.isLoginRejected() && params.isUserOnLoginScreen()) {
                            // The rejection (false) runs on a new thread, so receiveUpdate returns
                            // without waiting for it.
                            new Thread(() -> smartCredentialManager.respondToAuthorizeBrowser(params.getPublicKey(), params.getBrowserType(), false,
                                            smartCredentialManager.getCurrentSmartCredential(),
                                            params.isBioMetricPin()))
                                    .start();
                        } else if (Utils.appInForeground(context)) {
                            // With the app in the foreground the request goes straight to the UI
                            // as an intent, with no notification or timer.
                            sendCallbackIntent(params);
                        } else {
                            // Clears the previous session's flags, notification and timer before
                            // the new notification and timer are set up.
                            resetBioPinLoginSession();
                            createAuthorizedBrowserLocalNotification(params);
                            startTimer(params);
                        }
                    } else {
                        Logger.error(AuthorizeBrowserManagerImpl.class.getSimpleName(),
                                "Received a authorized browser notification but either there is no bluetooth connection" +
                                "or the current smart credential is not in Activated status");
                    }
                }
            };

    private void sendCallbackIntent(AuthorizeBrowserParams params) {
        // Works on a clone, so the action and extras added here do not change the cbIntent
        // template used for later requests.
        Intent browserIntent = (Intent) cbIntent.clone();
        activityManager.addIntentAction(browserIntent, "BROWSER_DIALOG");
        activityManager.addIntentData(browserIntent, IntentData.BROWSER_CALLBACK_PUBLICKEY, params.getPublicKey());
        activityManager.addIntentData(browserIntent, IntentData.BROWSER_CALLBACK_TYPE, params.getBrowserType());
        activityManager.addIntentData(browserIntent, IntentData.IS_ON_LOGON, params.isUserOnLoginScreen());
        activityManager.addIntentData(browserIntent, IntentData.IS_BIOMETRIC_LOGON, params.isBioMetricPin());
        activityManager.sendIntent(context, browserIntent);
    }

    private void createAuthorizedBrowserLocalNotification(AuthorizeBrowserParams params) {
        if (notificationUtils == null) {
            notificationUtils = new NotificationUtils(context);
        }

        // Records the public key in a static field of the receiver class before the notification
        // is posted.
        AuthorizedBrowserLocalNotificationReceiver.CAPTURE_BROWSER_PUBLICKEY_ONSWIP = params.getPublicKey();

        String notificationString = context.getString(R.string.browser_access_alert,
                getBluetoothManager().getConnectedDevice(),
                smartCredentialManager.getCurrentSmartCredential().getName());

        boolean notificationSound = settingsManager.isSoundNotificationEnabled();
        boolean notificationVibrate = settingsManager.isVibrateNotificationEnabled();
        boolean notificationLED = settingsManager.isLedNotificationEnabled();

        // Sound is left out of the defaults because the channel below handles it. Example: vibrate
        // on and LED off gives DEFAULT_VIBRATE alone.
        int notDefaults = (notificationVibrate ? Notification.DEFAULT_VIBRATE : 0) |
                (notificationLED ? Notification.DEFAULT_LIGHTS : 0);


        Intent intent = activityManager.buildIntent(IntentTypes.AUTH_BROWSER_DATA,
                SmartCredentialAppMainActivity.class);
        activityManager.addIntentData(intent, IntentData.BROWSER_CALLBACK_PUBLICKEY, params.getPublicKey());
        activityManager.addIntentData(intent, IntentData.BROWSER_CALLBACK_TYPE, params.getBrowserType());
        activityManager.addIntentData(intent, IntentData.IS_ON_LOGON, params.isUserOnLoginScreen());
        activityManager.addIntentData(intent, IntentData.IS_BIOMETRIC_LOGON, params.isBioMetricPin());

        // SINGLE_TOP with CLEAR_TOP hands the intent to an existing main activity rather than
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each PendingIntent here has its own request code (0 to 3), so FLAG_UPDATE_CURRENT does
        // not make them overwrite one another.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A reply can be sent with an intent with the action.
        intent.setAction(context.getString(R.string.labeled_switch_on));
        // pIntent was created before this action was set, so a tap on the body and a tap on the
        // accept action deliver intents that differ by this action.
        PendingIntent replyPendingIntent =
                PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        // The reject action goes to the broadcast receiver rather than an activity, carrying the
        // key and browser type.
        Intent receiverIntent = new Intent(context, AuthorizedBrowserLocalNotificationReceiver.class);
        receiverIntent.setAction(context.getString(R.string.labeled_switch_off));
        receiverIntent.putExtra(IntentData.BROWSER_CALLBACK_PUBLICKEY.toString(), params.getPublicKey());
        receiverIntent.putExtra(IntentData.BROWSER_CALLBACK_TYPE.toString(), params.getBrowserType());

        // Fired when the notification is dismissed; unlike the reject intent it also carries the
        // biometric flag.
        Intent dismissReceiverIntent = new Intent(context, AuthorizedBrowserLocalNotificationReceiver.class);
        dismissReceiverIntent.setAction("Delete");
        dismissReceiverIntent.putExtra(IntentData.BROWSER_CALLBACK_PUBLICKEY.toString(), params.getPublicKey());
        dismissReceiverIntent.putExtra(IntentData.BROWSER_CALLBACK_TYPE.toString(), params.getBrowserType());
        dismissReceiverIntent.putExtra(IntentData.IS_BIOMETRIC_LOGON.toString(), Boolean.valueOf(params.isBioMetricPin()));

        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, 2, receiverIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 3, dismissReceiverIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        // The channel is picked by the sound setting, so sound is turned on or off through the
        // channel.
        if (notificationSound) {
            builder = new NotificationCompat.Builder(context, "com.solrator.identityGuard.mobilesc.SHOW_WITH_SOUND");
        } else {
            builder = new NotificationCompat.Builder(context, "com.solrator.identityGuard.mobilesc.SHOW_SILENTLY");
        }

        builder.setSmallIcon(R.drawable.entrust_notif);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(notificationString);
        builder.setContentIntent(pIntent);
        // Auto-cancel removes the notification once its body is tapped.
        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationString));
        builder.addAction(R.drawable.thumbs_up, context.getString(R.string.labeled_switch_on), replyPendingIntent);
        builder.addAction(R.drawable.thumbs_down, context.getString(R.string.labeled_switch_off), rejectPendingIntent);
        builder.setDeleteIntent(dismissPendingIntent);
        builder.setDefaults(notDefaults);
        notificationUtils.getManager().notify(BROWSER_NOTIF_ID, builder.build());
    }

    private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.info("onServiceConnected; enter ...");
            serviceApi = (AuthorizeBrowserApi) binder;
            serviceApi.addListener(browserServiceListener);
            serviceRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.info("onServiceDisconnected; enter ...");
            serviceRunning = false;
            serviceApi = null;

        }
    };

    /**
     * Schedules one 20-second timeout when no timer exists; if one is present it is only cancelled
     * and cleared. In receiveUpdate, resetBioPinLoginSession has already cleared the timer, so
     * that path always reaches the scheduling branch.
     */
    private void startTimer(AuthorizeBrowserParams params) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        } else {
            Logger.info(AuthorizeBrowserManagerImpl.class.getSimpleName(), "Starting the timer to monitor the trigger " +
                    "from the BT reader");
            timer = new Timer();
            initializeTimerTask(params);
            // schedule the timer, here 20 seconds
            timer.schedule(timerTask, 20000L);
        }
    }

    /**
     * Cancels the shared timer and drops its pending tasks; with no timer it does nothing.
     */
    public static void stopTimerTask() {
        if (timer != null) {
            Logger.info(AuthorizeBrowserManagerImpl.class.getSimpleName(), "Stopping the timer");

            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Builds the task that startTimer schedules, so it must run before timer.schedule reads the
     * timerTask field.
     */
    private void initializeTimerTask(AuthorizeBrowserParams authorizeBrowserParams) {
        timerTask = new TimerTask() {
            public void run() {
                // The Timer thread only posts; the check and the response run on the handler's
                // thread.
                handler.post(() -> {
                    // If the user has not answered within the delay, the notification is removed
                    // and the request is rejected (false), and a request from the login screen
                    // also sets the login-rejected flag.
                    if (!smartCredentialManager.isUserResponded()) {
                        Logger.info(AuthorizeBrowserManagerImpl.class.getSimpleName(), "Seems like User is not responded");
                        NotificationManager manager = (NotificationManager) context.
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(BROWSER_NOTIF_ID);
                        smartCredentialManager.respondToAuthorizeBrowser(authorizeBrowserParams.getPublicKey(),
                                authorizeBrowserParams.getBrowserType(),
                                false, smartCredentialManager.getCurrentSmartCredential(),
                                authorizeBrowserParams.isBioMetricPin());
                        if (authorizeBrowserParams.isUserOnLoginScreen()) {
                            smartCredentialManager.setIsLoginRejected(true);
                        }
                    }

                    // Runs whether or not the user responded, so the timer is released after each
                    // firing.
                    stopTimerTask();
                });
            }
        };
    }


    /**
     * Returns the shared session to its starting state: both flags false, no browser notification
     * showing and no timer pending.
     */
    public void resetBioPinLoginSession() {
        Logger.info("resetBioPinLoginSession : Resetting to Defaults");
        smartCredentialManager.setIsUserResponded(false);
        smartCredentialManager.setIsLoginRejected(false);
        NotificationManager manager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(BROWSER_NOTIF_ID);
        stopTimerTask();
    }

}
