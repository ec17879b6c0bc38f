/*
 * Builds and posts a credential-renewal reminder notification when a scheduled broadcast arrives.
 * onReceive acts only when the "notificationDate" extra is a Date falling on the current day. It
 * then picks a tomorrow or N-day message from the "reminderDays" extra and wraps an intent to the
 * main activity, carrying the renewal category and the credential name, in a back stack. The
 * channel is created if missing, and the credential name's hash serves as both PendingIntent
 * request code and notification id.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

import java.util.Date;

public class IdentityRenewalAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Date creationDate = (Date) intent.getSerializableExtra("notificationDate");
		// Broadcasts arriving on another day post nothing; for example, a reminder stamped for
		// yesterday is dropped. isToday compares in the device's time zone.
		if(creationDate != null && DateUtils.isToday(creationDate.getTime())){
			String channelId = context.getString(R.string.default_notification_channel_id);
			String channelDescription = context.getString(R.string.default_notification_channel_name);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId).setTicker("Entrust SC")
					.setDefaults(13)
					.setSmallIcon(R.drawable.entrust_notif)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getString(R.string.pull_down_for_more_information))
					.setAutoCancel(true);
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
			bigText.setBigContentTitle(context.getString(R.string.app_name));
			// "1" selects the tomorrow wording; any other value, such as "7", is passed as the
			// day-count argument of the general message.
			if(intent.getStringExtra("reminderDays").equals("1")){
				bigText.bigText(context.getString(R.string.renewal_alarm_tomorrow_message, intent.getStringExtra("name")));
			} else {
				bigText.bigText(context.getString(R.string.renewal_alarm_message, intent.getStringExtra("name"), intent.getStringExtra("reminderDays")));
			}
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			builder.setStyle(bigText);
			Intent resultIntent = new Intent(context, SmartCredentialAppMainActivity.class);
			resultIntent.addCategory(IntentTypes.RENEW_LOCAL_NOTIFICATION.getCategory());
			// NEW_TASK lets the activity start from outside an activity context, and CLEAR_TASK
			// makes a tap open the main activity in a fresh task.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			resultIntent.putExtra(IntentData.SMART_CREDENTIAL_NAME_LOCAL_NOTIFICATION.toString(), intent.getStringExtra("name"));
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the activity's declared parent chain so Back navigates through it after the
			// notification is tapped.
			stackBuilder.addParentStack(SmartCredentialAppMainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			// The credential name's hash is the request code, so each credential's reminder keeps
			// its own PendingIntent. FLAG_UPDATE_CURRENT only refreshes that credential's extras.
			int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getStringExtra("name").hashCode(), resultIntent, flags);
			builder.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel must exist before notify posts to this id, so it is created here on
			// first use.
			if (notificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration(true);
				notificationManager.createNotificationChannel(channel);
			}
			// Reusing the name hash as the id means a newer reminder for the same credential
			// replaces the older one, while other names usually get their own notification.
			notificationManager.notify(intent.getStringExtra("name").hashCode(), notification);
		}
	}
}
