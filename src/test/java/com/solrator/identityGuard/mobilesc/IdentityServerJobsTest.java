package com.solrator.identityGuard.mobilesc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.services.ScFirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The identity server jobs, run from the app's entry points against the identity server stand-in
 * on loopback: links come as Android sends them, a VIEW intent resolved from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityServerJobsTest {

    private IdentityServerStandIn server;
    private SSLSocketFactory platformFactory;

    @Before
    public void startServer() throws Exception {
        server = IdentityServerStandIn.start(0);
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        server.trustInThisProcess();
        // Firebase hands the app its push token, the device id the server knows the device by.
        Robolectric.buildService(ScFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "push-token-1"))
                .create().startCommand(0, 1);
    }

    @After
    public void stopServer() {
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
    }

    @Test
    public void activatesFromAnOtaregisterLinkAndShowsThePin() throws Exception {
        Map<String, String> identity = server.addIdentity("Work", null, false, false);

        ActivityController<IdentityRegisterActivity> screen = openLink(server.link("otaregister", identity.get("scid"), null));
        save(screen);

        String message = latestDialogMessage();
        SmartCredential work = SmartCredentialApp.getInstance().getSmartCredentialManager().getSmartCredentialByName("Work");
        assertEquals(SmartCredentialActivationStatus.ACTIVATED, work.getActivationStatus(SmartCredentialApp.getInstance()));
        assertEquals(work.getSerialNumber(), server.serial(identity.get("scid")));
        // The PIN shown is the one the server put on the card.
        String pin = message.replaceAll(".* (\\d{6})\\.$", "$1");
        assertEquals(screen.get().getString(R.string.pin_info, screen.get().getString(R.string.activated), pin), message);
        assertTrue(onWorker(() -> provider(work).verifyPin(pin)));
    }

    private static SmartCredentialProvider provider(SmartCredential smartCredential) {
        SmartCredentialProvider provider = new SmartCredentialProvider();
        provider.loadSmartCredential(smartCredential, SmartCredentialApp.getInstance());
        return provider;
    }

    /** Runs a card or server call off the main thread, as the app does, while the main looper runs. */
    private static <T> T onWorker(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        for (long end = System.currentTimeMillis() + 60000; !task.isDone() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Opens the link as Android does: the activity the manifest names for a VIEW of its URI. */
    private ActivityController<IdentityRegisterActivity> openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = SmartCredentialApp.getInstance().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity for " + link, target);
        assertEquals(IdentityRegisterActivity.class.getName(), target.activityInfo.name);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ActivityController<IdentityRegisterActivity> controller = Robolectric.buildActivity(IdentityRegisterActivity.class, view).setup();
        idle();
        return controller;
    }

    /** Taps Save, confirms, and hands the screen the server job's result when it comes. */
    private void save(ActivityController<? extends Activity> screen) throws Exception {
        shadowOf(screen.get()).clickMenuItem(R.id.save_item);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.newIntent(awaitStarted(screen.get().getClass()));
        idle();
    }

    /** Runs the main looper until the app starts the given screen; its intent. */
    private Intent awaitStarted(Class<?> activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            idle();
            Intent started = shadowOf(SmartCredentialApp.getInstance()).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(activity.getName())) {
                return started;
            }
            if (started == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
