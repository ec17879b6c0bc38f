/*
 * Registers an identity named "Work" through the register screen, then checks that seven renewal
 * reminder alarms are set, the first 15 days before its newest certificate expires. It then
 * cancels every alarm, starts the app as a new process and sends the boot broadcast, expecting the
 * same trigger times back. Next it moves the main looper's clock to the first alarm, checks the
 * notification it raises, follows that notification through the main screen into the identity's
 * update, and completes the update with the PIN kept from activation. After the update it expects
 * a different set of reminder times. Alarm auto-scheduling is switched on before the test and off
 * after it, so alarms fire as the looper clock reaches them.
 */
package com.solrator.identityGuard.mobilesc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.ServerIdentities;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.host.AndroidHostPlugin;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityUpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Certificate renewal reminders: alarms set when an identity is activated, set again after a
 * reboot, the reminder an alarm raises, which opens its own identity's update, and the alarms of
 * the updated identity.
 */
@RunWith(RobolectricTestRunner.class)
public class RenewalReminderTest {

    /**
     * The server-side identities helper, made before the test and closed after it.
     */
    private ServerIdentities identities;

    @Before
    public void startServer() throws Exception {
        // With auto-schedule on, the shadow alarm manager fires an alarm once the main looper's
        // clock reaches its trigger time; the idleFor further down depends on this.
        ShadowAlarmManager.setAutoSchedule(true);
        identities = new ServerIdentities();
    }

    @After
    public void stopServer() {
        identities.close();
        // The flag belongs to the shadow class rather than to this test, so it is set back for
        // whatever runs next.
        ShadowAlarmManager.setAutoSchedule(false);
    }

    @Test
    public void remindersAreSetAtActivationAndBootOpenTheAppAndFollowAnUpdate() throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        // Of the map the server returns, only the new identity's scid is needed here.
        String scid = identities.server.addIdentity("Work", null, false, false).get("scid");
        // The otaregister link, wrapped in a VIEW intent aimed at the register screen, starts the
        // registration.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(identities.server.link("otaregister", scid, null)))
                .setClass(app, IdentityRegisterActivity.class);
        ActivityController<IdentityRegisterActivity> screen = Robolectric.buildActivity(IdentityRegisterActivity.class, view).setup();
        // Saving raises a confirmation dialog; idling lets that dialog appear before its positive
        // button is clicked.
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocks until the register screen is started again with the activation's result, which is
        // then handed back to the same screen as a new intent.
        Intent activated = ServerIdentities.awaitStarted(IdentityRegisterActivity.class);
        screen.newIntent(activated);
        idle();
        // The PIN comes from the activation intent and is kept, because the update's PIN prompt
        // asks for it.
        String pin = app.getActivityManager().getIntentStringData(activated, IntentData.SMART_CREDENTIAL_PIN);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The sorted trigger times are kept so they can be compared after the reboot and after the
        // update.
        List<Long> reminderTimes = assertReminders(alarmManager);

        // A reboot clears all alarms; the app sets them again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm is cancelled through its PendingIntent, so the shadow's list is empty
            // before the boot broadcast; without this, the equality check below would pass even if
            // the app set nothing again.
            alarmManager.cancel(alarm.operation);
        }
        // A new process and a fresh onCreate come before BOOT_COMPLETED, so the alarms have to be
        // set again by the app's startup and boot handling.
        AndroidHostPlugin.newProcess();
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The same sorted list means each of the seven reminders is set again at exactly the same
        // instant.
        assertEquals(reminderTimes, triggerTimes(alarmManager));

        // The first reminder's day comes: the alarm goes off, and its notification opens the app at
        // the identity's update screen.
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The intent the alarm's PendingIntent would broadcast, read from the shadow.
        Intent broadcast = shadowOf(first.operation).getSavedIntent();
        // Since Android 8 a receiver declared in the manifest gets only broadcasts addressed to the app.
        assertTrue(broadcast.getComponent() != null || broadcast.getPackage() != null);
        // Advances the clock by exactly the gap to the first trigger, so auto-schedule fires only
        // the alarms due by then. For example, a trigger 5000 ms after now gives idleFor(5000 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first.triggerAtTime - ShadowSystem.currentTimeMillis()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the identity name's hashCode, so reminders for different
        // identities sit side by side instead of replacing one another.
        Notification reminder = shadowOf(notifications).getNotification("Work".hashCode());
        // The message is formatted with the identity's name and the 15 days that are left.
        assertEquals(app.getString(R.string.renewal_alarm_message, "Work", "15"),
                reminder.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A second identity's reminder comes later that day; each notification opens its own identity.
        new IdentityRenewalAlarmReceiver().onReceive(app, new Intent(broadcast).putExtra("name", "Finance"));
        assertEquals("Finance", shadowOf(shadowOf(notifications).getNotification("Finance".hashCode()).contentIntent)
                .getSavedIntent().getStringExtra(IntentData.SMART_CREDENTIAL_NAME_LOCAL_NOTIFICATION.toString()));
        // Sending Work's content intent starts the main screen; building that screen from the
        // started intent lets it start the update screen, which the test reads as the next started
        // activity.
        reminder.contentIntent.send();
        Robolectric.buildActivity(SmartCredentialAppMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent renewal = shadowOf(app).getNextStartedActivity();
        assertEquals(IdentityUpdateActivity.class.getName(), renewal.getComponent().getClassName());

        // Drives the update the same way as activation: save, confirm, then answer the PIN prompt.
        ActivityController<IdentityUpdateActivity> update = Robolectric.buildActivity(IdentityUpdateActivity.class, renewal).setup();
        shadowOf(update.get()).clickMenuItem(R.id.save_item);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The PIN prompt is an InputDialogFragment found by its title string used as the fragment
        // tag; its text field has id 1.
        AlertDialog prompt = (AlertDialog) ((InputDialogFragment) update.get().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.pin_prompt_title))).getDialog();
        ((EditText) prompt.findViewById(1)).setText(pin);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second save while the update runs is ignored.
        shadowOf(update.get()).clickMenuItem(R.id.save_item);
        idle();
        // The latest dialog is still the PIN prompt itself, so the second save opened no new
        // confirmation.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // Waits for the update screen to be started with the update's result and hands it over as
        // a new intent.
        update.newIntent(ServerIdentities.awaitStarted(IdentityUpdateActivity.class));
        idle();
        // The update's new certificates get their own reminders, in place of the old ones.
        assertNotEquals(reminderTimes, assertReminders(alarmManager));
    }

    /**
     * Seven reminders, the first 15 days before the identity's certificates expire.
     */
    private static List<Long> assertReminders(AlarmManager alarmManager) {
        // Calendar.add with DATE keeps the time of day: an expiry at some day D and time T gives
        // an expected first reminder on D minus 15 at the same time T, in milliseconds.
        Calendar day = Calendar.getInstance();
        day.setTime(SmartCredentialApp.getInstance().getSmartCredentialManager().getSmartCredentialByName("Work")
                .getMostRecentCertificateExpiryDate());
        day.add(Calendar.DATE, -15);
        List<Long> times = triggerTimes(alarmManager);
        // Exactly seven trigger times, counting every alarm the shadow holds and not only Work's.
        assertEquals(7, times.size());
        assertEquals(day.getTimeInMillis(), (long) times.get(0));
        return times;
    }

    /**
     * Collects every scheduled alarm's trigger time and sorts it ascending, so two lists compare
     * equal whatever order the shadow keeps alarms in.
     */
    private static List<Long> triggerTimes(AlarmManager alarmManager) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        Collections.sort(times);
        return times;
    }

    private static void idle() {
        // Runs every main-looper task that is due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
