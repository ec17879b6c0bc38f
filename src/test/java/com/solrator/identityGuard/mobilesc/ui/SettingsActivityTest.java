/*
 * Drives the settings screen through Robolectric as a user would and checks what it shows and
 * which activities it starts. The first test sets up NFC and a stored Bluetooth device, flips each
 * setting, picks a ringtone, emails and clears the logs, then starts the app again and reads every
 * choice back from a rebuilt screen. The second test opens settings while a computer is connected,
 * and the third checks that clearing logs works once logging is switched on. The click, select and
 * idle helpers all drain the main looper afterwards, so posted work such as dialog callbacks has
 * run before the next assertion.
 */
package com.solrator.identityGuard.mobilesc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrator.identityGuard.mobilesc.ConnectedComputer;
import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.ServerIdentities;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.host.AndroidHostPlugin;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The settings screen as the user drives it; every choice is read back by the screen after the
 * app has restarted.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choicesAreKeptAcrossARestart() throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        // NFC features and the adapter state are set before any settings screen is built, and
        // click later requires the nfc_enable control to be shown and enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        // The stored device named PC is the one the auto-connect device spinner selects and the
        // one the restarted screen must show.
        app.getBluetoothManager().addDeviceToStore(new NamedBluetoothDevice(computer, "PC", computer.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC));

        app.getActivityManager().launchSettingsActivity();
        // The launch intent comes from the app's own activity manager, so the screen gets the
        // extras the app passes, and the same intent is reused for every rebuild below.
        Intent launch = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        try (ServerIdentities identities = new ServerIdentities()) {
            // An identity the server allows on any device, which auto-connect needs.
            identities.activate(settings, "Work");
        }
        // The screen is rebuilt after the identity is activated, so it is created with that
        // identity already present.
        settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        idle();

        click(settings, R.id.auto_connect);
        select(settings, R.id.auto_connect_identity, "Work");
        select(settings, R.id.auto_connect_device, "PC");
        // ToggleButton taps flip state, and after the restart require_confirmation, vibrate and
        // flash_led must read unchecked and nfc_enable checked, so one tap each sets those values.
        click(settings, R.id.require_confirmation);
        click(settings, R.id.vibrate);
        click(settings, R.id.flash_led);
        click(settings, R.id.nfc_enable);

        click(settings, R.id.sound);
        assertEquals(View.GONE, settings.findViewById(R.id.ringtone_picker_container).getVisibility());
        // Sound is switched back on because click refuses the hidden picker row.
        click(settings, R.id.sound);
        click(settings, R.id.ringtone_picker_container);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "12");
        // The picker's result is delivered straight to the screen with RESULT_OK and a URI in the
        // internal audio store, in the form the system picker returns.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The expected label is the title RingtoneManager gives this URI, so the check does not
        // depend on how the screen formats titles.
        String toneTitle = RingtoneManager.getRingtone(settings, tone).getTitle(settings);
        assertEquals(toneTitle, text(settings, R.id.notification_ringtone));

        // Email logs: a chooser for a message with the logs attached through the app's file provider.
        click(settings, R.id.email_logs_container);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be served under the app's file provider authority, which is the
        // package name plus ".fileprovider".
        assertEquals(app.getPackageName() + ".fileprovider", logs.getAuthority());
        String log = read(logs);
        // Both the entry written at app start and the one written for this request must be in the
        // file.
        assertTrue(log.contains("Smart credential app being initialized") && log.contains("user requested email logs"));

        // Clearing starts a new log without the old entries.
        click(settings, R.id.clear_logs_container);
        // Clearing asks for confirmation first; the positive button performs it, and idle lets the
        // clearing finish before the logs are emailed again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(settings, R.id.email_logs_container);
        // The chooser's inner ACTION_SEND intent is unwrapped inline, the same way as above.
        log = read(((Intent) shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM));
        // The startup entry was written before the clear and must be gone.
        assertFalse(log.contains("Smart credential app being initialized"));

        click(settings, R.id.enable_logs_toggle);
        // Turning logging off hides the email row, and the restarted screen must still hide it.
        assertEquals(View.GONE, settings.findViewById(R.id.email_logs_container).getVisibility());

        // A new process reads what the previous one stored.
        AndroidHostPlugin.newProcess();
        // The app is initialised again on the same instance and the screen is rebuilt from the
        // original launch intent, so every value asserted below has to come from storage.
        app.onCreate();
        settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        idle();

        assertTrue(checked(settings, R.id.auto_connect));
        assertEquals("Work", ((Spinner) settings.findViewById(R.id.auto_connect_identity)).getSelectedItem());
        assertEquals("PC", ((Spinner) settings.findViewById(R.id.auto_connect_device)).getSelectedItem());
        assertFalse(checked(settings, R.id.require_confirmation));
        assertTrue(checked(settings, R.id.sound));
        assertEquals(toneTitle, text(settings, R.id.notification_ringtone));
        assertFalse(checked(settings, R.id.vibrate));
        assertFalse(checked(settings, R.id.flash_led));
        assertFalse(checked(settings, R.id.enable_logs_toggle));
        assertEquals(View.GONE, settings.findViewById(R.id.email_logs_container).getVisibility());
        assertTrue(checked(settings, R.id.nfc_enable));
    }

    /**
     * With Bluetooth on, Work current and a ConnectedComputer session open, the screen must name
     * the computer PC, and a tap on that row must start ProximityDisconnectActivity.
     */
    @Test
    public void theConnectedComputerOpensProximityDisconnect() throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        ConnectedComputer.enableBluetooth();
        SmartCredentialAppMainActivity main = Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup().get();
        try (ServerIdentities identities = new ServerIdentities()) {
            identities.activate(main, "Work");
            app.getSmartCredentialManager().setCurrentSmartCredential(app.getSmartCredentialManager().getSmartCredentialByName("Work"));
        }
        try (ConnectedComputer computer = new ConnectedComputer(main)) {
            shadowOf(main).clickMenuItem(R.id.settings_item);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                    ServerIdentities.awaitStarted(SettingsActivity.class)).setup().get();
            assertEquals("PC", text(settings, R.id.connected_device_name));
            click(settings, R.id.connected_device_container);
            assertEquals(ProximityDisconnectActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Logging starts off, so click asserts that the clear row became shown and enabled after the
     * toggle tap on the open screen, and the confirmation dialog must then be showing.
     */
    @Test
    public void logsSwitchedOnOnTheOpenScreenCanBeCleared() {
        SmartCredentialApp.getInstance().getSettingsManager().setLoggingEnabled(false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.enable_logs_toggle);
        click(settings, R.id.clear_logs_container);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        assertEquals(settings.getString(R.string.clear_logs_confirm), shadowOf(dialog).getMessage().toString());
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = SmartCredentialApp.getInstance().getContentResolver().openInputStream(uri)) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one string; an empty stream makes next throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** A tap on a control the user can see and use. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails the test when the control is hidden or disabled, so no tap the user could not make
        // is simulated.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    private static void select(Activity activity, int id, String item) {
        Spinner spinner = activity.findViewById(id);
        for (int position = 0; position < spinner.getCount(); position++) {
            // Items are compared with equals against the String, so if there are duplicates the
            // last match is selected, and if nothing matches the selection is left as it was.
            if (item.equals(spinner.getItemAtPosition(position))) {
                spinner.setSelection(position);
            }
        }
        idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task due on the main looper, so handlers and listeners the screen posted have
        // finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
