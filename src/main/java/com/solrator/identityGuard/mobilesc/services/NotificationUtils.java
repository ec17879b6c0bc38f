/*
 * Registers the app's three high-importance notification channels (with sound, silent, and
 * do-not-disturb) and hands out builders and the NotificationManager. The constructor registers
 * the channels from the current SettingsManager values for vibration, LEDs and ringtone, then adds
 * a channel group. Callers such as the messaging service pick one of the channel-id constants and
 * post through getManager().
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;

import java.util.List;

public class NotificationUtils extends ContextWrapper {

    public static final String MSC_CHANNEL_ID_WITH_SOUND = "com.solrator.identityGuard.mobilesc.SHOW_WITH_SOUND";
    public static final String MSC_CHANNEL_ID_WITH_SOUND_NAME = "Notification with Sound";

    public static final String MSC_CHANNEL_ID_WITHOUT_SOUND = "com.solrator.identityGuard.mobilesc.SHOW_SILENTLY";
    public static final String MSC_CHANNEL_ID_WITHOUT_SOUND_NAME = "Notification shows Silently";

    public static final String MSC_CHANNEL_ID_WITH_DNT_DISTURB = "com.solrator.identityGuard.mobilesc.DNT_DISTURB";
    public static final String MSC_CHANNEL_ID_WITH_DNT_DISTURB_NAME = "Do not disturb";

    /**
     * Filled lazily by getManager. The constructor and deleteNotificationChannel fetch their own
     * manager instead of using this field.
     */
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        // create all channels
        createChannels();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String groupId = "group_id_101";
        String groupName = "Entrust SC";
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
    }

    /**
     * Every call registers all three channels in turn, reusing one variable for each
     * NotificationChannel.
     */
    public void createChannels() {

        SettingsManager settingsManager = getSettingsManager();

        settingsManager.isSoundNotificationEnabled();
        // These preference values feed both the sound and silent channels. The do-not-disturb
        // channel ignores them.
        boolean isVibrateEnabled = settingsManager.isVibrateNotificationEnabled();
        boolean isLedEnabled = settingsManager.isLedNotificationEnabled();

        NotificationChannel androidChannel;

        // set up audio attributes
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        androidChannel = new NotificationChannel(MSC_CHANNEL_ID_WITH_SOUND,
                MSC_CHANNEL_ID_WITH_SOUND_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        androidChannel.enableLights(isLedEnabled);
        androidChannel.enableVibration(isVibrateEnabled);
        androidChannel.setLightColor(Color.GREEN);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The ringtone preference is stored as a URI string and parsed here. The audio attributes
        // mark it as a notification sound.
        androidChannel.setSound(Uri.parse(getSettingsManager().getNotificationRingtone()), audioAttributes);

        // Register Channel
        getManager().createNotificationChannel(androidChannel);

        // set up silent channel

        androidChannel = new NotificationChannel(MSC_CHANNEL_ID_WITHOUT_SOUND,
                MSC_CHANNEL_ID_WITHOUT_SOUND_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        androidChannel.enableLights(isLedEnabled);
        androidChannel.enableVibration(isVibrateEnabled);
        androidChannel.setLightColor(Color.GREEN);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // A null sound makes this channel silent even though its importance is high.
        androidChannel.setSound(null, null);

        // Register Channel
        getManager().createNotificationChannel(androidChannel);

        // set up do-not-disturb channel

        androidChannel = new NotificationChannel(MSC_CHANNEL_ID_WITH_DNT_DISTURB,
                MSC_CHANNEL_ID_WITH_DNT_DISTURB_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        // Lights and vibration are forced off here, whatever the preferences say.
        androidChannel.enableLights(false);
        androidChannel.enableVibration(false);
        androidChannel.setLightColor(Color.GREEN);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        androidChannel.setSound(null, null);

        // Register Channel
        getManager().createNotificationChannel(androidChannel);
    }

    /**
     * Returns an unbuilt builder, so callers can add intents or styles before posting on the sound
     * channel.
     */
    public Notification.Builder getSoundChannelNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(),MSC_CHANNEL_ID_WITH_SOUND)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    /**
     * Same as the sound variant, but targets the silent channel.
     */
    public Notification.Builder getWithoutSoundChannelNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(),MSC_CHANNEL_ID_WITHOUT_SOUND)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }


    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Removes one channel by id; the messaging service uses this on the default channel before
     * posting.
     */
    public void deleteNotificationChannel(String id)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
         notificationManager.deleteNotificationChannel(id);

    }

    private void deleteAllNotificationChannels(){

        List<NotificationChannel> channelArray = getManager().getNotificationChannels();

        // The null check guards the loop, and each existing channel is deleted by its own id.
        for(int i=0;channelArray!=null && i<channelArray.size();i++){
            getManager().deleteNotificationChannel(channelArray.get(i).getId());
        }
    }

    /**
     * Settings come from the application singleton, so they reflect the current preferences.
     */
    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

}
