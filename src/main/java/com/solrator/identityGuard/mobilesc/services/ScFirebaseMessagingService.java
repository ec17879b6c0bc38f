/*
 * Firebase messaging service that turns data messages into security-challenge notifications and
 * forwards refreshed tokens. A data payload's transaction id, instance id and hash algorithm go to
 * generateNotification. That method finds the credential by serial, requires FIPS compliance,
 * builds an intent to the main activity carrying the three values, and posts it on a
 * NotificationUtils channel chosen from the sound and vibration settings. onNewToken stores the
 * token under "pref_fcm_device_id" and starts ScActivateBackGroundService in reactivate mode,
 * which compares the token against each credential's stored device id.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.tinylog.Logger;

public class ScFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Never assigned in this class, so it keeps the default 0. Every challenge notification
     * therefore uses id 0, and a new one replaces the one already shown.
     */
    private static int notificationId;

    private static final String TXN_ID = "txnid";
    private static final String INSTANCE_ID = "instanceid";
    private static final String HASH_ALG = "hashalg";


    /**
     * Created on the first challenge and kept for this service instance; its constructor registers
     * the channels.
     */
    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String txnID;
        String instanceID;
        String hashalg;

        // Only data payloads produce a notification; a notification-only payload is just logged.
        if (remoteMessage.getData().size() > 0) {

            txnID = remoteMessage.getData().get(TXN_ID);
            instanceID = remoteMessage.getData().get(INSTANCE_ID);
            hashalg = remoteMessage.getData().get(HASH_ALG);
            // The instance id is trimmed because it is later matched as a credential serial.
            generateNotification(getApplicationContext(), txnID, instanceID.trim(), hashalg);
        }

        if (remoteMessage.getNotification() != null) {
            Logger.debug("Message Notification Body: {}",remoteMessage.getNotification().getBody());
        }


    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("Refreshed token: {}",token);

        PersistentAppData appDataStore = new PersistentAppData();
        appDataStore.put("pref_fcm_device_id", token);
        // The token is stored before the service starts because the service reads it back from the
        // store.
        startForegroundService(new Intent(this, ScActivateBackGroundService.class)
                .putExtra(ScActivateBackGroundService.PARAM_CMD, ScActivateBackGroundService.PARAM_REACTIVATE));
    }


    private void generateNotification(Context context, String txnID, String instanceID, String hashalg) {

        SettingsManager settingsManager = getSettingsManager();
        boolean isSoundEnabled = settingsManager.isSoundNotificationEnabled();
        boolean isVibrateEnabled = settingsManager.isVibrateNotificationEnabled();
        boolean isLedEnabled = settingsManager.isLedNotificationEnabled();

        String channelId = getString(R.string.default_notification_channel_id);
        getString(R.string.default_notification_channel_name);

        // Bit flags combine; for example, with vibrate and LEDs both on the value is
        // DEFAULT_VIBRATE | DEFAULT_LIGHTS. Sound is never added here.
        int notificationFlag=0;

        if (isVibrateEnabled) {
            notificationFlag = notificationFlag | NotificationCompat.DEFAULT_VIBRATE;
        }
        if (isLedEnabled) {

            notificationFlag = notificationFlag | NotificationCompat.DEFAULT_LIGHTS;
        }

        SmartCredential identity = getSmartCredentialManager().getSmartCredentialBySerial(instanceID);

        // An unknown serial means no credential can answer the challenge, so nothing is posted.
        if (identity == null) {
            Logger.warn("identity is null");
            return;
        }

        // check if identity is FIPS compliant
        if (!Utils.isFipsCompliant(context, identity)) {
            Logger.warn("Cannot fetch security challenge.  Identity {} is no longer FIPS compliant.", identity.getName());
            return;
        }


        Intent intent = getActivityManager().buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_DATA, SmartCredentialAppMainActivity.class);
        getActivityManager().addIntentData(intent, IntentData.CHALLENGE_HASH_ALGORITHM, hashalg);
        getActivityManager().addIntentData(intent, IntentData.CHALLENGE_INSTANCE_ID, instanceID);
        getActivityManager().addIntentData(intent, IntentData.CHALLENGE_TRANSACTION_ID, txnID);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing top instance of the
        // activity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 is fixed, so with UPDATE_CURRENT a later challenge overwrites the extras
        // of the earlier PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        if (notificationUtils == null) {
            notificationUtils = new NotificationUtils(getApplicationContext());
        }

        // The default channel is removed, and the notification goes to one of the
        // NotificationUtils channels instead.
        notificationUtils.deleteNotificationChannel(channelId);
        NotificationCompat.Builder nBuilder = null;
        // If sound enabled use one channel
        if (isSoundEnabled) {
            nBuilder = new NotificationCompat.Builder(this, NotificationUtils.MSC_CHANNEL_ID_WITH_SOUND);
        } else if (isVibrateEnabled) {
            nBuilder = new NotificationCompat.Builder(this, NotificationUtils.MSC_CHANNEL_ID_WITHOUT_SOUND);
        } else {
            // Sound and Vibration are both not enabled use Do not disturb channel
            nBuilder = new NotificationCompat.Builder(this, NotificationUtils.MSC_CHANNEL_ID_WITH_DNT_DISTURB);
        }

        // set up Notification icon

        nBuilder.setSmallIcon(R.drawable.entrust_notif);
        nBuilder.setContentTitle(getString(R.string.notification_title));

        // A null or empty credential name falls back to the generic text without a name.
        if (identity.getName() != null && !identity.getName().equals("")) {
            nBuilder.setContentText(getString(R.string.notification_content_identity, identity.getName()));

        } else {
            nBuilder.setContentText(getString(R.string.notification_content));
        }

        nBuilder.setContentIntent(pendingIntent);
        nBuilder.setAutoCancel(true);

        // Applies the vibrate and light flags built from settings above.
        nBuilder.setDefaults(notificationFlag);

        notificationUtils.getManager().notify(notificationId, nBuilder.build());
    }


    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }


    private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }



}
