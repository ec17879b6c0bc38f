/*
 * Adapts a bound BluetoothService to the manager API. startServices starts the service in the
 * foreground and binds to it. On connection, the ServiceConnection stores the binder in the
 * service field, registers a callback handler and starts the auto-connect monitor thread. On
 * disconnection, it clears the field and stops that thread. Service outcomes come back through
 * BluetoothServiceCallbackHandler, which updates isConnected and sends each mapped
 * BluetoothCallbackStatus in a clone of callbackIntent. Several methods call the service without
 * checking isServiceReady, so they need binding to have completed. Many overridden members return
 * fixed values or do nothing.
 */
package com.solrator.identityGuard.mobilesc.managers.stub;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.AutoConnectStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothCallbackStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.util.List;

import org.tinylog.Logger;

public class BluetoothManagerStub extends BluetoothManager {

    protected Context ctx;
    /**
     * Loop condition of the monitor thread. startAutoConnect sets it and stopAutoConnect clears it
     * from other threads.
     */
    private boolean autoConnectThreadRunning = true;
    /**
     * Assigned only in onServiceConnected and cleared in onServiceDisconnected, so null means no
     * binder has arrived or the service went away.
     */
    private BluetoothServiceInterface service;
    /**
     * Cache behind getRecentlyConnectedDevice. It is set from outside and refreshed from the bound
     * device.
     */
    private NamedBluetoothDevice recentlyConnectedDevice;
    /**
     * Written by the callback handler on every serviceEvent: true only for a CONNECTED status.
     */
    protected boolean isConnected = false;

    /**
     * The stored context is used later by pairDevices and by startAndBindToService to build the
     * service intent, so this must run before startServices.
     */
    public void initialize(Context ctx) throws ManagerInitException {
        this.ctx = ctx;
    }

    public void startServices(Context context) {

            // Only checks whether the binder has already arrived. Binding completes
            // asynchronously, so a second call made before onServiceConnected runs starts and
            // binds again.
            if (this.isServiceReady()) {
                return;
            }
        startAndBindToService(context);

    }

    /**
     * Null settings and names are normalised to "" so that equals never throws and two missing
     * values count as equal. Cases are tried in order: setting off gives DISABLED; bound device
     * name equals the auto-connect device name and credential names match gives ENABLED;
     * credential names differ gives DISABLED_BY_CURRENT_SMART_CREDENTIAL; a different device is
     * connected gives DISABLED_BY_CURRENT_DEVICE_CONNECTION; otherwise DISABLED_BY_USER_ACTION.
     * Example: nothing bound and no auto-connect device stored makes both names "", so matching
     * credentials yield ENABLED.
     */
    @Override
    public AutoConnectStatus getAutoConnectStatus() {

        String boundDeviceName = "";
        if(!this.isServiceReady() || service.getBoundDevice()==null){
            boundDeviceName = "";
        }else {
            boundDeviceName = service.getBoundDevice().getName();
        }

        String autoConnectSmartCredentialName = settingsManager.getAutoConnectSmartCredentialName();
        if(autoConnectSmartCredentialName== null){
            autoConnectSmartCredentialName="";
        }

        String currentSmartCredentialName = "";
        if(smartCredentialManager.getCurrentSmartCredential()==null){
            currentSmartCredentialName = "";
        }else {
            currentSmartCredentialName = smartCredentialManager.getCurrentSmartCredential().getName();
        }

        String autoConnectDeviceNameValue = settingsManager.getAutoConnectDeviceName();
            if(autoConnectDeviceNameValue==null){
                autoConnectDeviceNameValue = "";
            }

        if(settingsManager.isAutoConnectEnabled() == false) {
            return AutoConnectStatus.DISABLED;
        }else if (boundDeviceName.equals(autoConnectDeviceNameValue) && autoConnectSmartCredentialName.equals(currentSmartCredentialName)){
            return AutoConnectStatus.ENABLED;
        }else if(!autoConnectSmartCredentialName.equals(currentSmartCredentialName)){
            return AutoConnectStatus.DISABLED_BY_CURRENT_SMART_CREDENTIAL;
        } else if (this.isServiceReady() && null != getConnectedDevice())
        {
            return AutoConnectStatus.DISABLED_BY_CURRENT_DEVICE_CONNECTION;

        }else{
            return AutoConnectStatus.DISABLED_BY_USER_ACTION;
        }

    }

