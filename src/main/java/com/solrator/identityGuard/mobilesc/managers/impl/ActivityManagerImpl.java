/*
 * Turns app requests into Android intents: it starts screens, sends app-wide broadcasts, registers
 * receivers, starts the background service, and schedules and cancels identity renewal alarms.
 * initialize must run first, because almost every method uses the stored ctx. Peer managers
 * inherited from the base class are also used: activityManager builds intent extras and
 * smartCredentialManager supplies credentials for alarms. Alarms are scheduled and cancelled under
 * request codes that both sides rebuild in the same way, so the two alarm methods must stay in
 * step.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.services.IdentityRenewalAlarmReceiver;
import com.solrator.identityGuard.mobilesc.ui.SettingsActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityEditActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityUpdateActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.util.Date;
import java.util.List;

import org.tinylog.Logger;

public class ActivityManagerImpl extends ActivityManager {

	@Override
	public void initialize(final Context ctx) throws ManagerInitException {
		// Stored for later calls, since most methods here take no Context of their own.
		this.ctx = ctx;
	}

	@Override
	public void launchSettingsActivity() {
		Logger.debug("Launching settings activity");
		final Intent launchIntent = new Intent(ctx, SettingsActivity.class);
		// NEW_TASK is needed because ctx is not necessarily an Activity, and starting an activity
		// from a non-Activity context requires it.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(launchIntent);
	}

	@Override
	public void launchHelpActivity() {
		Logger.debug("Launching help activity");
		final Intent launchIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(ctx.getString(R.string.help_link)));
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(launchIntent);
	}

	@Override
	public void navigateToIdentitiesTab(final Context ctx, final String name,
			final String pin) {

		// Each extra is added only when its value is non-null, so the receiving activity sees a
		// missing key rather than a null value.
		final Intent refreshIntent = buildIntent(IntentTypes.REFRESH_IDENTITIES_CALLBACK,
				SmartCredentialAppMainActivity.class);

		if (name != null) {
			activityManager.addIntentData(refreshIntent,
					IntentData.SMART_CREDENTIAL_SERIAL_NUM, name);
		}
		if (pin != null) {
			activityManager.addIntentData(refreshIntent,
					IntentData.PIN_NEW_VALUE, pin);
		}
		// sendIntent replaces any flags already set on refreshIntent with REORDER_TO_FRONT and
		// NO_ANIMATION.
		sendIntent(ctx, refreshIntent);
	}

	@Override
	public void navigateToIdentityRegister(final Context ctx, SmartCredential sc) {

		Intent launchIntent = null;

		// A credential goes to the update screen only when it is both ACTIVATED and registered; in
		// every other case, such as an activated but unregistered one, it goes to the register
		// screen. The status check uses the stored this.ctx, while the launch uses the ctx
		// argument.
		if (sc.getActivationStatus(this.ctx).equals(SmartCredentialActivationStatus.ACTIVATED)
				&& sc.isRegistered()) {
			Logger.debug("Navigating to identity update activity");

			launchIntent = addIntentData(buildIntent(IntentTypes.SMART_CREDENTIAL_DATA,
					IdentityUpdateActivity.class), IntentData.SMART_CREDENTIAL_NAME, sc.getName());

		} else {
			Logger.debug("Navigating to identity register activity");
			launchIntent = addIntentData(buildIntent(IntentTypes.SMART_CREDENTIAL_DATA,
					IdentityRegisterActivity.class), IntentData.SMART_CREDENTIAL_NAME, sc.getName());
		}

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.startActivity(launchIntent);
	}

	@Override
	public void navigateToIdentityEditActivity(SmartCredential sc) {
		Logger.debug("Navigating to identity edit activity");

		Intent launchIntent = addIntentData(buildIntent(IntentTypes.SMART_CREDENTIAL_DATA, IdentityEditActivity.class),
				IntentData.SMART_CREDENTIAL_NAME, sc.getName());

		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(launchIntent);
	}

	@Override
	public void navigateToSecurityChallengesTab() {
	}

	@Override
	public void navigateToActiveActivity(Context context, Class activity) {
		Logger.debug("Navigating to active activity: {}", activity.getName());
        final Intent activityIntent = new Intent(context, activity);
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
		// a new copy.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(activityIntent);
	}

	@Override
	public void sendIntent(final Context ctx, final Intent intent) {
	    Logger.debug("Sending intent: {}", intent.toString());
		// setFlags overwrites whatever flags the caller put on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.startActivity(intent);
	}

	@Override
	public void sendIntentToBackgroundService(Context context, Intent intent) {
        Logger.debug("Sending Bluetooth Background intent to service: {}", intent.toString());
        // startForegroundService returns null when no matching service can be found, so only that
        // case is logged.
        final ComponentName component = context.startForegroundService(intent);

        if (component == null) {
            Logger.error("Unable to start Bluetooth Background Service");
        }
	}

	@Override
	public boolean isActionViewIntent(Intent intent) {
		String action = intent.getAction();
		// An intent with no action counts as false instead of failing on the comparison.
		return action != null && action.equals(Intent.ACTION_VIEW);
	}

	@Override
	public void sendProximityBroadcast(final BluetoothConnectionStatus status, BluetoothConnectionDetail pd, int proxVal) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrator.proximity");
		broadcast.putExtra("statuspd", pd);
		broadcast.putExtra("proxval", proxVal);
		ctx.sendBroadcast(broadcast);
	}

	@Override
	public void sendScannedBLEBroadcast(BluetoothConnectionDetail status, NamedBluetoothDevice namedbluetoothdevice) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrator.ble.peripheral");
		broadcast.putExtra("nameddevicebtextra", namedbluetoothdevice);
		broadcast.putExtra("btconnDetl", status);
		ctx.sendBroadcast(broadcast);
	}

	@Override
	public void registerBroadcast(final BroadcastReceiver receiver,
			final String filterAction) {
		Logger.debug("Registering broadcast receiver for: {}", filterAction);
		IntentFilter filter = new IntentFilter(filterAction);
		// RECEIVER_NOT_EXPORTED keeps the receiver closed to broadcasts sent by other apps.
		ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void unregisterBroadcast(BroadcastReceiver broadcastReceiver) {
		try {
		    Logger.debug("Unregister broadcast receiver");
			ctx.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
		    Logger.debug("Broadcast receiver already unregistered");
			// catch exception where receiver is already unregistered
		}
	}

	@Override
	public void sendBroadcast(String hashAlgorithm, String serialNumber,
			String transactionId) {
	    Logger.info("Sending Challenge broadcast..");

        if (Logger.isDebugEnabled()) {
            Logger.debug("Sending broadcast: {} : {} : {}", hashAlgorithm, serialNumber, transactionId);
        }

		Intent broadcast = new Intent();

		broadcast.setAction("com.solrator.securitychallenge");
		// Setting the package limits delivery to this app, which matches the not-exported receiver
		// registered for the same action.
		broadcast.setPackage(ctx.getPackageName());
		broadcast.putExtra(IntentData.CHALLENGE_HASH_ALGORITHM.getExtraKey(), hashAlgorithm);
		broadcast.putExtra(IntentData.CHALLENGE_INSTANCE_ID.getExtraKey(), serialNumber);
		broadcast.putExtra(IntentData.CHALLENGE_TRANSACTION_ID.getExtraKey(), transactionId);
		ctx.sendBroadcast(broadcast);
	}

	@Override
	public void registerSecurityChallengeBroadcast(
			BroadcastReceiver broadcastReceiver) {
        Logger.debug("Registering security challenge broadcast receiver");

		IntentFilter filter = new IntentFilter("com.solrator.securitychallenge");
		ctx.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void unregisterSecurityChallengeBroadcast(
			BroadcastReceiver broadcastReceiver) {
		try {
		    Logger.debug("Unregistering security challenge broadcast receiver");
			ctx.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// catch runtime exception where receiver is already unregistered
		}
	}

	@Override
	public void registerAlarmBroadcast(final List<Date> updateReminders, final String name) {

		Intent alarmIntent;
		AlarmManager alarmManager;
		PendingIntent pendingIntent;
		SmartCredential smartCredential;
		int i = 0;

		for (final Date date : updateReminders) {
			// Past or current dates are skipped, and i advances only for future dates. For a list
			// [past, future1, future2], future1 takes offset REMINDER_DAYS[0] and future2 takes
			// REMINDER_DAYS[1].
			if (date.after(new Date())) {
				smartCredential = smartCredentialManager.getSmartCredentialByName(name);
				alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
				alarmIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
				alarmIntent.addCategory("android.intent.category.DEFAULT");
				alarmIntent.setClass(ctx, IdentityRenewalAlarmReceiver.class);
				alarmIntent.putExtra("name", name);
				alarmIntent.putExtra("notificationDate", date);
				// The days value is the gap between the credential's latest certificate expiry and
				// this reminder date. It is sent as a String, so the receiver must read it as one.
				alarmIntent.putExtra("reminderDays",
						String.valueOf(Utils.getDifferenceBetweenDatesInDays(smartCredential
								.getMostRecentCertificateExpiryDate(), date)));

				// The request code is name.hashCode() plus the slot offset. FLAG_UPDATE_CURRENT
				// lets rescheduling the same slot overwrite the extras of the existing alarm. The
				// cancel code rebuilds the same receiver, action, category and request code to match it.
				pendingIntent = PendingIntent.getBroadcast(ctx, name.hashCode() + REMINDER_DAYS[i], alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Logger.info("Alarm created for identity: {} on: {}", name, date);
				// RTC_WAKEUP fires at wall-clock time and wakes the device, and setExact asks for
				// delivery at that exact moment.
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);

				i++;
			}
		}
	}

	@Override
	public void cancelAllRenewalAlarmNotifications() {
		Logger.info("Cancel all notifications");
		// Only names from getActivatedSmartCredentials are cleared, so alarms set for other names
		// stay in place.
		List<SmartCredential> smartCredentials = smartCredentialManager.getActivatedSmartCredentials();
		for (final SmartCredential smartCredential : smartCredentials) {
			cancelRenewalAlarmForIdentity(smartCredential.getName());
		}
	}

	@Override
	public void cancelRenewalAlarmForIdentity(String identityName) {
		// Every slot in REMINDER_DAYS is cancelled, whether or not an alarm was scheduled for it,
		// because the scheduling side does not record which slots it used.
		for (int reminderIndex = 0; reminderIndex < REMINDER_DAYS.length; reminderIndex++) {
			Logger.info("Cancel the identity: {} notification.", identityName);
			// Extras play no part in matching a PendingIntent, so only the action, category, class
			// and request code have to equal those used when scheduling.
			Intent alarmIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
			alarmIntent.addCategory("android.intent.category.DEFAULT");
			alarmIntent.setClass(ctx, IdentityRenewalAlarmReceiver.class);

			final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			final PendingIntent pendingIntent = PendingIntent
					.getBroadcast(ctx, identityName.hashCode() + REMINDER_DAYS[reminderIndex], alarmIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Both calls are made: cancel() invalidates the PendingIntent itself, and
			// AlarmManager.cancel removes any alarm still registered with the system under it.
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
		}
	}
}
