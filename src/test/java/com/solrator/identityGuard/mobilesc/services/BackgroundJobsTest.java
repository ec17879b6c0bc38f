/*
 * Checks two app paths that run away from the screens. The push-token test activates an identity
 * named "Work" through ServerIdentities, which the try-with-resources block closes. It then
 * announces a new token, pumps the main looper until the identity's device id changes, and proves
 * the server accepts the new token by polling a queued challenge. The crash test installs a
 * recording default handler before a simulated process start and app creation, lets a worker
 * thread die, and checks that the exception reached the recording handler and that the
 * cache-directory log holds it. The earlier default handler is restored afterwards.
 */
package com.solrator.identityGuard.mobilesc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.ServerIdentities;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.host.AndroidHostPlugin;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Work the app does away from its screens: a new push token handed to the identity server, and a
 * crash logged before Android's own handler ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Test
    public void aNewPushTokenIsRegisteredForTheIdentitiesThatHadTheOldOne() throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        try (ServerIdentities identities = new ServerIdentities()) {
            identities.activate(Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup().get(), "Work");
            SmartCredential work = app.getSmartCredentialManager().getSmartCredentialByName("Work");
            // After activation the identity holds the first token as its device id.
            assertEquals("push-token-1", work.getDeviceId());

            ServerIdentities.newPushToken("push-token-2");
            // Idles the main looper every 10 milliseconds, for at most 60 seconds of wall time,
            // until the device id changes; on timeout the assertion below fails with the old
            // value.
            for (long end = System.currentTimeMillis() + 60000; !"push-token-2".equals(work.getDeviceId())
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("push-token-2", work.getDeviceId());
            // The server knows the device by its new token: a poll made with it finds the challenge.
            identities.server.addChallenge(identities.scid("Work"), "Sign in", Collections.emptyMap(), 300);
            // A non-null result shows the server matched the poll to this identity's current
            // token.
            assertNotNull(SmartCredentialProvider.pollForChallenges(work));
        }
    }

    @Test
    public void aCrashIsLoggedAndHandedToAndroid() throws Exception {
        // Saved so that the finally block can restore it whatever happens in the test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // Android's handler, which ends the process, is in place when the process starts.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            // The recording handler is installed before the process start and onCreate, so the app
            // finds it already in place and chains to it.
            AndroidHostPlugin.newProcess();
            SmartCredentialApp.getInstance().onCreate();

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("card gone");
            });
            worker.start();
            // The uncaught exception is handled on the worker before it terminates, so after join
            // the handlers have run.
            worker.join();

            // The exception object reached the handler that was in place before the app started.
            assertEquals("card gone", handedOn.get(0).getMessage());
            // Read from the first log file under logs in the cache directory, as UTF-8 text.
            String log = new String(Files.readAllBytes(new File(SmartCredentialApp.getInstance().getCacheDir(),
                    "logs/EntrustSC_log.0.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("An unexpected error occurred.") && log.contains("java.lang.IllegalStateException: card gone"));
        } finally {
            // Restores the JVM-wide default handler so that later tests do not inherit the
            // recording one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