    /**
     * Forwards without a null check, so the service must already be bound.
     */
    public void setAutoConnectEnabled(boolean autoConnectEnabled){

        service.setAutoConnectEnabled(autoConnectEnabled);
    }


    private boolean isServiceReady() {
        if (service == null) {
            return false;
        }
        return true;
    }

    /**
     * Reports false while unbound even if the last CONNECTED event left the flag true before the
     * service disconnected.
     */
    public boolean isConnected() {
        if (!this.isServiceReady()) {
            return false;
        }
        return isConnected;
    }

    /**
     * Reports only whether the device has an adapter, not whether it is switched on;
     * isBluetoothEnabled covers that.
     */
    public boolean isBluetoothAvailable() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return false;
        return true;

    }

    public boolean isBluetoothEnabled() {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();

    }


    /**
     * Asks the package manager for the LE system feature. isBLESupported below does not use this
     * and always answers false.
     */
    public boolean isBluetoothLESupported(Context context) {
        boolean isLESupported = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return isLESupported;

    }

    /**
     * Opens the system Bluetooth settings screen through the stored ctx, not the argument.
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context.
     */
    public void pairDevices(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.ctx.startActivity(intent);
    }

    /**
     * Returns null while unbound, which callers must tell apart from an empty list.
     */
    public List<NamedBluetoothDevice> getPairedDevices() {
        if (!this.isServiceReady()) {
            return null;
        }
        return service.getBondedDevices();

    }

    /**
     * Returns the first bonded device whose name matches exactly, case-sensitively, skipping null
     * entries; null when unbound or when nothing matches.
     */
    public NamedBluetoothDevice getPairedDeviceByName(String deviceName) {
        if (!this.isServiceReady()) {
            return null;
        }
        for (int i = 0; i < service.getBondedDevices().size(); i++) {
            NamedBluetoothDevice device = service.getBondedDevices().get(i);
            if ((device != null) && (device.getName().equals(deviceName))) {
                return device;
            }
        }
        return null;
    }

    /**
     * No readiness check: calling this while unbound dereferences a null service.
     */
    public NamedBluetoothDevice getConnectedDevice() {
        return service.getBoundDevice();
    }

    /**
     * Replaces the cache with the connected device when their names differ ignoring case, so
     * "PC-1" and "pc-1" count as the same device. With nothing connected the cached value is
     * returned unchanged. The cache must be non-null whenever a device is connected, because its
     * name is read.
     */
    public NamedBluetoothDevice getRecentlyConnectedDevice() {
        if ((this.getConnectedDevice() != null) && (!this.getConnectedDevice().getName().equalsIgnoreCase(this.recentlyConnectedDevice.getName()))){
            this.recentlyConnectedDevice = this.getConnectedDevice();
        }
        return this.recentlyConnectedDevice;
    }

    public void setRecentlyConnectedDevice(NamedBluetoothDevice device) {
        this.recentlyConnectedDevice = device;
    }

    /**
     * Always reports true. While unbound, the credential is simply not passed on.
     */
    public boolean setSmartCredential(SmartCredential smartCredential) {
        //service active only when the app is bound to the service
        if (service == null) {
            return true;
        }
        service.setCurrentIdentity(smartCredential);

        return true;
    }

    @Override
    public void disconnectService() {
    }

    /**
     * Drops the current device binding in the service; requires the service to be bound.
     */
    @Override
    public void disconnectDevice() {

        service.unBind();

    }

    /**
     * Always false, regardless of settings; getAutoConnectStatus and the monitor read
     * settingsManager instead.
     */
    @Override
    public boolean isAutoConnectEnabled() {
        return false;
    }

    @Override
    public void getComputers() {

    }

    @Override
    public boolean isDeviceInStore(String deviceName) {
        return false;
    }

    @Override
    public List<NamedBluetoothDevice> getStoredDevices() {
        return null;
    }

    @Override
    public boolean isBLESupported() {
        return false;
    }
    public boolean isClassic(NamedBluetoothDevice device) {
        return false;
    }
    /**
     * Always null, unlike getConnectedDevice, which asks the service for its bound device.
     */
    @Override
    public NamedBluetoothDevice getBoundDevice() {
        return null;
    }

    @Override
    public void registerBroadcastReceiver(BroadcastReceiver receiver, String filter) {
        return;
    }

    @Override
    public void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        return;
    }
    @Override
    public void stopSearch() {
        return;
    }
    @Override
    public void setAutoConnectDisabledForSession(boolean disable) {
        return;

    }
    @Override
    public void setBackgroundService(boolean active){
        return;
    }

    /**
     * The identity and FIPS checks run before any device decision, so a rejected credential never
     * binds. A missing credential is refused, as is one that is both not ACTIVATED and not usage-allowed.
     * Callback intents are cloned so the shared template stays unchanged. Branches past the FIPS
     * check send callbacks only when callbackIntent is set.
     */
    public void connectToDevice(Context context, NamedBluetoothDevice device, boolean toggle) {

        SmartCredential smartCredential = smartCredentialManager.getCurrentSmartCredential();
        // Example: an ACTIVATED credential passes whatever isUsageAllowed says, and a
        // non-activated one passes only if usage is allowed.
        if (smartCredential == null || ((!smartCredential.getActivationStatus(ctx).equals(SmartCredentialActivationStatus.ACTIVATED)) && (!smartCredential.isUsageAllowed()))) {
            if (callbackIntent != null) {
                Intent updatedCallbackIntent = (Intent) callbackIntent.clone();
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_STATUS,
                        BluetoothCallbackStatus.IDENTITY_NOT_USABLE);
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);
                activityManager.sendIntent(context, updatedCallbackIntent);
            }
            return;
        }
        if (!Utils.isFipsCompliant(context, smartCredential)) {
            if (callbackIntent != null) {
                Intent updatedCallbackIntent = (Intent) callbackIntent.clone();
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_STATUS,
                        BluetoothCallbackStatus.FIPS_COMPLIANCE_CHECK_FAILURE);
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);
                activityManager.sendIntent(context, updatedCallbackIntent);
            }
            return;
        }

        // After the checks: with no current device, bind and connect the requested one. Same
        // device without toggle reports DEVICE_ALREADY_CONNECTED, and with toggle it unbinds. A
        // different device without toggle reports DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_DEVICE,
        // and with toggle it unbinds the current one.
        NamedBluetoothDevice currentDevice = getConnectedDevice();
        if ((currentDevice == null)) {
            // Manual connection passes false as the second bind argument; the auto-connect monitor
            // passes true.
            this.service.bind(device, false);
            this.service.connect();
            return;

        }
        // Matching relies on NamedBluetoothDevice.equals.
        if ((device.equals(currentDevice)) && (toggle == false)) {
            if (callbackIntent != null) {
                Intent updatedCallbackIntent = (Intent) callbackIntent.clone();
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_STATUS,
                        BluetoothCallbackStatus.DEVICE_ALREADY_CONNECTED);
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);
                activityManager.sendIntent(context, updatedCallbackIntent);
            }
            return;
        }
        if ((device.equals(currentDevice)) && (toggle == true)) {
            this.service.unBind();

            return;
        }

        if ((currentDevice != null) && (toggle == false)) {
            if (callbackIntent != null) {
                Intent updatedCallbackIntent = (Intent) callbackIntent.clone();
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_STATUS,
                        BluetoothCallbackStatus.DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_DEVICE);
                updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

                activityManager.sendIntent(context, updatedCallbackIntent);
            }
            return;
        }

        // currentDevice is known to be non-null here. A toggle to a different device only unbinds
        // the old one and does not bind the requested device; a second call then finds no current
        // device and connects it.
        if ((currentDevice != null) && (toggle == true)) {
            this.service.unBind();

        }

    }


    @Override
    public void addDeviceToStore(NamedBluetoothDevice device) {

    }

    @Override
    public void removeDeviceFromStore(String macAddress) {
    }

    /**
     * Returns null when no auto-connect credential name is stored; otherwise the credential is
     * looked up by that name.
     */
    @Override
    public SmartCredential getAutoConnectSmartCredential() {

        String smartCredentialName = this.settingsManager.getAutoConnectSmartCredentialName();
        if (smartCredentialName == null) {
            return null;
        }
        return smartCredentialManager.getSmartCredentialByName(smartCredentialName);
    }


    /**
     * Only the name is persisted, and the argument must be non-null.
     */
    public void setAutoConnectSmartCredential(SmartCredential smartCredential) {
        this.settingsManager.setAutoConnectSmartCredentialName(smartCredential.getName());
    }

    /**
     * Starts discovery for the connected device's name only when a named device is bound. The
     * result is true even when nothing was started.
     */
    public boolean startMonitoring() {


        if (getConnectedDevice() != null) {
            if (getConnectedDevice().getName() != null){
                this.service.startDiscovery(getConnectedDevice().getName());}
        }

        return true;
    }

    public void stopMonitoring() {
        this.service.stopDiscovery();
    }

    /**
     * Writes the threshold to settings and to the service, so the stored and active values stay
     * equal.
     */
    @Override
    public void setProximityDisconnect(NamedBluetoothDevice device, int proximityDisconnect) {
        this.settingsManager.setProximityDisconnectValue(device, proximityDisconnect);
        this.service.setRssiConnectionThreshold(device, proximityDisconnect);
    }

    @Override
    public int getProximityDisconnect(NamedBluetoothDevice device) {
        // Read from settings, not from the service.
        return this.settingsManager.getProximityDisconnectValue(device);
    }

    @Override
    public void removeProximityDisconnect(String deviceAddress) {
    }

    @Override
    public void disableRSSIMonitoring() {
        this.service.disableMonitorRSSI();
    }

    @Override
    public boolean enableRSSIMonitoring() {
        return this.service.enableMonitorRSSI();
    }

    /**
     * Stop the auto-connect thread.
     */
    public void stopAutoConnect() {
        // The flag is cleared before the interrupt. The interrupt cuts the one-second sleep short,
        // the current pass finishes, and the loop then sees the flag false and exits.
        if (this.autoConnectMonitor != null && this.autoConnectMonitor.isAlive()) {
            this.autoConnectThreadRunning = false;
            this.autoConnectMonitor.interrupt();
        }
        // Auto-connect in a bound service is turned off even when no monitor thread is alive.
        if (service != null) {
            service.setAutoConnectEnabled(false);
        }
    }

    /**
     * Start the auto-connect thread.
     */
    public void startAutoConnect() {
        // The flag is set before the liveness check. A thread that was told to stop but has not
        // yet exited therefore keeps running instead of being replaced by a second one.
        this.autoConnectThreadRunning = true;
        if (this.autoConnectMonitor != null && this.autoConnectMonitor.isAlive()) {
            return;
        }
        this.autoConnectMonitor = new Thread(new AutoConnectMonitor());
        this.autoConnectMonitor.start();
    }

    /**
     * Polls once a second and keeps the service's auto-connect flag and binding in step with the
     * settings and the current credential. It exits when autoConnectThreadRunning is false.
     */
    private class AutoConnectMonitor implements Runnable {

        public void run() {
            String autoConnectScName = null;
            String currentScName = null;
            // Auto-connect credential name seen on the previous handled pass. It makes the
            // mismatch callback and unbind happen once per change instead of every second.
            String boundSC = null;
            while (BluetoothManagerStub.this.autoConnectThreadRunning) {
                try {

                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A local copy keeps the whole pass on one reference even if onServiceDisconnected
                // nulls the field meanwhile. Passes are skipped until a binder exists.
                BluetoothServiceInterface boundService = BluetoothManagerStub.this.service;
                if (boundService == null) {
                    continue;
                }
                //Check for auto-connect SC selection
                autoConnectScName = BluetoothManagerStub.this.settingsManager.getAutoConnectSmartCredentialName();

                //Check for current SC identity
                SmartCredential currentSC = BluetoothManagerStub.this.smartCredentialManager.getCurrentSmartCredential();
                currentScName = (currentSC != null) ? currentSC.getName() : null;


                String autoConnectDeviceName = BluetoothManagerStub.this.settingsManager.getAutoConnectDeviceName();

                // When any of the three values is missing, the pass does nothing and boundSC keeps
                // its old value.
                if (autoConnectScName == null || currentScName == null || autoConnectDeviceName == null) {
                } else if (BluetoothManagerStub.this.settingsManager.isAutoConnectEnabled()) {

                    //set autoconnect enabled
                    if (!boundService.isAutoConnectEnabled()) {

                        boundService.setAutoConnectEnabled(true);
                    }

                    // With matching credentials, the named paired device is bound only if nothing
                    // is bound yet. getPairedDeviceByName reads the service field again rather
                    // than boundService.
                    if (autoConnectScName.equals(currentScName)) {
                        NamedBluetoothDevice device = BluetoothManagerStub.this.getPairedDeviceByName(autoConnectDeviceName);

                        if (device != null && boundService.getBoundDevice() == null) {
                            boundService.bind(device, true);
                        }
                    } else if ((boundSC == null || !boundSC.equals(autoConnectScName))
                            && (boundService.getBoundDevice() != null || boundSC == null)) {
                        // Reached when the auto-connect credential differs from boundSC and either
                        // a device is bound or this is the first handled pass. Example: pass one
                        // has boundSC null, auto-connect "A" and current "B", so it sends the
                        // callback, unbinds and sets boundSC to "A". Later passes with "A" skip
                        // this even if a device is bound again. Without a callback intent,
                        // continue also skips the unBind and leaves boundSC unset, so the check
                        // repeats.
                        if (BluetoothManagerStub.this.callbackIntent == null) {
                            continue;
                        }
                        sendCallbackIntent(BluetoothCallbackStatus.AUTO_CONNECT_DISABLED_FOR_CURRENT_IDENTITY, null);

                        boundService.unBind();
                    }
                    boundSC = autoConnectScName;
                } else {
                    //set autoconnect disabled
                    if (boundService.isAutoConnectEnabled()) {
                        boundService.setAutoConnectEnabled(false);

                    }
                    boundSC = autoConnectScName;
                }
            }

            // After the loop ends, auto-connect is switched off in whichever service is bound at
            // that moment.
            BluetoothServiceInterface lastService = BluetoothManagerStub.this.service;
            if (lastService != null) {
                lastService.setAutoConnectEnabled(false);
            }
        }

    }

    private ServiceConnection bluetoothSvcConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast needs onBind to return an object implementing BluetoothServiceInterface,
            // which holds for an in-process binder.
            service = (BluetoothServiceInterface) iBinder;
            // A new handler is added on each connection.
            service.addListener(new BluetoothServiceCallbackHandler());
            // Started only after service is set, so the monitor's first passes can already use the
            // binder.
            BluetoothManagerStub.this.startAutoConnect();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
            // Runs after service is nulled, so stopAutoConnect skips its own setAutoConnectEnabled
            // call and only stops the thread.
            BluetoothManagerStub.this.stopAutoConnect();
        }
    };
    private Thread autoConnectMonitor;

    /**
     * Returns false, after logging, when either step fails. startForegroundService returns null
     * when the service cannot be found. bindService with flags 0 does not create the service, so
     * binding depends on the start call before it. The intent is built with the ctx from
     * initialize.
     */
    private boolean startAndBindToService(Context context) {
        Intent intent = new Intent(ctx, BluetoothService.class);

        if (null == context.startForegroundService(intent)) {
            Logger.error("Unable to start Bluetooth service");
            return false;
        }

        if (!context.bindService(intent, bluetoothSvcConnection, 0)) {
            Logger.error("Unable to bind to Bluetooth service");
            return false;
        }
        return true;
    }

    /**
     * Receives service events for the connection set up in onServiceConnected and turns them into
     * callback intents and proximity broadcasts.
     */
    public class BluetoothServiceCallbackHandler implements BluetoothServiceListener {


        public BluetoothServiceCallbackHandler() {
        }

        public void serviceEvent(BluetoothConnectionStatus connectionStatus,
                                 BluetoothConnectionDetail connectionDetail, NamedBluetoothDevice connectedDevice) {


            // Updated before the switch, so every event changes isConnected, including events that
            // send no callback.
            if (connectionStatus.equals(BluetoothConnectionStatus.CONNECTED)) {
                BluetoothManagerStub.this.isConnected = true;
            } else {
                BluetoothManagerStub.this.isConnected = false;
            }
            BluetoothCallbackStatus cbStatus = null;
            // Most details return early when there is no callback intent. ERROR_MISSING_IDENTITY
            // unbinds first whatever the intent state, and the check below decides whether it is
            // reported. DEVICE_BINDING_CHANGE computes a status but returns without sending it,
            // and unlisted details send nothing.
            switch (connectionDetail) {
                case DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED;

                    break;

                case DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT;
                    break;

                case ERROR_STARTING_AUTO_CONNECT:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.ERROR_STARTING_AUTO_CONNECT;
                    break;

                case ERROR_MISSING_DEVICE_BINDING:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.ERROR_MISSING_DEVICE_BINDING;
                    break;

                case ERROR_ALREADY_BOUND:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.ERROR_ALREADY_BOUND;
                    break;

                case DEVICE_CONNECTION_ESTABLISHED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_ESTABLISHED;
                    break;

                case DEVICE_CONNECTION_LOST:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_LOST;
                    break;

                case DEVICE_OUT_OF_RANGE:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_OUT_OF_RANGE;
                    break;

                case DEVICE_NOT_REACHABLE:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.DEVICE_NOT_REACHABLE;
                    break;

                case BLUETOOTH_COMMAND_ERROR:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.BLUETOOTH_COMMAND_ERROR;
                    break;

                case ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED;
                    break;

                case ERROR_MISSING_IDENTITY:
                    // Uses the service field.
                    service.unBind();
                    cbStatus= BluetoothCallbackStatus.ERROR_MISSING_IDENTITY;
                    break;

                case BLUETOOTH_SESSION_EXPIRED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.BLUETOOTH_SESSION_EXPIRED;
                    break;

                case SERVICE_COMM_ERROR:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.SERVICE_COMM_ERROR;
                    break;

                case RSSI_DETECTED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.RSSI_DETECTED;
                    break;

                case RSSI_BELOW_THRESHOLD:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.RSSI_BELOW_THRESHOLD;
                    break;

                case RSSI_DISCONNECTED:
                    if (BluetoothManagerStub.this.callbackIntent == null) {
                        return;
                    }
                    cbStatus = BluetoothCallbackStatus.RSSI_DISCONNECTED;
                    break;
                case DEVICE_BINDING_CHANGE: {
                    if (connectionStatus.equals(BluetoothConnectionStatus.CONNECTED)) {
                        cbStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_ESTABLISHED;
                    } else {
                        cbStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_LOST;

                    }
                    return;
                }
                default:
                    return;
            }

            if (BluetoothManagerStub.this.callbackIntent == null) {
                return;
            }
            else {
                sendCallbackIntent(cbStatus, connectedDevice);
            }
        }

        @Override
        public void signalStrengthEvent(BluetoothConnectionStatus connectionStatus,
                                        BluetoothConnectionDetail connectionDetail, int signalStrength) {
            // Logged and forwarded as a broadcast whatever callbackIntent holds.
            Log.i("RSSI PROXIMITY", "recieved value: " + signalStrength);
            activityManager.sendProximityBroadcast(connectionStatus, connectionDetail, signalStrength);
        }

        @Override
        public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
        }
    }

    /**
     * Requires callbackIntent to be non-null, which every caller checks first. The template is
     * cloned so the added extras do not accumulate on it. The device may be null, as the monitor
     * passes. The intent is sent through activityContextForCallback, whereas connectToDevice sends
     * through the caller's context.
     */
    private void sendCallbackIntent(final BluetoothCallbackStatus cbStatus, NamedBluetoothDevice connectedDevice ){
        Intent updatedCallbackIntent = (Intent) callbackIntent.clone();
        updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_STATUS, cbStatus);
        updatedCallbackIntent = activityManager.addIntentData(updatedCallbackIntent, IntentData.BLUETOOTH_NAMED_DEVICE, connectedDevice);
        activityManager.sendIntent(activityContextForCallback, updatedCallbackIntent);
    }

}
