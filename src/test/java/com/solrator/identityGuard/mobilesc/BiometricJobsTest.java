/*
 * Drives the biometric paths end to end with Robolectric: activating "Work" from a link, the
 * prompt that offers fingerprint once the face licence is refused, challenges and updates that ask
 * for the fingerprint, the sensor lock-out and its thirty-second countdown, and a face capture
 * that returns nothing. Robolectric does not run the screens the app starts, so awaitStarted takes
 * each one from the started-activity queue and the test builds it or hands it to a screen already
 * open. Fields are filled in order: activate() sets scid and main, and
 * challengeAskingForFingerprint() sets challenge. Time moves only when the main looper is idled
 * for a given duration.
 */
package com.solrator.identityGuard.mobilesc;

import static com.solrator.identityGuard.mobilesc.ServerIdentities.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.facerecognition.FaceAuthenticationActivity;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobilesc.host.ShadowStartedServices;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.PreferencesManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.services.CountDownTimerService;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities.SecurityChallengeActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.zaldedor.sdk.ui.FPhiUserControlAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;

/**
 * Face and fingerprint in place of the PIN, run from the app against the identity server stand-in
 * (which refuses the face licence); Robolectric's fingerprint shadow is the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricJobsTest {

    /**
     * Holds the server the app talks to; closed after every test.
     */
    private ServerIdentities identities;
    private IdentityServerStandIn server;
    /**
     * Shadow of the system FingerprintManager; authenticationSucceeds() and authenticationFails()
     * answer the authentication the app has started.
     */
    private ShadowFingerprintManager sensor;
    /**
     * Null until activate() builds the main screen from the refresh callback.
     */
    private ActivityController<SmartCredentialAppMainActivity> main;
    private ActivityController<SecurityChallengeActivity> challenge;
    /**
     * The identity's id on the server, used for its links and for adding challenges to it.
     */
    private String scid;

    @Before
    public void start() throws Exception {
        identities = new ServerIdentities();
        server = identities.server;
        // A device with one enrolled finger, and no fingerprint key yet.
        sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Removes any key under the app's fingerprint key name, so enabling the fingerprint starts
        // without one.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(FingerprintUtil.DEFAULT_KEY_NAME);
    }

    @After
    public void stop() {
        identities.close();
    }

    @Test
    public void afterActivationFaceIsRefusedItsLicenceAndFingerprintIsOffered() throws Exception {
        Intent licence = activate();

        // The server refuses the face licence, so the poll answer carries FACE_LICENSED as false
        // and fingerprint is offered in its place.
        assertFalse(app().getActivityManager().getIntentBooleanData(licence, IntentData.FACE_LICENSED));
        deliver(main, licence);
        assertEquals(main.get().getString(R.string.main_enable_fingerprint, "Work"), latestDialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app().getSettingsManager().isFaceAuthEnabled(work()));
        assertTrue(app().getSettingsManager().isFingerPrintAuthEnabled(work()));
    }

    @Test
    public void fingerprintNotEnrolledAtActivationIsOfferedOnceAFingerIs() throws Exception {
        // No finger enrolled at activation, so the offer must be held back and not marked as
        // asked.
        sensor.setDefaultFingerprints(0);
        Intent licence = activate();
        // Keeps the intent that started the main screen, the one naming the identity and its PIN,
        // so it can be handed over again as if a new PIN had been set.
        Intent activated = main.get().getIntent();
        deliver(main, licence);
        // Not yet asked, which leaves the prompt free to appear later.
        assertFalse(app().getSmartCredentialManager().isBioMetricsEnablePromptAsked(work()));

        // A finger is enrolled; the next PIN set brings the main screen the same callback.
        sensor.setDefaultFingerprints(1);
        deliver(main, activated);
        // Handing over that intent makes the main screen poll the licence again; its answer now
        // brings the fingerprint offer.
        deliver(main, awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.POLL_ZALDEDOR_LICENSE));
        assertEquals(main.get().getString(R.string.main_enable_fingerprint, "Work"), latestDialogMessage());
    }

    @Test
    public void aRecognisedFingerprintFetchesTheChallengeWithTheStoredPin() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        sensor.authenticationSucceeds();
        // Two seconds lets the fingerprint screen finish before returnTo checks it.
        idle(Duration.ofSeconds(2));
        returnTo(challenge, verify);

        // After the PIN is sent, the challenge screen is started again with the challenge data,
        // which is delivered to the open screen.
        deliver(challenge, awaitStarted(SecurityChallengeActivity.class, IntentTypes.CHALLENGE_NOTIFICATION_DATA));
        assertEquals("Sign in to Payroll", ((TextView) challenge.get().findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void unrecognisedFingerprintsEndInTheLockOutAndThePinIsAsked() throws Exception {
        reachTheFingerprintLockOut();
        assertPinAsked(challenge);

        Intent lockOut;
        // Other services may have been started first; they are skipped until the countdown
        // service's intent appears.
        do {
            lockOut = shadowOf(app()).getNextStartedService();
        } while (!lockOut.getComponent().getClassName().equals(CountDownTimerService.class.getName()));
        assertEquals("Fingerprint", lockOut.getAction());
        // The service is created and sent its start command here so the countdown it runs can be
        // watched.
        Robolectric.buildService(CountDownTimerService.class, lockOut).create().startCommand(0, 1);
        idle();
        // Right after the start the status shows the full 30 seconds left.
        assertEquals(app().getString(R.string.fingerprint_locked_countdown, 30),
                PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
        idle(Duration.ofSeconds(30));
        // After the 30 seconds the status is cleared to an empty string.
        assertEquals("", PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
    }

    @Test
    public void thePinIsAskedWhenTheUserTurnsTheFingerprintDown() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        // The dialog's negative button turns the fingerprint down.
        click(DialogInterface.BUTTON_NEGATIVE);
        returnTo(challenge, verify);
        assertPinAsked(challenge);
    }

    @Test
    public void backFromTheFingerprintScreenDuringAnUpdateLeadsToThePin() throws Exception {
        enableFingerprint();
        // The renewal link opens the update screen; saving and confirming lead to the fingerprint
        // screen.
        ActivityController<IdentityRegisterActivity> screen = openLink("otaAutoCertRenewal");
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        click(DialogInterface.BUTTON_POSITIVE);
        ActivityController<FingerprintVerify> verify = fingerprintScreen();
        verify.get().onBackPressed();
        returnTo(screen, verify);
        assertPinAsked(screen);

        // Back before the fingerprint dialog's one-second delay: the screen ends without it.
        verify = Robolectric.buildActivity(FingerprintVerify.class, verify.getIntent()).setup();
        verify.get().onBackPressed();
        verify.pause().stop().destroy();
        idle(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(verify.get()).getResultCode());

        // Home within that second: the dialog comes once the screen is back.
        verify = Robolectric.buildActivity(FingerprintVerify.class, verify.getIntent()).setup();
        // Pausing, saving state and stopping stand for the user going home; the second passes
        // while the screen is stopped.
        verify.pause().saveInstanceState(new Bundle()).stop();
        idle(Duration.ofSeconds(1));
        verify.restart().start().resume();
        // Found by the tag "myFragment" under which the fingerprint dialog fragment is added.
        assertTrue(((DialogFragment) verify.get().getFragmentManager().findFragmentByTag("myFragment")).getDialog().isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFingerprintLockOutOutlastsTheRemovedTaskAndEndsAfterItsThirtySeconds() throws Exception {
        reachTheFingerprintLockOut();
        // The countdown service the app started, which the host runs as Android does.
        Field running = ShadowStartedServices.class.getDeclaredField("running");
        running.setAccessible(true);
        Service countDown = ((Map<ComponentName, Service>) running.get(null)).get(new ComponentName(app(), CountDownTimerService.class));
        idle(Duration.ofSeconds(10));
        String locked = PreferencesManager.getInstance(app()).getFingerprintStatusPreference();
        // Ten of the 30 seconds have passed, so 20 remain.
        assertEquals(app().getString(R.string.fingerprint_locked_countdown, 20), locked);

        // The user swipes the app away from the recent tasks mid lock-out.
        countDown.onTaskRemoved(new Intent(app(), SmartCredentialAppMainActivity.class));
        idle();
        // Removing the task leaves the countdown running and the status unchanged.
        assertEquals(locked, PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
        // The other 20 seconds end the lock-out: 10 + 20 = 30.
        idle(Duration.ofSeconds(20));
        assertEquals("", PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
    }

    @Test
    public void aFaceCaptureThatReturnsNothingEndsTheFaceCheckAsFailed() throws Exception {
        // Started as the challenge screen starts it for an identity with face turned on.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        SmartCredential work = app().getSmartCredentialManager().createSmartCredential("Work", null);
        Intent intent = app().getActivityManager().addIntentData(new Intent(app(), FaceAuthenticationActivity.class),
                IntentData.SMART_CREDENTIAL_ID, work.getSmartCredentialId());
        ActivityController<FaceAuthenticationActivity> face = Robolectric.buildActivity(FaceAuthenticationActivity.class, intent).setup();

        // The capture screen is matched by class alone (type null) and answers RESULT_CANCELED
        // with no data.
        shadowOf(face.get()).receiveResult(awaitStarted(FPhiUserControlAndroid.class, null), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(face.get().isFinishing());
        // 1 is the same result code the fingerprint screen gives when it ends without a
        // fingerprint.
        assertEquals(1, shadowOf(face.get()).getResultCode());

        // Back on the face screen fails the check too.
        face = Robolectric.buildActivity(FaceAuthenticationActivity.class, intent).setup();
        face.get().onBackPressed();
        assertTrue(face.get().isFinishing());
        assertEquals(1, shadowOf(face.get()).getResultCode());
    }

    @Test
    public void aStalePinSentForAFingerprintIsAskedForAgainAndTheUpdateKeepsItsServer() throws Exception {
        enableFingerprint();
        String providerUrl = work().getProviderUrl();
        // The card's PIN is changed outside the app, which still holds the old one for the fingerprint.
        SmartCredentialProvider card = new SmartCredentialProvider();
        card.loadSmartCredential(work(), app());
        // The PIN the app stored for the fingerprint, looked up by the card's serial number;
        // changePin runs on a worker through onWorker.
        String stored = app().getSettingsManager().getIdentityPinMapForFingerPrintAuth(work().getSerialNumber());
        onWorker(() -> {
            card.changePin(stored, "482910");
            return null;
        });

        ActivityController<IdentityRegisterActivity> screen = openLink("otaAutoCertRenewal");
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        click(DialogInterface.BUTTON_POSITIVE);
        ActivityController<FingerprintVerify> verify = fingerprintScreen();
        // The finger is recognised, so the app sends the stored PIN, which is now stale.
        sensor.authenticationSucceeds();
        idle(Duration.ofSeconds(2));
        returnTo(screen, verify);
        deliver(screen, awaitStarted(IdentityRegisterActivity.class, IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK));
        // The card rejects it; the message names the attempts left, read back from the identity.
        assertEquals(screen.get().getString(R.string.update_pin_invalid, work().getPinAttemptsRemaining(app())), latestDialogMessage());
        // Accepting the message brings up the PIN prompt, found under its title.
        click(DialogInterface.BUTTON_POSITIVE);

        InputDialogFragment prompt = (InputDialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(app().getString(R.string.pin_prompt_title));
        assertNotNull(prompt);
        ((EditText) prompt.getDialog().findViewById(1)).setText("482910");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        deliver(screen, awaitStarted(IdentityRegisterActivity.class, IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK));
        // The update then succeeds with the typed PIN and shows it.
        assertEquals(screen.get().getString(R.string.pin_info, screen.get().getString(R.string.updated), "482910"), latestDialogMessage());
        // The update keeps the identity on the same provider URL.
        assertEquals(providerUrl, work().getProviderUrl());
    }

    /**
     * A challenge asks for the fingerprint and the sensor locks out after five unrecognised
     * fingers, as Android's does; back on the challenge screen.
     */
    private void reachTheFingerprintLockOut() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        // Five unrecognised fingers in a row while the fingerprint screen listens.
        for (int attempt = 0; attempt < 5; attempt++) {
            sensor.authenticationFails();
        }
        // The lock-out error is handed by hand to the callback the shadow holds in its static
        // field, read by reflection.
        Field callback = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        callback.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) callback.get(null))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // Two seconds lets the fingerprint screen end before its result goes back to the challenge
        // screen.
        idle(Duration.ofSeconds(2));
        returnTo(challenge, verify);
    }

    /**
     * Activates "Work" from its link and confirms the PIN shown; the main screen, given the
     * activation's return, asks the identity server for the face licence. Its answer.
     */
    private Intent activate() throws Exception {
        // addIdentity returns the new identity's values; only its "scid" is kept.
        scid = server.addIdentity("Work", null, false, false).get("scid");
        ActivityController<IdentityRegisterActivity> screen = openLink("otaregister");
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        click(DialogInterface.BUTTON_POSITIVE);
        // The activation callback goes to the registration screen, whose two confirmation dialogs
        // are then accepted.
        screen.newIntent(awaitStarted(IdentityRegisterActivity.class, IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK));
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        // The one that names the identity and its PIN.
        Intent refresh;
        // More than one refresh callback can be started; only the one with extras names the
        // identity and its PIN.
        do {
            refresh = awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.REFRESH_IDENTITIES_CALLBACK);
        } while (refresh.getExtras() == null);
        main = Robolectric.buildActivity(SmartCredentialAppMainActivity.class, refresh).setup();
        // The main screen then asks for the face licence; the intent carrying the answer.
        return awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.POLL_ZALDEDOR_LICENSE);
    }

    /**
     * Fingerprint turned on at the prompt after activation; a challenge polled from the Security
     * Challenges tab then asks for it. The fingerprint screen, its dialog up.
     */
    private ActivityController<FingerprintVerify> challengeAskingForFingerprint() throws Exception {
        enableFingerprint();
        server.addChallenge(scid, "Sign in to Payroll", Map.of(), 600);
        // Tab 1 is the Security Challenges tab; its new-challenge menu item polls the server.
        main.get().getSupportActionBar().selectTab(main.get().getSupportActionBar().getTabAt(1));
        idle();
        shadowOf(main.get()).clickMenuItem(R.id.new_challenge_item);
        challenge = Robolectric.buildActivity(SecurityChallengeActivity.class,
                awaitStarted(SecurityChallengeActivity.class, IntentTypes.CHALLENGE_NOTIFICATION_DATA)).setup();
        idle();
        return fingerprintScreen();
    }

    private void enableFingerprint() throws Exception {
        Intent licence = activate();
        deliver(main, licence);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private ActivityController<IdentityRegisterActivity> openLink(String action) throws Exception {
        // The server builds the link; setClass sends the VIEW intent straight to the registration
        // screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.link(action, scid, null))).setClass(app(), IdentityRegisterActivity.class);
        ActivityController<IdentityRegisterActivity> screen = Robolectric.buildActivity(IdentityRegisterActivity.class, view).setup();
        idle();
        return screen;
    }

    /** The fingerprint screen the app asked for, its dialog up. */
    private static ActivityController<FingerprintVerify> fingerprintScreen() throws Exception {
        ActivityController<FingerprintVerify> verify = Robolectric.buildActivity(FingerprintVerify.class,
                awaitStarted(FingerprintVerify.class, null)).setup();
        // One second lets the screen's delay pass so its dialog is up.
        idle(Duration.ofSeconds(1));
        return verify;
    }

    /** The fingerprint screen's result for the screen that asked for it, which then resumes. */
    private static void returnTo(ActivityController<? extends Activity> screen, ActivityController<FingerprintVerify> verify) {
        assertTrue(verify.get().isFinishing());
        // Paused first, since Android delivers a result only to a screen that is not resumed.
        screen.pause();
        shadowOf(screen.get()).receiveResult(verify.getIntent(), shadowOf(verify.get()).getResultCode(),
                shadowOf(verify.get()).getResultIntent());
        screen.resume();
        idle();
    }

    /** A new intent for a screen in front, as Android hands it: paused, given the intent, resumed. */
    private static void deliver(ActivityController<?> screen, Intent intent) {
        screen.pause().newIntent(intent).resume();
        idle();
    }

    private static void assertPinAsked(ActivityController<? extends AppCompatActivity> screen) {
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag(app().getString(R.string.pin_prompt_title)));
    }

    /** Runs the main looper until the app starts the screen with an intent of that type; the intent. */
    private static Intent awaitStarted(Class<?> activity, IntentTypes type) throws InterruptedException {
        // Gives up after 60 seconds of wall time; started intents of another class or type are
        // taken off the queue and dropped.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started == null) {
                // Nothing started yet: a short sleep lets worker threads move on before the looper
                // is idled again.
                Thread.sleep(10);
            } else if (started.getComponent().getClassName().equals(activity.getName())
                    && (type == null || app().getActivityManager().isIntentType(started, type))) {
                return started;
            }
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        // The latest alert dialog is the one most recently shown, so calls must follow the dialog
        // they mean.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static SmartCredential work() {
        return app().getSmartCredentialManager().getSmartCredentialByName("Work");
    }

    private static SmartCredentialApp app() {
        return SmartCredentialApp.getInstance();
    }

    private static void idle() {
        // Runs what is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock on by the duration and runs what falls due, such as
        // delayed posts and countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
