package com.solrator.identityGuard.mobilesc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.services.ScFirebaseMessagingService;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The identity server stand-in on loopback, trusted by this process, a push token for the app,
 * and identities activated at the server through the app's manager as the activation screen asks
 * for them.
 */
public class ServerIdentities implements AutoCloseable {

    public final IdentityServerStandIn server;
    private final SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, String> scids = new HashMap<>();

    public ServerIdentities() throws Exception {
        server = IdentityServerStandIn.start(0);
        server.trustInThisProcess();
        newPushToken("push-token-1");
    }

    /**
     * Firebase hands the app a push token, the device id the server knows the device by.
     */
    public static void newPushToken(String token) {
        Robolectric.buildService(ScFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token)).create().startCommand(0, 1);
    }

    /**
     * Activates a new identity of the server, the screen being told when it is done; its PIN.
     */
    public String activate(Activity screen, String name) throws Exception {
        Map<String, String> identity = server.addIdentity(name, null, false, false);
        scids.put(name, identity.get("scid"));
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        app.getSmartCredentialManager().activateSmartCredential(screen, server.url(), identity.get("regpwd"),
                identity.get("scid"), name, true, new Intent(screen, screen.getClass()));
        return app.getActivityManager().getIntentStringData(awaitStarted(screen.getClass()), IntentData.SMART_CREDENTIAL_PIN);
    }

    /**
     * The server's id of an identity activated here.
     */
    public String scid(String name) {
        return scids.get(name);
    }

    /**
     * Runs the main looper until the app starts the given screen; its intent.
     */
    public static Intent awaitStarted(Class<?> activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /**
     * Runs a card or server call off the main thread, as the app does, while the main looper runs.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        for (long end = System.currentTimeMillis() + 60000; !task.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
    }
}
