package com.solrator.identityGuard.mobilesc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintUtil;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.PreferencesManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.services.CountDownTimerService;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn;
import com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities.SecurityChallengeActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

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

    private ServerIdentities identities;
    private IdentityServerStandIn server;
    private ShadowFingerprintManager sensor;
    private ActivityController<SmartCredentialAppMainActivity> main;
    private ActivityController<SecurityChallengeActivity> challenge;
    private String scid;

    @Before
    public void start() throws Exception {
        identities = new ServerIdentities();
        server = identities.server;
        // A device with one enrolled finger, and no fingerprint key yet.
        sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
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

        assertFalse(app().getActivityManager().getIntentBooleanData(licence, IntentData.FACE_LICENSED));
        deliver(main, licence);
        assertEquals(main.get().getString(R.string.main_enable_fingerprint, "Work"), latestDialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app().getSettingsManager().isFaceAuthEnabled(work()));
        assertTrue(app().getSettingsManager().isFingerPrintAuthEnabled(work()));
    }

    @Test
    public void fingerprintNotEnrolledAtActivationIsOfferedOnceAFingerIs() throws Exception {
        sensor.setDefaultFingerprints(0);
        Intent licence = activate();
        Intent activated = main.get().getIntent();
        deliver(main, licence);
        assertFalse(app().getSmartCredentialManager().isBioMetricsEnablePromptAsked(work()));

        // A finger is enrolled; the next PIN set brings the main screen the same callback.
        sensor.setDefaultFingerprints(1);
        deliver(main, activated);
        deliver(main, awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.POLL_ZALDEDOR_LICENSE));
        assertEquals(main.get().getString(R.string.main_enable_fingerprint, "Work"), latestDialogMessage());
    }

    @Test
    public void aRecognisedFingerprintFetchesTheChallengeWithTheStoredPin() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        sensor.authenticationSucceeds();
        idle(Duration.ofSeconds(2));
        returnTo(challenge, verify);

        deliver(challenge, awaitStarted(SecurityChallengeActivity.class, IntentTypes.CHALLENGE_NOTIFICATION_DATA));
        assertEquals("Sign in to Payroll", ((TextView) challenge.get().findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void unrecognisedFingerprintsEndInTheLockOutAndThePinIsAsked() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        // The sensor locks out after five unrecognised fingers, as Android's does.
        for (int attempt = 0; attempt < 5; attempt++) {
            sensor.authenticationFails();
        }
        Field callback = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        callback.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) callback.get(null))
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        idle(Duration.ofSeconds(2));
        returnTo(challenge, verify);
        assertPinAsked(challenge);

        Intent lockOut;
        do {
            lockOut = shadowOf(app()).getNextStartedService();
        } while (!lockOut.getComponent().getClassName().equals(CountDownTimerService.class.getName()));
        assertEquals("Fingerprint", lockOut.getAction());
        Robolectric.buildService(CountDownTimerService.class, lockOut).create().startCommand(0, 1);
        idle();
        assertEquals(app().getString(R.string.fingerprint_locked_countdown, 30),
                PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
        idle(Duration.ofSeconds(30));
        assertEquals("", PreferencesManager.getInstance(app()).getFingerprintStatusPreference());
    }

    @Test
    public void thePinIsAskedWhenTheUserTurnsTheFingerprintDown() throws Exception {
        ActivityController<FingerprintVerify> verify = challengeAskingForFingerprint();
        click(DialogInterface.BUTTON_NEGATIVE);
        returnTo(challenge, verify);
        assertPinAsked(challenge);
    }

    @Test
    public void backFromTheFingerprintScreenDuringAnUpdateLeadsToThePin() throws Exception {
        enableFingerprint();
        ActivityController<IdentityRegisterActivity> screen = openLink("otaAutoCertRenewal");
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        click(DialogInterface.BUTTON_POSITIVE);
        ActivityController<FingerprintVerify> verify = fingerprintScreen();
        verify.get().onBackPressed();
        returnTo(screen, verify);
        assertPinAsked(screen);
    }

    /**
     * Activates "Work" from its link and confirms the PIN shown; the main screen, given the
     * activation's return, asks the identity server for the face licence. Its answer.
     */
    private Intent activate() throws Exception {
        scid = server.addIdentity("Work", null, false, false).get("scid");
        ActivityController<IdentityRegisterActivity> screen = openLink("otaregister");
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        click(DialogInterface.BUTTON_POSITIVE);
        screen.newIntent(awaitStarted(IdentityRegisterActivity.class, IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK));
        idle();
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        // The one that names the identity and its PIN.
        Intent refresh;
        do {
            refresh = awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.REFRESH_IDENTITIES_CALLBACK);
        } while (refresh.getExtras() == null);
        main = Robolectric.buildActivity(SmartCredentialAppMainActivity.class, refresh).setup();
        return awaitStarted(SmartCredentialAppMainActivity.class, IntentTypes.POLL_ZALDEDOR_LICENSE);
    }

    /**
     * Fingerprint turned on at the prompt after activation; a challenge polled from the Security
     * Challenges tab then asks for it. The fingerprint screen, its dialog up.
     */
    private ActivityController<FingerprintVerify> challengeAskingForFingerprint() throws Exception {
        enableFingerprint();
        server.addChallenge(scid, "Sign in to Payroll", Map.of(), 600);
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
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.link(action, scid, null))).setClass(app(), IdentityRegisterActivity.class);
        ActivityController<IdentityRegisterActivity> screen = Robolectric.buildActivity(IdentityRegisterActivity.class, view).setup();
        idle();
        return screen;
    }

    /** The fingerprint screen the app asked for, its dialog up. */
    private static ActivityController<FingerprintVerify> fingerprintScreen() throws Exception {
        ActivityController<FingerprintVerify> verify = Robolectric.buildActivity(FingerprintVerify.class,
                awaitStarted(FingerprintVerify.class, null)).setup();
        idle(Duration.ofSeconds(1));
        return verify;
    }

    /** The fingerprint screen's result for the screen that asked for it, which then resumes. */
    private static void returnTo(ActivityController<? extends Activity> screen, ActivityController<FingerprintVerify> verify) {
        assertTrue(verify.get().isFinishing());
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
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started == null) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
