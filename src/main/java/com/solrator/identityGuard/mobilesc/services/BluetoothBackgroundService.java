/*
 * Runs as an IntentService: each intent is handled on a worker thread, which first puts the
 * service in the foreground with a silent notification and then reacts to a Bluetooth callback
 * status carried in the intent. Disconnect-type statuses clear the connected-device notification,
 * show a toast and may restart auto-connect; an auto-connect success shows a toast and posts an
 * ongoing connected-device notification. Two ids are kept apart: NOTIFY_ID for the foreground
 * placeholder, removed in onDestroy, and NOTIF_ID for the connected-device notice, removed only by
 * clearBluetoothConnectedNotification.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.AutoConnectStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothCallbackStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

import org.tinylog.Logger;

/**
 * IntentService for receiving and handling responses from the BluetoothCallback.
 * Displays error messages as Android Toasts, and starts the class for auto-connect if needed.
 */
public class BluetoothBackgroundService extends IntentService {

    /**
     * Id of the ongoing connected-device notification; it is posted and cancelled with this same
     * value.
     */
    private final static int NOTIF_ID = 42;
    /**
     * Id of the foreground-service notification, distinct from NOTIF_ID so clearing one leaves the
     * other.
     */
    private final static int NOTIFY_ID = 33;

    public BluetoothBackgroundService() {
        super("BluetoothBackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String CHANNEL_ONE_ID = "BluetoothBackgroundService_service";
        String CHANNEL_ONE_NAME = "BluetoothBackgroundService";
        NotificationChannel notificationChannel;
        // IMPORTANCE_NONE keeps the required foreground notification from alerting the user;
        // creating a channel whose id already exists does not fail, so this can run on every
        // intent.
        notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);

        // Called before any work for each intent, so the status is always handled while the
        // service is in the foreground.
        startForeground(NOTIFY_ID, builder.build());

        // Intents of other types, or with no status, do nothing beyond the foreground step.
        if (getActivityManager().isIntentType(intent, IntentTypes.BLUETOOTH_CALLBACK)) {
            BluetoothCallbackStatus status = (BluetoothCallbackStatus) getActivityManager().getIntentSerializableData(intent, IntentData.BLUETOOTH_STATUS);
            if (status != null) {
                Logger.debug("Intent type in Bluetooth background service: bluetooth callback  status: {}", status.name());
                // The device may be null; each case below then picks a message that has no device
                // name.
                NamedBluetoothDevice device = (NamedBluetoothDevice) getActivityManager().getIntentSerializableData(intent, IntentData.BLUETOOTH_NAMED_DEVICE);
                switch (status) {
                    // A weak signal clears the notification and toasts but, unlike the cases that
                    // go through onDisconnect, never starts auto-connect.
                    case RSSI_BELOW_THRESHOLD: {
                        clearBluetoothConnectedNotification();
                        showToastMessage(device == null ? getString(R.string.toast_rssi_disconnect_noDevice) : getString(R.string.toast_rssi_disconnect, device.getName()));
                        break;
                    }
                    case DEVICE_OUT_OF_RANGE:
                    case DEVICE_CONNECTION_LOST:
                        onDisconnect(device != null ? getString(R.string.toast_device_disconnect, device.getName()) : getString(R.string.toast_no_device_disconnect));
                        break;
                    // Uses one fixed message whether or not a device was sent.
                    case DEVICE_NOT_REACHABLE: {
                        onDisconnect(getString(R.string.alert_device_not_reachable));
                        break;
                    }
                    case DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED: {
                        // Relies on the Bluetooth manager already reporting a connected device;
                        // its name is used for both the toast and the notification.
                        showToastMessage(getString(R.string.auto_connect_status, getBluetoothManager().getConnectedDevice().getName()));
                        createBluetoothConnectedNotification(getBluetoothManager().getConnectedDevice().getName());
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes only the foreground placeholder; the connected-device notification under
        // NOTIF_ID is left in place.
        super.onDestroy();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID);

    }

    private void onDisconnect(String message) {
        clearBluetoothConnectedNotification();
        showToastMessage(message);
        // Auto-connect starts only when the user setting is on and the manager's status is
        // ENABLED; if either is off the device stays disconnected.
        if (getSettingsManager().isAutoConnectEnabled() && getBluetoothManager().getAutoConnectStatus().equals(AutoConnectStatus.ENABLED)) {
            Logger.info("Auto-connect requested");
            getBluetoothManager().startAutoConnect();
        }
    }

    private void showToastMessage(final String message) {
        // onHandleIntent runs off the main thread, so the toast is posted through a Handler on the
        // main looper, where it can be shown.
        new Handler(this.getMainLooper()).post(() -> {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    private void createBluetoothConnectedNotification(final String deviceName) {
        String notifText = getString(R.string.notif_connect, deviceName);
        Intent notificationIntent = new Intent(this, SmartCredentialAppMainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a tap brings an existing main activity to the front
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addCategory("ongoing");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0xC000000);

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationCompat.Builder soundNotificationBuilder = new NotificationCompat.Builder(this, channelId);
        soundNotificationBuilder.setSmallIcon(R.drawable.entrust_notif);
        soundNotificationBuilder.setContentTitle(getString(R.string.app_name));
        soundNotificationBuilder.setContentText(notifText);
        soundNotificationBuilder.setContentIntent(pendingIntent);
        // Ongoing and not auto-cancelled, so a tap leaves it in place; it stays until
        // cancel(NOTIF_ID) in clearBluetoothConnectedNotification.
        soundNotificationBuilder.setOngoing(true);
        soundNotificationBuilder.setAutoCancel(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        // The default channel is created, with vibration on, only when missing; an existing
        // channel keeps its own settings.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(NOTIF_ID, soundNotificationBuilder.build());
    }

    private void clearBluetoothConnectedNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIF_ID);
    }

    private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

}
