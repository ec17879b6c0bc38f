/*
 * Runs a 30-second biometric lockout as a foreground service. Each start reads a smart credential
 * id and an action, "Face" or "Fingerprint", from the intent, then replaces any running
 * CountDownTimer with one that writes the remaining seconds every second to the smart credential
 * manager and to a status string in default shared preferences. When the countdown ends, or the
 * service is destroyed mid-run, onFinish restores the maximum attempt count, clears the timeout
 * and status, and clears the app-killed markers. The countDownTimer field is non-null only while a
 * lockout runs, and onTaskRemoved and onDestroy branch on that.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.util.AppConstants;

import java.util.Calendar;

import org.tinylog.Logger;

public class CountDownTimerService extends Service {

    private SmartCredential smartCredential;
    /**
     * Id of the foreground placeholder notification; onTaskRemoved cancels it when no lockout is
     * running.
     */
    private final int NOTIFY_ID = 105;
    CountDownTimer countDownTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        String CHANNEL_ONE_ID = "CountDownTimerService_service";
        String CHANNEL_ONE_NAME = "CountDownTimerService";
        NotificationChannel notificationChannel;
        // IMPORTANCE_NONE keeps the required foreground notification silent.
        notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);

        // Promotes the service to the foreground once, at creation; later starts reuse the same
        // running service.
        startForeground(NOTIFY_ID, builder.build());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info("Countdown Timer Service started");
        String smartCredId = getActivityManager().getIntentStringData(intent, IntentData.SMART_CREDENTIAL_ID);
        // A missing or empty id leaves smartCredential null, and that null is what the timeout and
        // attempt setters then receive.
        if (smartCredId != null && !smartCredId.isEmpty()) {
            smartCredential = getSmartCredentialManager().getSmartCredentialByID(smartCredId);
        } else {
            smartCredential = null;
        }
        // Records when this countdown began, in epoch milliseconds.
        getSmartCredentialManager().setCaptureTimeWhenCountDownStarted(Calendar.getInstance().getTimeInMillis());
        // 30 second lockout, ticking every second
        if (countDownTimer != null) {
            // Cancelling first makes a second start restart the full 30 seconds instead of leaving
            // two timers writing the same keys.
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30000L, 1000L) {
            // One editor is made per timer and reused for every tick and the finish, each write
            // ending in apply.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

            @Override
            public void onTick(long millisUntilFinished) {
                // The action picks the biometric; any other action writes nothing, so apply
                // commits an empty edit.
                if (intent.getAction().equals("Face")) {
                    getSmartCredentialManager().setWhenAppKillIsLockTimeRemaining(true);
                    getSmartCredentialManager().setAuthenticatorTypeWhenAppKilled("Face");
                    // Stored as whole seconds by integer division: 12,400 ms left stores 12, and
                    // the first tick, near 30,000 ms, stores 30.
                    getSmartCredentialManager().setFaceLockTimeout(millisUntilFinished / 1000, smartCredential);
                    prefs.putString("pref_key_face_status", getString(R.string.face_locked_countdown, (millisUntilFinished / 1000)));
                } else if (intent.getAction().equals("Fingerprint")) {
                    getSmartCredentialManager().setAuthenticatorTypeWhenAppKilled("Fingerprint");
                    getSmartCredentialManager().setWhenAppKillIsLockTimeRemaining(true);
                    getSmartCredentialManager().setFingerPrintTimeout(millisUntilFinished / 1000, smartCredential);
                    prefs.putString("pref_key_fingerprint_status", getString(R.string.fingerprint_locked_countdown, (millisUntilFinished / 1000)));
                }
                prefs.apply();

            }

            @Override
            public void onFinish() {
                Logger.info("Countdown Timer Service finished..");
                if (intent.getAction().equals("Face")) {
                    // Ending the lockout restores the full attempt count and a zero timeout for
                    // the credential resolved at start.
                    getSmartCredentialManager().setFaceAttemptsRemaining(AppConstants.MAX_FACE_ATTEMPTS, smartCredential);
                    getSmartCredentialManager().setFaceLockTimeout(0L, smartCredential);
                    prefs.putString("pref_key_face_status", "");
                    getSmartCredentialManager().setAuthenticatorTypeWhenAppKilled("");
                    getSmartCredentialManager().setWhenAppKillIsLockTimeRemaining(false);
                } else if (intent.getAction().equals("Fingerprint")) {
                    getSmartCredentialManager().setFingerPrintAttemptsRemaining(AppConstants.MAX_FINGERPRINT_ATTEMPTS, smartCredential);
                    getSmartCredentialManager().setFingerPrintTimeout(0L, smartCredential);
                    prefs.putString("pref_key_fingerprint_status", "");
                    getSmartCredentialManager().setAuthenticatorTypeWhenAppKilled("");
                    getSmartCredentialManager().setWhenAppKillIsLockTimeRemaining(false);
                }
                prefs.apply();
                // Clearing the field tells onTaskRemoved and onDestroy that no lockout is running
                // any more.
                countDownTimer = null;
            }
        };
        countDownTimer.start();

        // START_NOT_STICKY: if the system kills the process, the service is not recreated, so the
        // countdown is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.error("onTaskRemoved:CountDown timer service forced to stop");
        if (countDownTimer != null) {
            // A running lockout is left to run out: this foreground service keeps the process,
            // and onFinish lifts the lockout after the full 30 seconds.
            super.onTaskRemoved(rootIntent);
            return;
        }
        // With no lockout running, the placeholder notification is removed and the service stops
        // itself.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy: CountDown timer service destroy");
        super.onDestroy();
        try {
            if (countDownTimer != null) {
                // Stops the countdown and applies the end-of-lockout reset at once; exceptions are
                // only logged, so teardown continues.
                countDownTimer.cancel();
                countDownTimer.onFinish();
            }
        } catch (Exception e) {
            Logger.error("Countdown service killed", e);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that cannot be bound.
        return null;
    }

    protected SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    protected ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    protected SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }
}
