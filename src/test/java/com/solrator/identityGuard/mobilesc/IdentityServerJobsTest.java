/*
 * Runs each identity server job through the screen or service Android would open and checks the
 * outcome both in the app and on the server. Before every test a fresh ServerIdentities supplies
 * the server, and after it the test closes it, so identities, challenges and answers never carry
 * over. Links go through openLink, which resolves them from the manifest. Results of server work
 * come back as new intents that `awaitStarted` waits for and `deliver` hands to the waiting
 * screen. Dialogs and prompts are driven with `clickOk` and `enterInPrompt`, and card checks go
 * through `onWorker`, so the main looper is idled between steps.
 */
package com.solrator.identityGuard.mobilesc;

import static com.solrator.identityGuard.mobilesc.ServerIdentities.awaitStarted;
import static com.solrator.identityGuard.mobilesc.ServerIdentities.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.services.ScFirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ChangePinActivity;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ResetPinActivity;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.SetPinActivity;
import com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities.SecurityChallengeActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityEditActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The identity server jobs, run from the app's entry points against the identity server stand-in
 * on loopback: links come as Android sends them, a VIEW intent resolved from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityServerJobsTest {

    /**
     * Built anew for every test and closed after it; it owns the server the tests talk to.
     */
    private ServerIdentities identities;
    /**
     * The same server the identities hold. Tests add identities and challenges to it and read back
     * what the app sent, such as answers and serial numbers.
     */
    private IdentityServerStandIn server;

    /**
     * A new server per test keeps one test's identities and recorded answers out of the next.
     */
    @Before
    public void startServer() throws Exception {
        identities = new ServerIdentities();
        server = identities.server;
    }

    /**
     * Closing after each test ends the server even when the test failed.
     */
    @After
    public void stopServer() {
        identities.close();
    }

    @Test
    public void activatesFromAnOtaregisterLinkAndShowsThePin() throws Exception {
        // With both flags false the identity activates plainly. Setting the third flag leads to
        // the expired-password error and the fourth to the Set PIN screen, as the tests below
        // show.
        Map<String, String> identity = server.addIdentity("Work", null, false, false);

        // A plain otaregister link carries no link password, hence the null.
        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaregister", identity.get("scid"), null));
        // Save, confirm, then the job's result intent is delivered back to this screen.
        save(screen);

        SmartCredential work = identity("Work");
        assertEquals(SmartCredentialActivationStatus.ACTIVATED, work.getActivationStatus(app()));
        // The card's serial number is what the server recorded for this scid, so the activation
        // went through this identity.
        assertEquals(work.getSerialNumber(), server.serial(identity.get("scid")));
        // The PIN shown is the one the server put on the card.
        String pin = shownPin(screen.get(), R.string.activated);
        // The card call runs off the main thread; true means the card accepts exactly the PIN the
        // dialog showed.
        assertTrue(onWorker(() -> provider(work).verifyPin(pin)));
    }

    @Test
    public void activationLeadsToSetPinWhenTheServerAsksForAPinChange() throws Exception {
        Map<String, String> identity = server.addIdentity("Work", null, false, true);

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaregister", identity.get("scid"), null));
        save(screen);

        // When a PIN change is asked for, the success message wraps the activated text in the
        // set-PIN notice instead of showing a PIN.
        assertEquals(screen.get().getString(R.string.ota_success_pin_set, screen.get().getString(R.string.activated)), latestDialogMessage());
        clickOk();
        // Tapping OK starts the Set PIN screen, and its intent names the identity just activated.
        Intent setPin = awaitStarted(SetPinActivity.class);
        assertEquals("Work", app().getActivityManager().getIntentStringData(setPin, IntentData.SMART_CREDENTIAL_NAME));
    }

    @Test
    public void anExpiredRegistrationPasswordIsReported() throws Exception {
        Map<String, String> identity = server.addIdentity("Work", null, true, false);

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaregister", identity.get("scid"), null));
        save(screen);

        // The error text is formatted with the activating description, so the check also pins down
        // which step failed.
        assertEquals(screen.get().getString(R.string.registration_password_expired_error,
                screen.get().getString(R.string.activating_activity_description)), latestDialogMessage());
        // A failed activation leaves the stored identity not activated.
        assertEquals(SmartCredentialActivationStatus.NOT_ACTIVATED, identity("Work").getActivationStatus(app()));
    }

    @Test
    public void aPasswordProtectedLinkOpensWithItsPasswordOnly() throws Exception {
        Map<String, String> identity = server.addIdentity("Work", null, false, false);

        // The secure variant is protected by a link password that the app asks for before anything
        // else.
        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otasecregister", identity.get("scid"), "Link-Pass-7"));
        // A wrong password gives the same invalid-link error as a broken link. After OK the prompt
        // appears again.
        enterInPrompt(screen.get(), R.string.secure_ota_password_prompt_title, "wrong password");
        assertEquals(screen.get().getString(R.string.secure_ota_invalid_link_error), latestDialogMessage());
        clickOk();
        enterInPrompt(screen.get(), R.string.secure_ota_password_prompt_title, "Link-Pass-7");
        // The prompt's one-minute time-out no longer leaves the screen (for the identities tab) once the password is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // `getNextStartedActivity` returns null when nothing was started during those 61 seconds.
        assertNull("the prompt's time-out left the screen", shadowOf(app()).getNextStartedActivity());
        save(screen);

        shownPin(screen.get(), R.string.activated);
        assertEquals(identity("Work").getSerialNumber(), server.serial(identity.get("scid")));
    }

    @Test
    public void aPasswordProtectedLinkWithoutUsableEncryptedDataIsReportedAsInvalid() throws Exception {
        // One identity and one secure link serve as the base for both broken variants.
        String link = server.link("otasecregister", server.addIdentity("Work", null, false, false).get("scid"), "Link-Pass-7");

        // Without its enc parameter, and with an enc that is not Base64.
        for (String broken : new String[]{link.replaceAll("&enc=[^&]*", ""), link.replaceAll("enc=[^&]*", "enc=A")}) {
            // Each broken link opens a fresh screen, so the first failure cannot affect the
            // second.
            ActivityController<IdentityRegisterActivity> screen = openLink(broken);
            // For example, "…&enc=XYZ&…" becomes either "…&…" without enc, or "…&enc=A&…". With
            // the right password neither can be decrypted.
            enterInPrompt(screen.get(), R.string.secure_ota_password_prompt_title, "Link-Pass-7");
            // Both cases end in the same error a wrong password gives.
            assertEquals(screen.get().getString(R.string.secure_ota_invalid_link_error), latestDialogMessage());
        }
    }

    @Test
    public void registersACardPersonalisedOverTheWireFromAnOtwregisterLink() throws Exception {
        String scid = server.addIdentity("Work", null, false, false).get("scid");
        // Created directly in the app, without a link, so the card is present but not yet
        // personalised.
        SmartCredential work = app().getSmartCredentialManager().createSmartCredential("Work", null);
        // The card is personalised over the wire, through its APDU channel as a card reader's
        // computer does; it is then activated but not registered with the server.
        SmartCredentialProvider card = provider(work);
        // The server writes the card through `card::sendAPDU` on a worker thread and returns the
        // PIN it set.
        String pin = onWorker(() -> server.personaliseOverTheWire(scid, work.getSerialNumber(), card::sendAPDU));

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otwregister", scid, null));
        // Saving is unrolled here because a PIN prompt comes between the confirmation and the
        // result, which `save` does not handle.
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        idle();
        clickOk();
        enterInPrompt(screen.get(), R.string.pin_prompt_title, pin);
        // The registration result arrives as a new intent for the same screen.
        deliver(screen, awaitStarted(IdentityRegisterActivity.class));
        idle();

        assertEquals(screen.get().getString(R.string.registration_complete_message), latestDialogMessage());
        // The identity is re-read by name so the check sees the registered state the job stored.
        assertTrue(identity("Work").isRegistered());
    }

    @Test
    public void updatesFromAnOtaupdateLink() throws Exception {
        // Activation through otaregister gives a card that an update link can then re-encode.
        Activated work = activate("Work");

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaupdate", work.scid, null));
        save(screen);

        // The card is encoded anew with the registration password, which sets a new PIN.
        String pin = shownPin(screen.get(), R.string.updated);
        assertTrue(onWorker(() -> provider(identity("Work")).verifyPin(pin)));
    }

    @Test
    public void updatesFromAPasswordProtectedOtasecupdateLinkWithItsPasswordOnly() throws Exception {
        // Same as the otaupdate case, but the link is protected by a password and the wrong one is
        // tried first.
        Activated work = activate("Work");

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otasecupdate", work.scid, "Link-Pass-7"));
        enterInPrompt(screen.get(), R.string.secure_ota_password_prompt_title, "wrong password");
        assertEquals(screen.get().getString(R.string.secure_ota_invalid_link_error), latestDialogMessage());
        clickOk();
        enterInPrompt(screen.get(), R.string.secure_ota_password_prompt_title, "Link-Pass-7");
        save(screen);

        // The PIN shown after the update replaces the one from activation.
        String pin = shownPin(screen.get(), R.string.updated);
        assertTrue(onWorker(() -> provider(identity("Work")).verifyPin(pin)));
    }

    @Test
    public void renewsTheCertificatesFromAnOtaAutoCertRenewalLink() throws Exception {
        Activated work = activate("Work");
        // The certificate before renewal, kept for comparison at the end.
        byte[] certificate = work.credential.getCertificate();

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaAutoCertRenewal", work.scid, null));
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        idle();
        clickOk();
        // Renewal asks for the PIN the card already has, the one shown at activation.
        enterInPrompt(screen.get(), R.string.pin_prompt_title, work.pin);
        deliver(screen, awaitStarted(IdentityRegisterActivity.class));
        idle();

        // Renewal keeps the PIN: the one shown equals the activation PIN.
        assertEquals(work.pin, shownPin(screen.get(), R.string.updated));
        // The stored certificate must differ from the one taken before the renewal.
        assertFalse(Arrays.equals(certificate, identity("Work").getCertificate()));
    }

    @Test
    public void pollsFetchesAndConfirmsAChallengeThatTheHistoryThenShows() throws Exception {
        Activated work = activate("Work");
        // The details map gives the challenge a field whose value, "120 EUR", must appear on the
        // challenge screen.
        String txnid = server.addChallenge(work.scid, "Sign in to Payroll", Map.of("Amount", "120 EUR"), 600);

        // Polling from the Challenges tab makes the app start the challenge screen for the pending
        // challenge.
        ActivityController<SmartCredentialAppMainActivity> main = pollFromTheChallengesTab();
        // The PIN fetches the challenge; the fetched details then fill the screen.
        ActivityController<SecurityChallengeActivity> challenge = fetchInScreen(awaitStarted(SecurityChallengeActivity.class), work.pin);
        // The whole view tree is searched, so the value may sit in any TextView.
        assertTrue(textShown(challenge.get().getWindow().getDecorView(), "120 EUR"));
        answerInScreen(challenge, R.id.confirm);

        // The server recorded the confirm answer under the challenge's txnid.
        assertEquals("CONFIRM", server.answer(txnid));
        // Returns false as soon as no progress dialog is showing.
        assertFalse("the wait spinner stays up", waitSpinnerStaysUp());
        // The main screen gets the result intent; only then does its history list show the
        // answered challenge's summary.
        deliver(main, awaitStarted(SmartCredentialAppMainActivity.class));
        idle();
        assertTrue(textShown(main.get().getWindow().getDecorView(), "Sign in to Payroll"));
    }

    @Test
    public void aChallengeAnsweredWithCancelIsRecordedAndShownInTheHistory() throws Exception {
        Activated work = activate("Work");
        // No details: the cancel path does not depend on them.
        String txnid = server.addChallenge(work.scid, "Sign in to Payroll", Map.of(), 600);

        ActivityController<SmartCredentialAppMainActivity> main = pollFromTheChallengesTab();
        answerInScreen(fetchInScreen(awaitStarted(SecurityChallengeActivity.class), work.pin), R.id.cancel);

        assertEquals("CANCEL", server.answer(txnid));
        deliver(main, awaitStarted(SmartCredentialAppMainActivity.class));
        idle();
        // The history entry shows the user-cancelled result text, not the summary checked in the
        // confirm test.
        assertTrue(textShown(main.get().getWindow().getDecorView(), main.get().getString(R.string.result_user_cancelled)));
    }

    @Test
    public void aChallengePinPromptLeftToCloseOrCancelledLeavesTheScreenReadyForTheNext() throws Exception {
        Activated work = activate("Work");
        server.addChallenge(work.scid, "Sign in to Payroll", Map.of(), 600);
        ActivityController<SmartCredentialAppMainActivity> main = pollFromTheChallengesTab();
        // The challenge screen is built but no PIN is entered, so its prompt stays open.
        ActivityController<SecurityChallengeActivity> challenge =
                Robolectric.buildActivity(SecurityChallengeActivity.class, awaitStarted(SecurityChallengeActivity.class)).setup();
        idle();
        // The user leaves the PIN prompt until it closes, then checks for the challenge again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Checking again sends the existing challenge screen a new intent instead of building a
        // new screen.
        shadowOf(main.get()).clickMenuItem(R.id.new_challenge_item);
        deliver(challenge, awaitStarted(SecurityChallengeActivity.class));
        // The prompt fragment is found by the tag equal to its title text, the same lookup
        // `enterInPrompt` uses.
        InputDialogFragment prompt = (InputDialogFragment) challenge.get().getSupportFragmentManager()
                .findFragmentByTag(app().getString(R.string.pin_prompt_title));
        // A second PIN prompt must appear after the first one closed on its own.
        assertNotNull("no PIN prompt", prompt);

        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling this prompt must also close the wait spinner that the new check opened.
        assertFalse("the wait spinner stays up", waitSpinnerStaysUp());
    }

    @Test
    public void aPushMessageLeadsToTheChallengeWhichIsAnsweredWithConcern() throws Exception {
        Activated work = activate("Work");
        String txnid = server.addChallenge(work.scid, "Sign in to Payroll", Map.of(), 600);

        // The push carries the card's serial number as instanceid, the challenge's txnid and a
        // hash algorithm, as a messaging event would.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("instanceid", work.credential.getSerialNumber()).putExtra("txnid", txnid).putExtra("hashalg", "SHA-256");
        // Create, then one start command with flags 0 and start id 2, so the service handles the
        // push as it would handle a real one.
        Robolectric.buildService(ScFirebaseMessagingService.class, push).create().startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The challenge's notification, beside the token service's foreground one, which opens nothing.
        Notification shown = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> n.contentIntent != null).findFirst().get();
        // The intent that tapping the notification would open.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        // Opening the main screen with that intent leads it to start the challenge screen awaited
        // next.
        Robolectric.buildActivity(SmartCredentialAppMainActivity.class, opened).setup();
        ActivityController<SecurityChallengeActivity> challenge = fetchInScreen(awaitStarted(SecurityChallengeActivity.class), work.pin);
        // The concern button gives a third answer besides confirm and cancel.
        answerInScreen(challenge, R.id.concern);

        assertEquals("CONCERN", server.answer(txnid));
    }

    @Test
    public void answersAnAnonymousChallengeFromAnAnonchallengeLink() throws Exception {
        Activated work = activate("Work");
        // The server returns the anonymous challenge's full link; its txnid is read from the query
        // so the answer can be looked up.
        String link = server.addAnonymousChallenge("Sign in to the portal");
        String txnid = Uri.parse(link).getQueryParameter("txnid");

        // The link resolves to the registration screen, as `openLink` asserts, which then starts
        // the challenge screen.
        openLink(link);
        ActivityController<SecurityChallengeActivity> challenge =
                Robolectric.buildActivity(SecurityChallengeActivity.class, awaitStarted(SecurityChallengeActivity.class)).setup();
        idle();
        // An anonymous challenge shows its summary in its own view, apart from the polled layout.
        assertEquals("Sign in to the portal", ((TextView) challenge.get().findViewById(R.id.anonymous_summary)).getText().toString());
        // Confirming asks for OK and then the PIN before the answer goes out.
        challenge.get().findViewById(R.id.anonymous_confirm_button).performClick();
        idle();
        clickOk();
        enterInPrompt(challenge.get(), R.string.pin_prompt_title, work.pin);
        // The answer's result intent comes back to the challenge screen; by then the server holds
        // the answer.
        deliver(challenge, awaitStarted(SecurityChallengeActivity.class));

        assertEquals("CONFIRM", server.answer(txnid));
    }

    @Test
    public void resetsABlockedPinByHandWithTheHelpdesksResponse() throws Exception {
        Activated work = activate("Work");
        // The reset flow needs a card whose PIN is blocked.
        blockPin(work);

        // The reset screen is opened from the identity editor's button.
        ActivityController<ResetPinActivity> reset = openPinScreen(work, R.id.identity_edit_reset_pin, ResetPinActivity.class);
        // Only after this delivery is the unblock code read from the screen.
        deliver(reset, awaitStarted(ResetPinActivity.class));
        String challenge = ((TextView) reset.get().findViewById(R.id.unblock_code)).getText().toString();
        ((EditText) reset.get().findViewById(R.id.unblock_response)).setText(server.unblockResponse(work.scid, challenge));
        // The new PIN goes through both PIN fields and is saved; the card's answer is then
        // delivered.
        saveNewPin(reset, "482910");

        // The success message names the identity.
        assertEquals(reset.get().getString(R.string.pin_reset_success, "Work"), latestDialogMessage());
        // The card now accepts the new PIN, which shows the block was lifted.
        assertTrue(onWorker(() -> provider(identity("Work")).verifyPin("482910")));
    }

    @Test
    public void resetsABlockedPinFromAnOtaresetpinLink() throws Exception {
        Activated work = activate("Work");
        blockPin(work);

        // The reset link is opened like any other; the registration screen then starts the reset
        // screen.
        openLink(server.link("otaresetpin", work.scid, null));
        ActivityController<ResetPinActivity> reset = Robolectric.buildActivity(ResetPinActivity.class, awaitStarted(ResetPinActivity.class)).setup();
        // Two intents reach the reset screen in turn before it takes a new PIN, and each is
        // awaited and delivered in order.
        deliver(reset, awaitStarted(ResetPinActivity.class));
        deliver(reset, awaitStarted(ResetPinActivity.class));
        saveNewPin(reset, "482910");

        assertEquals(reset.get().getString(R.string.pin_reset_success, "Work"), latestDialogMessage());
        assertTrue(onWorker(() -> provider(identity("Work")).verifyPin("482910")));
    }

    @Test
    public void changesThePin() throws Exception {
        Activated work = activate("Work");

        ActivityController<ChangePinActivity> change = openPinScreen(work, R.id.identity_edit_change_pin, ChangePinActivity.class);
        ((EditText) change.get().findViewById(R.id.old_pin)).setText(work.pin);
        // The new PIN fields take the 8 characters that the rules shown allow, no more.
        saveNewPin(change, "736152049");

        // Success is reported with the identity's name.
        assertEquals(change.get().getString(R.string.pin_change_success, "Work"), latestDialogMessage());
        // Nine digits were typed but only eight were kept: "736152049" becomes "73615204", and the
        // card takes that PIN.
        assertTrue(onWorker(() -> provider(identity("Work")).verifyPin("73615204")));
    }

    /** An identity activated from its otaregister link, with the PIN the app showed. */
    private static final class Activated {
        /**
         * The scid links the identity to the server, and the PIN is the one shown on activation.
         */
        String scid, pin;
        /**
         * The identity as stored right after activation, used for the card and the editor.
         */
        SmartCredential credential;
    }

    /**
     * Registers a new server identity under the name and activates it through its otaregister
     * link, recording scid, PIN and credential.
     */
    private Activated activate(String name) throws Exception {
        Activated activated = new Activated();
        activated.scid = server.addIdentity(name, null, false, false).get("scid");
        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaregister", activated.scid, null));
        save(screen);
        activated.pin = shownPin(screen.get(), R.string.activated);
        activated.credential = identity(name);
        // The activation screen is taken through pause, stop and destroy so it does not remain
        // open while the test moves on.
        screen.pause().stop().destroy();
        return activated;
    }

    /** Wrong PINs until the card blocks it. */
    private static void blockPin(Activated activated) throws Exception {
        // One provider for all attempts, loaded with the activated credential.
        SmartCredentialProvider provider = provider(activated.credential);
        // The card's remaining attempt count ends the loop; it stops only when that count reaches
        // zero.
        while (activated.credential.getPinAttemptsRemaining(app()) > 0) {
            try {
                // A failed attempt can come back as an ExecutionException from the worker. The
                // empty catch keeps the loop going.
                onWorker(() -> provider.verifyPin("000000"));
            } catch (ExecutionException expected) {
            }
        }
    }

    /** Opens a PIN screen from the identity editor. */
    private static <T extends Activity> ActivityController<T> openPinScreen(Activated activated, int button, Class<T> screen) throws Exception {
        // An editor intent that names the identity, as the app builds it for its own editor.
        Intent edit = app().getActivityManager().addIntentData(app().getActivityManager().buildIntent(IntentTypes.SMART_CREDENTIAL_DATA,
                IdentityEditActivity.class), IntentData.SMART_CREDENTIAL_NAME, activated.credential.getName());
        // Setting up the editor creates and resumes it, so its buttons are live.
        IdentityEditActivity editor = Robolectric.buildActivity(IdentityEditActivity.class, edit).setup().get();
        editor.findViewById(button).performClick();
        // The PIN screen is built from the intent the editor's button started, not from a
        // hand-made one.
        ActivityController<T> controller = Robolectric.buildActivity(screen, awaitStarted(screen)).setup();
        idle();
        return controller;
    }

    /** Types the new PIN and its confirmation into a PIN screen and saves; the screen gets the card's answer. */
    private static void saveNewPin(ActivityController<? extends Activity> screen, String pin) throws Exception {
        ((EditText) screen.get().findViewById(R.id.new_pin)).setText(pin);
        ((EditText) screen.get().findViewById(R.id.confirm_pin)).setText(pin);
        // Saving sends the PINs to the card; the card's answer then comes back as a new intent for
        // this screen.
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        // The screen's own class is awaited, since change and reset screens both receive their
        // result this way.
        deliver(screen, awaitStarted(screen.get().getClass()));
    }

    /** The main screen, its Security Challenges tab open and asked to check for challenges. */
    private static ActivityController<SmartCredentialAppMainActivity> pollFromTheChallengesTab() {
        // The main screen is set up fully before a tab is chosen.
        ActivityController<SmartCredentialAppMainActivity> main = Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup();
        idle();
        // Tab 1 is the Security Challenges tab.
        main.get().getSupportActionBar().selectTab(main.get().getSupportActionBar().getTabAt(1));
        idle();
        // The new-challenge menu item starts the poll; callers then await the challenge screen it
        // starts.
        shadowOf(main.get()).clickMenuItem(R.id.new_challenge_item);
        return main;
    }

    /** A polled challenge's screen: the PIN to fetch it, then the fetched challenge. */
    private static ActivityController<SecurityChallengeActivity> fetchInScreen(Intent polled, String pin) throws Exception {
        // Built from the polled intent; setting it up opens the PIN prompt.
        ActivityController<SecurityChallengeActivity> challenge = Robolectric.buildActivity(SecurityChallengeActivity.class, polled).setup();
        idle();
        // The PIN fetches the challenge; the fetched challenge arrives as a new intent for the
        // same screen.
        enterInPrompt(challenge.get(), R.string.pin_prompt_title, pin);
        deliver(challenge, awaitStarted(SecurityChallengeActivity.class));
        idle();
        return challenge;
    }

    /**
     * Taps an answer button and confirms with OK; the send's result is delivered back to the
     * screen.
     */
    private static void answerInScreen(ActivityController<SecurityChallengeActivity> challenge, int button) throws Exception {
        challenge.get().findViewById(button).performClick();
        idle();
        clickOk();
        deliver(challenge, awaitStarted(SecurityChallengeActivity.class));
        idle();
    }

    /** Whether a wait spinner is still up a few seconds on; its thread closes it once the answer is in. */
    private static boolean waitSpinnerStaysUp() throws InterruptedException {
        // Checks for up to 5 seconds, every 10 ms, idling the main looper each time.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            // Any progress dialog still showing keeps the wait going.
            if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())) {
                return false;
            }
        }
        // Still showing after 5 seconds.
        return true;
    }

    private static String shownPin(Activity screen, int action) {
        String message = latestDialogMessage();
        // Takes the six digits before the final period, so "… 123456." gives "123456". Without a
        // match the whole message comes back and the next check fails.
        String pin = message.replaceAll(".* (\\d{6})\\.$", "$1");
        // The whole message must match the PIN info text for this action and PIN, not just end in
        // digits.
        assertEquals(screen.getString(R.string.pin_info, screen.getString(action), pin), message);
        return pin;
    }

    /**
     * Depth-first search of the view tree for any TextView containing the text.
     */
    private static boolean textShown(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textShown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types into the screen's one-line prompt and taps OK. */
    private static void enterInPrompt(AppCompatActivity screen, int title, String text) {
        idle();
        // Prompts are fragments tagged with their title's text, so the title resource finds them.
        InputDialogFragment prompt = (InputDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(screen.getString(title));
        assertNotNull("no prompt " + screen.getString(title), prompt);
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        ((EditText) dialog.findViewById(1)).setText(text);
        // OK submits the text typed into the prompt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickOk() {
        // Taps the positive button of the most recent alert dialog, whichever screen showed it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SmartCredentialApp app() {
        return SmartCredentialApp.getInstance();
    }

    /**
     * Looked up anew on each call, so it reflects what the app has stored by then.
     */
    private static SmartCredential identity(String name) {
        return app().getSmartCredentialManager().getSmartCredentialByName(name);
    }

    private static SmartCredentialProvider provider(SmartCredential smartCredential) {
        // A new provider for each call, loaded with the given identity.
        SmartCredentialProvider provider = new SmartCredentialProvider();
        provider.loadSmartCredential(smartCredential, SmartCredentialApp.getInstance());
        return provider;
    }

    /** Opens the link as Android does: the activity the manifest names for a VIEW of its URI. */
    private static ActivityController<IdentityRegisterActivity> openLink(String link) {
        // A VIEW of the URI in the BROWSABLE category, as a browser sends it for a tapped link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolved through the package manager, so the manifest's intent filters decide which
        // activity handles the link.
        ResolveInfo target = SmartCredentialApp.getInstance().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity for " + link, target);
        // Every link in these tests must land on the registration screen.
        assertEquals(IdentityRegisterActivity.class.getName(), target.activityInfo.name);
        // The resolved component is made explicit before the activity is built with the intent.
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        // Setting up runs create, start and resume, so the screen reads the link before the first
        // idle.
        ActivityController<IdentityRegisterActivity> controller = Robolectric.buildActivity(IdentityRegisterActivity.class, view).setup();
        idle();
        return controller;
    }

    /** Taps Save, confirms, and hands the screen the server job's result when it comes. */
    private static void save(ActivityController<? extends Activity> screen) throws Exception {
        // The save menu item, followed by the OK on its confirmation.
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        idle();
        clickOk();
        // The job's result is awaited as a new intent for this screen's own class.
        deliver(screen, awaitStarted(screen.get().getClass()));
        idle();
    }

    /** A new intent for a started screen, as Android delivers it: paused, the intent, resumed. */
    private static void deliver(ActivityController<?> screen, Intent intent) {
        // Pause first, then the new intent, then resume, the order Android uses to give a running
        // activity a new intent.
        screen.pause();
        screen.newIntent(intent);
        screen.resume();
        idle();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A message is read only from a dialog that is still showing.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void idle() {
        // Runs what is queued on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
