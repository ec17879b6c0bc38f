/*
 * Connects the app's Bluetooth requests to a bound BluetoothServiceInterface and turns the
 * service's listener events back into callback intents. startServices starts and binds the Android
 * service, and onServiceConnected stores the binder in service. Until then most methods return
 * false or null, or do nothing. BluetoothServiceCallbackHandler maps each connection detail to a
 * BluetoothCallbackStatus and sends it either to the activity callback intent or to
 * BluetoothBackgroundService, depending on isBackgroundService. A polling thread started by
 * startAutoConnect compares the stored auto-connect settings with the current smart credential
 * once a second and binds the stored device when they match. The service field and the connection
 * and auto-connect flags are shared by callers, the binder callbacks and that thread.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.AutoConnectStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothCallbackStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceInterface;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.services.BluetoothBackgroundService;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.solrator.identityGuard.mobilesc.util.WaitScreen;

import java.util.List;

import org.tinylog.Logger;

public class BluetoothManagerImpl extends BluetoothManager {

  /**
   * Stands in for missing names so that the string comparisons in getAutoConnectStatus never call
   * equals on null.
   */
  private static final String EMPTY = "";
  /**
   * Set by initialize; pairDevices, disconnectService and sendCallbackIntentToService use this
   * field rather than any Context argument, so initialize must run first.
   */
  protected Context ctx;
  /**
   * Null until onServiceConnected delivers the binder, and null again after disconnectService or
   * onServiceDisconnected; isServiceReady tests only this field.
   */
  private BluetoothServiceInterface service;
  /**
   * Loop condition of AutoConnectMonitor; cleared by stopAutoConnect and by the monitor itself
   * once it has bound the stored device.
   */
  private boolean autoConnectThreadRunning = true;
  private Thread autoConnectMonitor;
  /**
   * Overwritten by serviceEvent on every event, whatever its detail, from whether the status is
   * CONNECTED.
   */
  private boolean isConnected = false;
  private NamedBluetoothDevice recentlyConnectedDevice;
  private boolean isBackgroundService = false;
  /**
   * One handler instance, so the same listener object is registered in onServiceConnected and
   * connectToDevice and removed in onServiceDisconnected.
   */
  private BluetoothServiceCallbackHandler bluetoothServiceCallbackHandler = new BluetoothServiceCallbackHandler();


  @Override
  public void initialize(Context ctx) throws ManagerInitException {
    this.ctx = ctx;
  }

  @Override
  public void startServices(Context ctx) {
    // Binding is asynchronous, so service stays null until onServiceConnected runs; a second call
    // before then starts and binds again.
    if (isServiceReady()) {
      return;
    }

    startAndBindToService(ctx);

  }

  @Override
  public AutoConnectStatus getAutoConnectStatus() {

    // Each name read below falls back to EMPTY, so absent values compare equal to each other: no
    // stored credential name and no current credential count as matching.
    String connectedDeviceName = EMPTY;
    if (service != null && service.getConnectedDevice() != null) {
      connectedDeviceName = service.getConnectedDevice().getName();
    }

    String sciName = settingsManager.getAutoConnectSmartCredentialName() == null ? EMPTY
        : settingsManager.getAutoConnectSmartCredentialName();
    String curSciName = smartCredentialManager.getCurrentSmartCredential() == null ? EMPTY
        : smartCredentialManager.getCurrentSmartCredential().getName();
    String autoConnectName = settingsManager.getAutoConnectDeviceName() == null ? EMPTY
        : settingsManager.getAutoConnectDeviceName();

    // Checks run in a fixed order, and the first one that matches decides. Example: setting
    // enabled, not disabled for the session, stored credential "A", current "B": the ENABLED test
    // fails on the names and DISABLED_BY_CURRENT_SMART_CREDENTIAL is returned.
    if (!settingsManager.isAutoConnectEnabled()) {
      return AutoConnectStatus.DISABLED;
    }

    if (service != null && service.isAutoConnectDisabledForSession()) {
      return AutoConnectStatus.DISABLED_UNTIL_APP_RESTART;
    }

    // Enabled when nothing is connected or the connected device is the auto-connect device, and
    // the stored credential is the current one.
    if (((connectedDeviceName.equals(EMPTY)) || connectedDeviceName.equals(autoConnectName))
        && sciName.equals(curSciName)) {
      return AutoConnectStatus.ENABLED;
    }

    if (!sciName.equals(curSciName)) {
      return AutoConnectStatus.DISABLED_BY_CURRENT_SMART_CREDENTIAL;
    }

    // Reaching here means the credential names match, so only a connection to a different device
    // is left to report.
    if (getConnectedDevice() != null && !connectedDeviceName.equals(autoConnectName)) {
      return AutoConnectStatus.DISABLED_BY_CURRENT_DEVICE_CONNECTION;
    }

    // Fallback when none of the earlier conditions matched.
    return AutoConnectStatus.DISABLED_BY_USER_ACTION;

  }

  @Override
  public void setAutoConnectEnabled(boolean enabled) {

    // Like the other forwarding setters, this is silently dropped while no service is bound.
    if (isServiceReady()) {
      service.setAutoConnectEnabled(enabled);
    }
  }

  @Override
  public boolean isClassic(NamedBluetoothDevice device) {
    return isServiceReady() && service.isClassic(device);
  }

  @Override
  public boolean isAutoConnectEnabled() {
    return (isServiceReady() && service.isAutoConnectEnabled());
  }

  @Override
  public void setAutoConnectDisabledForSession(boolean isDisabled) {
    if (isServiceReady()) {
      service.setAutoConnectDisabledForSession(isDisabled);
    }
  }

  @Override
  public void getComputers() {
    // Starts both the BLE scan and the other scan on the service; nothing is returned here.
    if (isServiceReady()) {
      service.startBLEScanning();
      service.startScanning();
    }
  }


  @Override
  public void stopSearch() {
    if (isServiceReady()) {
      service.stopBLEScanning();
      service.stopScanning();
    }
  }

  /**
   * Only tells whether a binder has been received; it says nothing about the adapter state or any
   * device connection.
   */
  private boolean isServiceReady() {
    if (service == null) {
      return false;
    }
    return true;
  }


  @Override
  public void setBackgroundService(boolean isBackgroundService) {
    this.isBackgroundService = isBackgroundService;
  }

  @Override
  public boolean isConnected() {

    // Returns false whenever unbound, even if the last event had set isConnected to true, because
    // the field is not reset on disconnect.
    if (!isServiceReady()) {
      return false;
    }

    return isConnected;
  }

  @Override
  public boolean isBluetoothAvailable() {

    // getDefaultAdapter returns null on hardware with no Bluetooth support, which is the only case
    // reported as unavailable.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    if (bluetoothAdapter == null) {
      return false;
    }

    return true;

  }

  @Override
  public boolean isBluetoothEnabled() {

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // The adapter fetched above is dereferenced only after isBluetoothAvailable has confirmed a
    // non-null default adapter.
    if (isBluetoothAvailable()) {
      return bluetoothAdapter.isEnabled();
    }

    return false;

  }


  @Override
  public boolean isBluetoothLESupported(Context ctx) {

    // Asks the package manager for the system feature, so this works without a bound service.
    if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return false;
    }
    return true;

  }

  @Override
  public void pairDevices(Context ctx) {

    // Opens the system Bluetooth settings screen, where the user pairs devices;
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context. The
    // stored ctx is used, not the parameter.
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.ctx.startActivity(intent);

  }


  @Override
  public List<NamedBluetoothDevice> getPairedDevices() {
    // Returns null, not an empty list, while unbound, so callers must check for null.
    if (!isServiceReady()) {
      return null;
    }

    return service.getBondedDevices();
  }

  @Override
  public List<NamedBluetoothDevice> getStoredDevices() {

    // Stored devices come from settings, not from the service, so this and the store methods below
    // work without a binding.
    return settingsManager.getBTDevices();

  }

  @Override
  public void addDeviceToStore(NamedBluetoothDevice device) {

    settingsManager.addBTDevice(device);

  }

  @Override
  public void removeDeviceFromStore(String deviceName) {

    settingsManager.removeBTDevice(deviceName);

  }

  @Override
  public boolean isDeviceInStore(String deviceName) {

    return settingsManager.isDeviceInStore(deviceName);

  }

  @Override
  public NamedBluetoothDevice getPairedDeviceByName(String deviceName) {
    // Linear search with an exact, case-sensitive name match; the first match wins if names
    // repeat. getStoredDevices is called again on every pass, and null entries are skipped.
    for (int i = 0; i < getStoredDevices().size(); i++) {
      NamedBluetoothDevice btDevice = getStoredDevices().get(i);
      if (btDevice != null && btDevice.getName().equals(deviceName)) {
        return btDevice;
      }
    }
    return null;
  }

  @Override
  public NamedBluetoothDevice getConnectedDevice() {
    // Returns null both when unbound and when the service reports no connected device.
    if (service != null && service.getConnectedDevice() != null) {
      return service.getConnectedDevice();
    }
    return null;
  }

  @Override
  public NamedBluetoothDevice getRecentlyConnectedDevice() {

    // Replaces the remembered device only when both are present and their names differ ignoring
    // case. Example: remembered "PC1", connected "pc2" gives pc2 and stores it; connected "pc1"
    // keeps PC1. A null remembered device is never filled in here.
    if (getConnectedDevice() != null && recentlyConnectedDevice != null) {
      if (!getConnectedDevice().getName().equalsIgnoreCase(recentlyConnectedDevice.getName())) {
        recentlyConnectedDevice = getConnectedDevice();
      }
    }

    return recentlyConnectedDevice;

  }

  @Override
  public void setRecentlyConnectedDevice(NamedBluetoothDevice device) {
    this.recentlyConnectedDevice = device;
  }

  @Override
  public NamedBluetoothDevice getBoundDevice() {
    if (isServiceReady()) {
      return service.getBoundDevice();
    }

    return null;
  }

  @Override
  public boolean setSmartCredential(SmartCredential sci) {

    // Returns true whether or not the credential reached the service.
    if (service == null) {
      return true;
    }

    service.setCurrentIdentity(sci);
    return true;

  }

  @Override
  public void disconnectDevice() {

    // Unbinds the device inside the service; the Android service binding stays in place.
    if (isServiceReady()) {
      service.unBind();
    }

  }


  @Override
  public void connectToDevice(Context ctx, NamedBluetoothDevice device, boolean toggle) {

    // Checks run in order: credential usability, then FIPS compliance, then the connection state;
    // the first failure sends its callback status and returns.
    SmartCredential currentSci = smartCredentialManager.getCurrentSmartCredential();

    // Blocks only a credential that is present, not ACTIVATED and not allowed for use; a null
    // credential passes on to the FIPS check.
    if (currentSci != null
        && !currentSci.getActivationStatus(this.ctx).equals(SmartCredentialActivationStatus.ACTIVATED)
        && !currentSci.isUsageAllowed()) {

      if (callbackIntent != null) {
        // send callback intent
        Intent cbIntent = (Intent) this.callbackIntent.clone();
        cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS,
                BluetoothCallbackStatus.IDENTITY_NOT_USABLE);
        cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

        // This path sends through the ctx argument, while sendCallbackIntent uses
        // activityContextForCallback.
        activityManager.sendIntent(ctx, cbIntent);
      }

      return;
    }

    if (!Utils.isFipsCompliant(ctx, currentSci)) {

      if (callbackIntent != null) {

        Intent cbIntent = (Intent) this.callbackIntent.clone();

        cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS,
                BluetoothCallbackStatus.FIPS_COMPLIANCE_CHECK_FAILURE);
        cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

        activityManager.sendIntent(ctx, cbIntent);
      }

      return;
    }

    // Both are read before the readiness check; each returns null while unbound.
    NamedBluetoothDevice currentDevice = getConnectedDevice();
    NamedBluetoothDevice boundDevice = getBoundDevice();

    // When unbound, nothing happens and no callback is sent.
    if (isServiceReady()) {

      // Attempt to connect

      if (currentDevice == null && boundDevice == null) {

        // A manual connect turns off service-level auto-connect before binding; the auto-connect
        // monitor passes true as bind's second argument where this passes false.
        service.setAutoConnectEnabled(false);
        service.bind(device, false);
        service.addListener(bluetoothServiceCallbackHandler);
        service.connect();

        // The wait screen gets the service's finder object.
        WaitScreen.showWaitScreen(ctx, service.getBluetoothServiceFinder());

      } else if (boundDevice != null && boundDevice.getName().equals(device.getName())) {

        // Choosing the bound device again disconnects it, whatever toggle says; this compares
        // names, while the branches below use equals on the device.
        disconnectDevice();

      } else if (device.equals(currentDevice) && !toggle) {
        // send callback intent for device already connected to.

        if (callbackIntent != null) {
          Intent cbIntent = (Intent) this.callbackIntent.clone();

          cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS,
                  BluetoothCallbackStatus.DEVICE_ALREADY_CONNECTED);
          cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

          activityManager.sendIntent(ctx, cbIntent);
        }

      } else if (device.equals(currentDevice) && toggle) {

        disconnectDevice();

      } else if (!toggle) {
        // the user is already connected to a different device

        if (callbackIntent != null) {
          Intent cbIntent = (Intent) this.callbackIntent.clone();

          cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS,
                  BluetoothCallbackStatus.DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_DEVICE);
          cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

          activityManager.sendIntent(ctx, cbIntent);
        }

      } else {
        // disconnect from the device and connect to the selected device
        disconnectDevice();

      }

    }

    return;
  }

  @Override
  public SmartCredential getAutoConnectSmartCredential() {

    String scName = settingsManager.getAutoConnectSmartCredentialName();

    // No stored name means no auto-connect credential; otherwise the lookup is by that name.
    if (scName == null) {
      return null;
    } else {
      SmartCredential sci = smartCredentialManager.getSmartCredentialByName(scName);
      return sci;
    }

  }

  @Override
  public void setAutoConnectSmartCredential(SmartCredential sci) {
    // The credential must be non-null; only its name is stored.
    settingsManager.setAutoConnectSmartCredentialName(sci.getName());
  }

  @Override
  public void registerBroadcastReceiver(BroadcastReceiver receiver, String action) {
    activityManager.registerBroadcast(receiver, action);
  }

  @Override
  public void unregisterBroadcastReceiver(BroadcastReceiver receiver) {

    // A null receiver is ignored rather than passed on.
    if (receiver != null) {
      Logger.info("Unregistering receiver:" + receiver.getClass());
      activityManager.unregisterBroadcast(receiver);
    }
  }

  @Override
  public boolean startMonitoring() {

    // RSSI discovery needs both a bound service and a connected device, whose name is passed to
    // the service.
    if (!isServiceReady() || getConnectedDevice() == null) {
      Logger.info("Failed to start RSSI monitoring");
      return false;
    }

    service.startDiscovery(getConnectedDevice().getName());

    return true;

  }

  @Override
  public void stopMonitoring() {

    if (isServiceReady()) {
      service.stopDiscovery();
    }
  }

  @Override
  public void setProximityDisconnect(NamedBluetoothDevice device, int threshold) {
    if (isServiceReady()) {
      // Any existing threshold is removed from settings and service first, so both then hold only
      // the new one; when unbound, nothing is stored at all.
      removeProximityDisconnect(device.getName());
      settingsManager.setProximityDisconnectValue(device, threshold);
      service.setRssiConnectionThreshold(device, threshold);
    }
  }

  @Override
  public void removeProximityDisconnect(String deviceName) {
    if (isServiceReady()) {
      settingsManager.removeProximityDisconnect(deviceName);
      service.removeRssiConnectionThreshold(deviceName);
    }
  }

  @Override
  public void disableRSSIMonitoring() {
    if (service != null) {
      service.disableMonitorRSSI();
    }
  }

  @Override
  public boolean enableRSSIMonitoring() {
    if (service != null) {
      return service.enableMonitorRSSI();
    }

    return false;
  }


  @Override
  public int getProximityDisconnect(NamedBluetoothDevice device) {
    // Reads settings directly, so a value stored earlier is returned even while unbound.
    return settingsManager.getProximityDisconnectValue(device);
  }

  @Override
  public void stopAutoConnect() {

    // Acts only on a live thread. After the monitor has bound a device and exited, the flag is
    // left alone and service-level auto-connect is not turned off.
    if (autoConnectMonitor != null && autoConnectMonitor.isAlive()) {

      autoConnectThreadRunning = false;
      // The interrupt cuts the monitor's sleep short; run catches the exception and then tests the
      // cleared flag.
      autoConnectMonitor.interrupt();
      if (service != null) {
        service.setAutoConnectEnabled(false);
      }

    }

  }

  @Override
  public void startAutoConnect() {
    Logger.info("Starting auto-connect");
    // The flag is set before the liveness check, so a thread that was told to stop but has not yet
    // left its loop is kept running instead of a second thread being started.
    autoConnectThreadRunning = true;

    if (autoConnectMonitor != null && autoConnectMonitor.isAlive()) {
      return;
    } else {
      autoConnectMonitor = new Thread(new AutoConnectMonitor());
      autoConnectMonitor.start();
    }
  }


  private class AutoConnectMonitor implements Runnable {

    @Override
    public void run() {

      // auto-connect smart credential name seen on the previous pass
      String prevAutoConnectScName = null;

      // The body runs once more after stopAutoConnect interrupts the sleep, because the flag is
      // only tested at the top of the loop.
      while (autoConnectThreadRunning) {
        try {
          // Sleeps first, so the first check happens about one second after start.
          Thread.sleep(1000);

        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        String lastAutoConnectScName = settingsManager.getAutoConnectSmartCredentialName();

        SmartCredential curSci = smartCredentialManager.getCurrentSmartCredential();
        String curScName = null;
        if (curSci != null) {
          curScName = curSci.getName();
        }
        String lastAutoConnectDevice = settingsManager.getAutoConnectDeviceName();


        // Nothing is done unless the stored credential name, the current credential name and the
        // stored device name are all present; prevAutoConnectScName is updated only inside this
        // block.
        if (lastAutoConnectScName != null && curScName != null && lastAutoConnectDevice != null) {

          if (settingsManager.isAutoConnectEnabled()) { // is auto connect enabled by the user

            // if the service is ready and auto-connect is not enabled at the service level then enable it
            if (isServiceReady() && !service.isAutoConnectEnabled()) {
              // Keeps the service flag in line with the user setting, so a manual connect that
              // turned it off is turned back on within about a second.
              service.setAutoConnectEnabled(true);
            }

            if (lastAutoConnectScName.equals(curScName)) { // is the SCI the current SCI


              // get last connected device
              NamedBluetoothDevice lastAutoConnectDeviceBT = getPairedDeviceByName(lastAutoConnectDevice);

              if (lastAutoConnectDeviceBT != null && isServiceReady()) {

                // Clears the flag before binding, so the loop ends after this pass and the bind
                // happens once; a stored device missing from the store keeps the loop polling.
                autoConnectThreadRunning = false;
                service.bind(lastAutoConnectDeviceBT, true);
              }

            } else if ((prevAutoConnectScName == null || !prevAutoConnectScName.equals(lastAutoConnectScName))
                && ((isServiceReady() && service.getBoundDevice() != null) || prevAutoConnectScName == null)) {

              if (callbackIntent == null) {
                // continue skips the update of prevAutoConnectScName, so the same condition is
                // tested again on the next pass.
                continue;
              }

              sendCallbackIntent(BluetoothCallbackStatus.AUTO_CONNECT_DISABLED_FOR_CURRENT_IDENTITY, null);

              service.unBind();
            }

          } else if (isServiceReady() && service.isAutoConnectEnabled()) { // auto-connect is not enabled by user -
                                                                          // disable auto connect if need be
            service.setAutoConnectEnabled(false);
          }

          // Remembers this pass's stored name so that the mismatch callback fires once per change.
          prevAutoConnectScName = lastAutoConnectScName;

        }

      }

    }

  }

  /**
   * Start and bind to the service.
   *
   * @param ctx The Context to access the service
   */
  public boolean startAndBindToService(Context ctx) {

    // startForegroundService returns null when the service cannot be found.
    Intent i = new Intent(ctx, BluetoothService.class);

    if (ctx.startForegroundService(i) == null) {
      Logger.error("Unable to start Bluetooth service");
      return false;
    }

    // Flags 0 means no BIND_AUTO_CREATE, so the bind depends on the service having been started on
    // the line above; success only means the request was accepted, and service is set later in
    // onServiceConnected.
    if (!ctx.bindService(i, bluetoothSvcConnection, 0)) {
      Logger.error("Unable to bind Bluetooth service");
      return false;
    }

    return true;
  }

  @Override
  public void disconnectService() {
    // Tears down in order: device, listeners, binding, service, field, auto-connect. Any exception
    // stops the sequence at that step and is ignored. Because service is already null,
    // stopAutoConnect skips its setAutoConnectEnabled call.
    Intent i = new Intent(ctx, BluetoothService.class);

    if (isServiceReady()) {
      Logger.info("Unbind BT service since we're being destroyed");
      try {
        disconnectDevice();
        service.removeAllListeners();
        ctx.unbindService(bluetoothSvcConnection);
        ctx.stopService(i);
        service = null;
        stopAutoConnect();
      } catch (Exception e) {
      }
    }
  }


  @Override
  public boolean isBLESupported() {

    if (!isServiceReady()) {
      return false;
    }

    return service.isBLESupported();

  }

  /**
   * Monitors service connection and disconnection events.
   */
  private ServiceConnection bluetoothSvcConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder svc) {

      Logger.info("On Service connected called on bluetooth service..");

      // The binder delivered for BluetoothService is cast straight to the service interface, and
      // from this point isServiceReady returns true.
      service = (BluetoothServiceInterface) svc;

      // BLE components and the event listener are set up before any caller can use the new binder.
      service.initializeBLEComponents();
      service.addListener(bluetoothServiceCallbackHandler);

      // Resumes RSSI monitoring when the service already has a connected device.
      if (getConnectedDevice() != null) {
        enableRSSIMonitoring();
      }


    }

    /*
     * (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
      Logger.info("On Service disconnected called on bluetooth service..");
      // Android calls this when the service's connection is lost, not after unbindService; the
      // auto-connect thread is stopped because it relies on the service.
      service.removeListener(bluetoothServiceCallbackHandler);
      service = null;
      stopAutoConnect();
    }
  };


  /**
   * A bluetooth service listener to funnel the result.
   *
   */
  public class BluetoothServiceCallbackHandler implements BluetoothServiceListener {

    @Override
    public void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail,
        NamedBluetoothDevice namedDeviceName) {

      BluetoothCallbackStatus callbackStatus;

      // Events that arrive after the service field was cleared are dropped.
      if (!isServiceReady()) {
        return;
      }

      // Updated before the switch, so even details that return early below change isConnected.
      isConnected = status.equals(BluetoothConnectionStatus.CONNECTED);

      // Most details map to the callback status of the same name.
      switch (detail) {
        case DEVICE_CONNECTION_ESTABLISHED:
          callbackStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_ESTABLISHED;
          break;
        case APDU_PROCESS_STARTED:
          callbackStatus = BluetoothCallbackStatus.APDU_PROCESS_STARTED;
          break;
        case APDU_PROCESS_COMPLETED:
          callbackStatus = BluetoothCallbackStatus.APDU_PROCESS_COMPLETED;
          break;
        case REFRESH_STATUS:
          callbackStatus = BluetoothCallbackStatus.REFRESH_STATUS;
          break;
        case DEVICE_CONNECTION_LOST:
          callbackStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_LOST;
          break;
        case BLUETOOTH_COMMAND_ERROR:
          callbackStatus = BluetoothCallbackStatus.BLUETOOTH_COMMAND_ERROR;
          break;
        case BLUETOOTH_SESSION_EXPIRED:
          callbackStatus = BluetoothCallbackStatus.BLUETOOTH_SESSION_EXPIRED;
          break;
        case ERROR_STARTING_AUTO_CONNECT:
          callbackStatus = BluetoothCallbackStatus.ERROR_STARTING_AUTO_CONNECT;
          break;
        case ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED:
          callbackStatus = BluetoothCallbackStatus.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED;
          break;
        case ERROR_MISSING_IDENTITY:
          // A missing identity also unbinds the device before it is reported.
          service.unBind();
          callbackStatus = BluetoothCallbackStatus.ERROR_MISSING_IDENTITY;
          break;
        case ERROR_MISSING_DEVICE_BINDING:
          callbackStatus = BluetoothCallbackStatus.ERROR_MISSING_DEVICE_BINDING;
          break;
        case ERROR_ALREADY_BOUND:
          callbackStatus = BluetoothCallbackStatus.ERROR_ALREADY_BOUND;
          break;
        case DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED:
          callbackStatus = BluetoothCallbackStatus.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED;
          break;
        case DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT:
          callbackStatus = BluetoothCallbackStatus.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT;
          break;
        case DEVICE_OUT_OF_RANGE:
          callbackStatus = BluetoothCallbackStatus.DEVICE_OUT_OF_RANGE;
          break;
        case DEVICE_NOT_REACHABLE:
          callbackStatus = BluetoothCallbackStatus.DEVICE_NOT_REACHABLE;
          break;
        case RSSI_DETECTED:
          callbackStatus = BluetoothCallbackStatus.RSSI_DETECTED;
          break;
        case RSSI_BELOW_THRESHOLD:
          callbackStatus = BluetoothCallbackStatus.RSSI_BELOW_THRESHOLD;
          break;
        case RSSI_DISCONNECTED:
          callbackStatus = BluetoothCallbackStatus.RSSI_DISCONNECTED;
          break;
        case SERVICE_COMM_ERROR:
          callbackStatus = BluetoothCallbackStatus.SERVICE_COMM_ERROR;
          break;
        case GENERATE_SESSION_PIN_SUCCESS:
          callbackStatus = BluetoothCallbackStatus.GENERATE_SESSION_PIN_SUCCESS;
          break;
        case GENERATE_SESSION_PIN_FAILURE:
          callbackStatus = BluetoothCallbackStatus.GENERATE_SESSION_PIN_FAILURE;
          break;
        // The status chosen here is never sent because of the return; only the isConnected update
        // above has an effect.
        case DEVICE_BINDING_CHANGE: {
          if (status.equals(BluetoothConnectionStatus.CONNECTED)) {
            callbackStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_ESTABLISHED;
          } else {
            callbackStatus = BluetoothCallbackStatus.DEVICE_CONNECTION_LOST;

          }
          return;
        }

        default:
          // Details not listed are not reported.
          return;
      }

      // Background mode always builds its own intent; foreground mode needs callbackIntent,
      // otherwise the event is only logged.
      if (isBackgroundService) {
        sendCallbackIntentToService(callbackStatus, namedDeviceName);
      } else {
        if (callbackIntent == null) {
          Logger.info("callback intent is null..");
          return;
        } else {

          sendCallbackIntent(callbackStatus, namedDeviceName);

        }
      }

    }

    @Override
    public void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi) {

      // Signal strength is broadcast directly, with no readiness check and no mapping.
      activityManager.sendProximityBroadcast(status, detail, rssi);

    }

    @Override
    public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {

      activityManager.sendScannedBLEBroadcast(detail, device);

    }

  }

  /**
   * Send the intent to show bluetooth response for check status and identity commands
   */
  private void sendCallbackIntent(BluetoothCallbackStatus callbackStatus, NamedBluetoothDevice device) {

    // callbackIntent must be non-null; both callers check it before calling.
    Logger.info("callback intent is: {}", activityContextForCallback);

    Intent cbIntent = (Intent) this.callbackIntent.clone();
    // action to perform on the callback
    cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS, callbackStatus);
    cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

    // Sent through activityContextForCallback rather than ctx.
    activityManager.sendIntent(activityContextForCallback, cbIntent);

  }

  private void sendCallbackIntentToService(BluetoothCallbackStatus callbackStatus, NamedBluetoothDevice device) {
    Logger.info("Send Bluetooth background intent service: {}", callbackStatus);

    // Builds a fresh intent aimed at BluetoothBackgroundService, so this path does not depend on
    // callbackIntent.
    Intent cbIntent = activityManager.buildIntent(IntentTypes.BLUETOOTH_CALLBACK,
      BluetoothBackgroundService.class);
    // action to perform on the callback
    cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_STATUS, callbackStatus);
    cbIntent = activityManager.addIntentData(cbIntent, IntentData.BLUETOOTH_NAMED_DEVICE, device);

    activityManager.sendIntentToBackgroundService(ctx, cbIntent);
  }

}
