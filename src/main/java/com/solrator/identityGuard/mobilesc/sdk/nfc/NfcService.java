/*
 * Runs as a foreground service that answers card-emulation APDUs with the stored smart credential
 * on one worker thread. receiveApdu puts each APDU and its responder into the one-slot apduRecord
 * and wakes the worker. It is called from HostApduServiceImpl, or from onStartCommand for the APDU
 * that started the service. processApdu takes the record, passes the APDU to the credential's
 * transceiveToolkit and sends the result through that responder. The worker starts on the first
 * accepted APDU and sets the SDK connection type to NFC while it loops. Bound clients configure
 * the service and add listeners through IBinderNfc.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialNotificationManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public class NfcService extends Service {
    /**
     * Notification ID shared by startForeground in onCreate and cancel in onDestroy.
     */
    final private int NOTIFY_ID = 102;

    /**
     * Intent extra that carries the first APDU to a service that was not yet running.
     */
    static final String EXTRA_APDU = "apdu";

    /**
     * Set in onCreate and cleared in onDestroy; HostApduServiceImpl reads it to choose between the
     * start-intent path and calling receiveApdu.
     */
    static volatile NfcService instance;
    private static String TAG = NfcService.class.getSimpleName();

    /**
     * Monitor the worker waits on in processApdu and receiveApdu notifies after filling the slot.
     */
    final private Object lock = new Object();

    /**
     * Loaded lazily by getSmartCredential or set through the binder, and stays null until a
     * credential is found.
     */
    private SmartCredential smartCredential;

    private volatile IBinder binder = new IBinderNfc();
    private volatile Thread processingThread = null;
    /**
     * Copy-on-write, so the worker thread can iterate in notifyListeners while a bound client adds
     * or removes listeners.
     */
    private List<NfcServiceListener> listenerList = new CopyOnWriteArrayList<>();
    /**
     * While false, notifyListeners only logs debug statuses, such as the hex of received and sent
     * APDUs.
     */
    private Boolean debugNotification = false;

    //currently the apdu record is null if it has not been used
    private volatile ApduRecord apduRecord = null;

    public static NfcService getInstance() {
        return instance;
    }

    /**
     * Returns the cached credential, loading it by its saved auto-connect name on first use. If no
     * name is saved or the store has no credential with that name, it returns null, and the next
     * call tries again.
     */
    final SmartCredential getSmartCredential() {
        if (smartCredential == null) {
            loadAutoConnectSmartCredential();
        }
        return smartCredential;
    }

    /**
     * The name is the one that setSmartCredential persists, so a credential chosen once is found
     * again after the service restarts.
     */
    private void loadAutoConnectSmartCredential() {
        String name = NfcServicePreferences.getAutoConnectSmartCredentialName(this);
        if (name != null) {
            ThreadLogger.logInfoArgs(TAG, "Auto loading Smart Credential: {}", name);
            smartCredential = SmartCredentialStore.getInstance(this).getSmartCredentialWithName(name);
            if (smartCredential != null) {
                ThreadLogger.logDebugArgs(TAG, "Loaded SC: {}", smartCredential.getName());
            }
        }
    }

    /**
     * Starts a new worker only when none exists or the previous one has ended, for example after
     * processApdu returned because no credential loaded.
     */
    private void startApduProcessor() {
        ThreadLogger.logDebug(TAG, "init apdu processor called");

        if (processingThread == null || !processingThread.isAlive()) {
            // Drops any record left over from the ended worker; receiveApdu stores its new record
            // only after this call returns, so the new APDU is not wiped.
            apduRecord = null;
            processingThread = new Thread(new ApduWorker(this));
            processingThread.start();
        }
    }

    /**
     * Body of the worker thread. The credential and its JavaScriptCredential are fetched once at
     * the start, so a credential set later through setSmartCredential takes effect only in the
     * next worker.
     */
    final void processApdu() {
        ThreadLogger.logDebug(TAG, "processApdu called");

        SmartCredential smartcredential = getSmartCredential();
        // Without a credential the thread ends here; the next receiveApdu finds it no longer alive
        // and starts a new worker, which retries the load.
        if (smartcredential == null) {
            notifyListeners(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL, "");
            return;
        }

        String connectionType = "NFC";
        // Stays NFC while the loop runs, and is set back to BLUETOOTH when the loop ends or the
        // service is destroyed.
        SmartCredentialSDK.setConnectionType(connectionType);

        JavaScriptCredential currentJSCred =
                smartcredential.getJavaScriptSmartCredential(getApplicationContext());

        ThreadLogger.logInfo(TAG, "Set connection type");

        while (true) {
            byte[] response;

            if (apduRecord != null) {
                //store the record contents in local variables as the record may be replaced
                byte[] apdu = apduRecord.apdu;
                HostApduService responder = apduRecord.responder;

                //clear the record so the next incoming apdu can be stored
                apduRecord = null;

                notifyListeners(NfcStatus.DEBUG_APDU_RECEIVED, SCUtils.asHex(apdu));
                response = currentJSCred.transceiveToolkit(apdu);
                // Answers through the service instance that delivered this particular APDU.
                responder.sendResponseApdu(response);
                notifyListeners(NfcStatus.DEBUG_APDU_SENT, SCUtils.asHex(response));
            } else {
                //wait for input; checked under the lock so a notify from receiveApdu is not missed
                try {
                    synchronized (lock) {
                        if (apduRecord == null) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException ex) {
                    // The interrupt from onDestroy ends the loop here. An interrupt that lands
                    // during a transceive leaves the thread's interrupt flag set, so the next wait
                    // throws at once.
                    break;
                }
            }
        }

        ThreadLogger.logInfo(TAG, "APDU worker thread shutting down");
        apduRecord = null;
        SmartCredentialSDK.setConnectionType("BLUETOOTH");
    }

    /**
     * A null credential is ignored with a warning and the previous one is kept; otherwise its name
     * is saved as the auto-connect name that loadAutoConnectSmartCredential reads.
     */
    void setSmartCredential(SmartCredential smartCredential) {
        if (smartCredential == null) {
            ThreadLogger.logWarn(TAG, "setCurrentSmartCredential: null");
        } else {
            ThreadLogger.logInfoArgs(TAG, "setCurrentSmartCredential: {}", smartCredential.getName());
            this.smartCredential = smartCredential;
            NfcServicePreferences.setAutoConnectSmartCredentialName(getApplicationContext(), smartCredential.getName());
        }
    }

    void removeListener(NfcServiceListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Runs on the worker thread, so listeners get their updates on that thread. Debug statuses
     * reach listeners only after setDebugNotification(true); every other status goes to each
     * registered listener in list order.
     */
    void notifyListeners(NfcStatus status, String data) {
        if (status.isDebugStatus() && !debugNotification) {
            ThreadLogger.logDebugArgs(TAG, "Not notifying listener of debug status: {} data: {}", status.name(), data);
            return;
        }

        if (listenerList == null || listenerList.isEmpty()) {
            ThreadLogger.logInfoArgs(TAG, "Event occurred with no listeners: {} data: {}", status.name(), data);
        } else {
            for (NfcServiceListener listener : listenerList) {
                ThreadLogger.logInfoArgs(TAG, "Notifying listener status: {} data: {}", status.name(), data);
                listener.receiveUpdate(status, data);
            }
        }
    }

    void setDebugNotification(boolean debugNotification) {
        this.debugNotification = debugNotification;
    }

    /**
     * Runs on the caller's thread for each APDU. It drops null input, and it drops APDUs that
     * arrive while the service is disabled in preferences. It then makes sure a worker is alive
     * and fills the single slot; an APDU stored before the worker has taken the previous one
     * replaces it.
     */
    void receiveApdu(byte[] bytes, HostApduServiceImpl hostApduService) {
        ThreadLogger.logDebug(TAG, "setIncommingApdu called");

        if (hostApduService == null || bytes == null) {
            ThreadLogger.logWarn(TAG, "Either the responder or APDU are null; dropping the request");
            return;
        }

        boolean serviceEnabled = NfcServicePreferences.isServiceEnabled(this);
        if (!serviceEnabled) {
            ThreadLogger.logDebugArgs(TAG, "NFC service is not enabled: dropping APDU for {}", hostApduService.getPackageName());
            return;
        }

        startApduProcessor();
        apduRecord = new ApduRecord(hostApduService, bytes);

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * The contains check keeps one entry per listener, so a listener added twice is notified once.
     */
    void addListener(NfcServiceListener listener) {
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Only writes the preference. receiveApdu reads it for each APDU, so disabling leaves a
     * running worker alive but stops it from getting new APDUs.
     */
    void setServiceEnabled(boolean enabled) {
        NfcServicePreferences.setServiceEnabled(this, enabled);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service Lifecycle Methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same IBinderNfc instance.
        return binder;
    }

    @Override
    public void onCreate() {
        // Published before the foreground setup, so getInstance is non-null from here on.
        instance = this;

        SmartCredentialNotificationManager notificationManager = SmartCredentialNotificationManager.getInstance();

        ThreadLogger.logInfo(TAG, "Starting BluetoothService as a foreground Service");

        //create pending intent
        Intent notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Tapping the notification opens the system app-details settings for the package that
        // SmartCredentialNotificationManager reports.
        notificationIntent.setData(Uri.parse("package:" + notificationManager.getPackageName()));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //when running on Android 8.0 and greater we need to create a channel
        String channelId = TAG + "_service";

        // IMPORTANCE_NONE here and PRIORITY_MIN below keep the foreground notification at the
        // lowest importance and priority.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, TAG, NotificationManager.IMPORTANCE_NONE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        //Generate and add notification to start the service in the foreground
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setSmallIcon(notificationManager.getNotificationIcon())
                        .setContentIntent(pendingIntent)
                        .setContentText(notificationManager.getNotificationDescription())
                        .setContentTitle(notificationManager.getNotificationTitle()).build();

        startForeground(NOTIFY_ID, notification);
        ThreadLogger.logInfo(TAG, "NfcService service onCreate() been complete");
    }

    @Override
    public void onDestroy() {
        // Clears the static only if it still points to this service, so a newer instance is not
        // unpublished.
        if (instance == this) {
            instance = null;
        }
        // This cleanup runs only if a worker was ever started. Interrupting the worker ends the
        // wait loop in processApdu, which also resets the connection type.
        if (processingThread != null) {
            processingThread.interrupt();
            SmartCredentialSDK.setConnectionType("BLUETOOTH");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    /**
     * Called each time startService is called
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ThreadLogger.logInfo(TAG, "NFC service has been started");
        // The APDU extra is present only when HostApduServiceImpl started a service that was not
        // yet running; a null intent is treated as carrying no APDU.
        byte[] apdu = intent == null ? null : intent.getByteArrayExtra(EXTRA_APDU);
        if (apdu != null) {
            // The responder is the HostApduServiceImpl that stored itself in its static field
            // before calling startService.
            receiveApdu(apdu, HostApduServiceImpl.instance);
        }
        // Not sticky: if the process is killed, the system does not recreate the service until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Binder handed to bound clients. Each NfcServiceApi method forwards to the outer service, and
     * getService gives package-local callers the service itself.
     */
    public class IBinderNfc extends Binder implements NfcServiceApi {
        NfcService getService() {
            return NfcService.this;
        }

        @Override
        public void setDebugNotification(boolean debugNotification) {
            NfcService.this.setDebugNotification(debugNotification);
        }

        @Override
        public void setCurrentIdentity(SmartCredential smartCredential) {
            setSmartCredential(smartCredential);
        }

        @Override
        public void setEnabled(boolean enabled) {
            setServiceEnabled(enabled);
        }

        @Override
        public void addListener(NfcServiceListener listener) {
            NfcService.this.addListener(listener);
        }
    }
}
