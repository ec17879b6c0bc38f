/*
 * Tests how the app answers a computer linked over Bluetooth that asks to authorize a browser or
 * asks for a session PIN. Before each test, Bluetooth is enabled, the main screen is built, "Work"
 * is activated through the server helper and made current, and a ConnectedComputer is linked to
 * the main screen; both helpers are closed afterwards. The computer's calls run off the main
 * thread and return futures. Meanwhile the test passes the intents the app starts on to main,
 * clicks dialogs and notification actions, and types the PIN. Foreground and background are
 * modelled by stopping or restarting main and setting the process importance. Answers are checked
 * as status words, 9000 or 6982.
 */
package com.solrator.identityGuard.mobilesc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.solrator.identityGuard.mobilesc.ConnectedComputer.await;
import static com.solrator.identityGuard.mobilesc.ConnectedComputer.hex;
import static com.solrator.identityGuard.mobilesc.ConnectedComputer.toHex;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrator.identityGuard.mobilesc.ConnectedComputer;
import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.ServerIdentities;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobilesc.host.AndroidHostPlugin;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A computer connected over Bluetooth asks the card to let a browser in (AUTHORIZE BROWSER) or
 * for a session PIN to log its user in; the app asks the user, with a dialog while it is on
 * screen and with a notification while it is not.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLoginTest {

    private ServerIdentities identities;
    private ActivityController<SmartCredentialAppMainActivity> main;
    /**
     * The computer side of the link, whose calls return futures for the card's answers.
     */
    private ConnectedComputer computer;
    /**
     * The activation PIN, typed into every PIN prompt.
     */
    private String pin;

    /** The computer's name, "PC" but for the test that connects one named {@link #QUOTED_PC}. */
    @Rule
    public final TestName test = new TestName();
    /**
     * A name with an apostrophe, double quotes and a backslash.
     */
    private static final String QUOTED_PC = "Bob's \"PC\" \\ 2";

    @Before
    public void connectComputer() throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        ConnectedComputer.enableBluetooth();
        main = Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup();
        identities = new ServerIdentities();
        pin = identities.activate(main.get(), "Work");
        // Brings main back to its own screen after activation.
        main.newIntent(new Intent(app, SmartCredentialAppMainActivity.class));
        app.getSmartCredentialManager().setCurrentSmartCredential(app.getSmartCredentialManager().getSmartCredentialByName("Work"));
        // The running test's method name picks the computer name, so only the quoted-name test
        // gets QUOTED_PC.
        computer = new ConnectedComputer(main.get(),
                test.getMethodName().equals("aComputerNamedWithAQuoteAndABackslashIsAnsweredAndStored") ? QUOTED_PC : "PC");
    }

    @After
    public void stopServer() {
        identities.close();
        computer.close();
    }

    @Test
    public void onScreenTheDialogAcceptsWithThePinOrRejects() throws Exception {
        // The command runs on the computer's thread, leaving the main thread free to show the
        // dialog; the future holds the card's answer.
        Future<byte[]> answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Chrome", "KEY-1")));
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        // The dialog names both the computer and the identity.
        assertEquals(main.get().getString(R.string.browser_access_alert, "PC", "Work"), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterPin(pin);
        // After the PIN, the card answers 9000 and the browser is stored as "Chrome".
        assertEquals("9000", toHex(await(answer)));
        assertEquals("Chrome", SmartCredentialApp.getInstance().getSmartCredentialManager()
                .getAuthorizedBrowsers(current()).get(0).getBrowserType());

        answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Firefox", "KEY-2")));
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Rejecting gives 6982.
        assertEquals("6982", toHex(await(answer)));
    }

    @Test
    public void aFingerprintAnswerReachesAMainScreenRecreatedMeanwhile() throws Exception {
        // Fake sensor hardware with one enrolled fingerprint. With the fingerprint keys set up and
        // the PIN mapped to the identity, accepting opens FingerprintVerify.
        ShadowFingerprintManager sensor = Shadow.extract(main.get().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        FingerprintUtil.initializeFingerprintKeys(main.get());
        SmartCredentialApp.getInstance().getSettingsManager().setIdentityPinMapForFingerPrintAuth(current(), pin);
        Future<byte[]> answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Chrome", "KEY-1")));
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent asked = ServerIdentities.awaitStarted(FingerprintVerify.class);
        // The screen is turned while the fingerprint screen is up.
        main.recreate();
        // The verify screen is built from the intent main started before it was recreated.
        ActivityController<FingerprintVerify> verify = Robolectric.buildActivity(FingerprintVerify.class, asked).setup();
        // The looper clock runs for one second before the successful scan and two seconds after
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.pause();
        // The result goes to the recreated main while it is paused, then main resumes; the card
        // must still answer 9000.
        shadowOf(main.get()).receiveResult(asked, shadowOf(verify.get()).getResultCode(), shadowOf(verify.get()).getResultIntent());
        main.resume();
        assertEquals("9000", toHex(await(answer)));
        assertEquals("Chrome", SmartCredentialApp.getInstance().getSmartCredentialManager()
                .getAuthorizedBrowsers(current()).get(0).getBrowserType());
    }

    @Test
    public void inTheBackgroundTheNotificationAcceptsRejectsOrIsSwipedAway() throws Exception {
        toBackground();
        Future<byte[]> answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Chrome", "KEY-1")));
        Notification notification = awaitNotification();
        assertEquals(main.get().getString(R.string.browser_access_alert, "PC", "Work"),
                notification.extras.getString(Notification.EXTRA_TEXT));
        // actions[0] accepts; accepting still leads to the PIN prompt on main once the app is back
        // in the foreground.
        notification.actions[0].actionIntent.send();
        toForeground();
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        enterPin(pin);
        assertEquals("9000", toHex(await(answer)));

        toBackground();
        answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Firefox", "KEY-2")));
        // actions[1] rejects, and the card answers 6982.
        awaitNotification().actions[1].actionIntent.send();
        assertEquals("6982", toHex(await(answer)));

        // A computer login swiped away is refused: "Log in to computer" is offered.
        answer = computer.call(() -> computer.reader.sessionPin(true));
        // The deleteIntent is what a swipe sends; the login is refused.
        awaitNotification().deleteIntent.send();
        assertEquals("6982", toHex(await(answer)));
        toForeground();
        assertTrue(findByText(main.get().getWindow().getDecorView(), main.get().getString(R.string.login_into_device)).isShown());
    }

    @Test
    public void anUnansweredLoginTimesOutAndLogInToComputerAllowsTheNextOne() throws Exception {
        toBackground();
        Future<byte[]> answer = computer.call(() -> computer.reader.sessionPin(true));
        NotificationManager notifications = (NotificationManager) SmartCredentialApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 45 shows the login request has been posted.
        await(() -> shadowOf(notifications).getNotification(45) != null);
        // Nobody answers for 20 seconds.
        assertEquals("6982", toHex(await(answer)));
        // The notification is gone once the login has timed out.
        assertEquals(null, shadowOf(notifications).getNotification(45));
        // Until the user logs in from the phone, the computer's login requests are turned down at once.
        assertEquals("6982", toHex(await(computer.call(() -> computer.reader.sessionPin(true)))));

        toForeground();
        View logIn = findByText(main.get().getWindow().getDecorView(), main.get().getString(R.string.login_into_device));
        assertTrue(logIn.isShown());
        // Logging in from the phone hides the button and lets the computer's next login through.
        logIn.performClick();
        enterPin(pin);
        assertFalse(logIn.isShown());

        answer = computer.call(() -> computer.reader.sessionPin(true));
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterPin(pin);
        byte[] sessionPin = await(answer);
        // The answer is the session PIN followed by a 2-byte status. For an 8-byte answer, bytes 6
        // and 7 must be 9000 and bytes 0 to 5 are sent back in authenticate.
        assertEquals("9000", toHex(Arrays.copyOfRange(sessionPin, sessionPin.length - 2, sessionPin.length)));
        assertEquals("9000", toHex(await(computer.call(() -> computer.reader.authenticate(Arrays.copyOf(sessionPin, sessionPin.length - 2))))));
    }

    @Test
    public void aComputerNamedWithAQuoteAndABackslashIsAnsweredAndStored() throws Exception {
        Future<byte[]> answer = computer.call(() -> computer.reader.transmit(authorizeBrowser("Chrome", "KEY-1")));
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterPin(pin);
        assertEquals("9000", toHex(await(answer)));

        // The next process loads the card, whose state now holds that name, and reads it back.
        AndroidHostPlugin.newProcess();
        SmartCredentialApp.getInstance().onCreate();
        SmartCredentialManager manager = SmartCredentialApp.getInstance().getSmartCredentialManager();
        // Read through computer.call, off the main thread, like the other card calls.
        List<AuthorizeBrowserParams> browsers = await(computer.call(() ->
                manager.getAuthorizedBrowsers(manager.getSmartCredentialByName("Work"))));
        assertEquals(QUOTED_PC, browsers.get(0).getComputerName());
    }

    private static View findByText(View view, String text) {
        // Depth-first: the view itself is checked first, then each child of a ViewGroup in order.
        // Returns the first TextView whose text matches exactly, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user leaves the app: its screen stops and Android no longer counts it in the foreground. */
    private void toBackground() {
        // The activity steps are recorded by the controller; the importance is what the system
        // reports to the app.
        main.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    private void toForeground() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The importance is set first, so the app counts as foreground when main resumes.
        main.restart().resume();
    }

    private static void setImportance(int importance) {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        process.importance = importance;
        // Replaces the shadow's process list with one entry for this pid that has the given
        // importance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** The browser-login notification (45), once posted; it is taken off the list. */
    private static Notification awaitNotification() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) SmartCredentialApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 45, reads it, then cancels it, so the next call waits for a new
        // post instead of returning this one.
        await(() -> shadowOf(notifications).getNotification(45) != null);
        Notification notification = shadowOf(notifications).getNotification(45);
        notifications.cancel(45);
        return notification;
    }

    private static SmartCredential current() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager().getCurrentSmartCredential();
    }

    /** Types the PIN into the app's prompt, then hands main the PIN check's answer. */
    private void enterPin(String pin) throws Exception {
        // Idling lets the PIN prompt fragment appear before it is looked up by its title tag.
        idle();
        InputDialogFragment prompt = (InputDialogFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag(main.get().getString(R.string.pin_prompt_title));
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        ((EditText) dialog.findViewById(1)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PIN check's answer reaches main as an AUTH_BROWSER_DATA_PIN intent.
        deliverToMain(IntentTypes.AUTH_BROWSER_DATA_PIN);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Hands main, the single-top screen, what the app sends it, up to an intent of the given kind.
     */
    private void deliverToMain(IntentTypes until) throws InterruptedException {
        Intent intent;
        do {
            // Each main intent is awaited and given to main as a new intent, including those of
            // other kinds, until one carries the wanted category.
            intent = ServerIdentities.awaitStarted(SmartCredentialAppMainActivity.class);
            main.newIntent(intent);
        } while (!intent.hasCategory(until.getCategory()));
    }

    /** AUTHORIZE BROWSER: 01 browser type, 02 public key. */
    private static byte[] authorizeBrowser(String type, String key) {
        // Two TLV fields, each length a single hex byte. "Chrome" gives 01 06 plus 6 bytes and
        // "KEY-1" gives 02 05 plus 5 bytes, 15 bytes in all.
        String data = "01" + String.format("%02X", type.length()) + toHex(type.getBytes())
                + "02" + String.format("%02X", key.length()) + toHex(key.getBytes());
        // Command header 80 AB 00 00, then the data length in bytes (half its hex length), 0F for
        // the example above, then the data.
        return hex("80AB0000" + String.format("%02X", data.length() / 2) + data);
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
