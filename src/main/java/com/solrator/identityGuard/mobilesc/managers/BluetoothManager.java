package com.solrator.identityGuard.mobilesc.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;

import org.tinylog.Logger;

/**
 * The BluetoothManager abstract class provides the operation definitions for setting up and managing
 * Bluetooth devices connections.
 */
public abstract class BluetoothManager implements ManagerInterface {

  /**
   * Filled only by setPeers. Each peer stays null until it runs.
   */
  protected ActivityManager activityManager = null;
  protected SmartCredentialManager smartCredentialManager = null;
  /**
   * setPeers here does not assign nfcManager, so it stays null unless a subclass sets it.
   */
  protected NfcManager nfcManager = null;
  protected NotificationManager notificationManager = null;
  protected SettingsManager settingsManager = null;
  /**
   * Set together with activityContextForCallback by registerCallbackIntent. Both stay null until
   * then.
   */
  protected Intent callbackIntent;
  protected Context activityContextForCallback;

  /**
   * The bluetoothManager and nfcManager arguments are not stored by this class.
   */
  @Override
  public void setPeers(BluetoothManager bluetoothManager, SmartCredentialManager smartCredentialManager, NotificationManager notificationManager, SettingsManager settingsManager, ActivityManager activityManager, NfcManager nfcManager) {
    Logger.debug("Setting peers in manager");
    this.smartCredentialManager = smartCredentialManager;
    this.notificationManager = notificationManager;
    this.settingsManager = settingsManager;
    this.activityManager = activityManager;
  }

  /**
   * Holds a single callback. A later call replaces both the intent and its context, and passing
   * null clears them.
   */
  public void registerCallbackIntent(Context activityContextForCallback, Intent callbackIntent) {
    this.callbackIntent = callbackIntent;
    this.activityContextForCallback = activityContextForCallback;
  }

  /**
   * Starts the services used by the manager.
   *
   * @param context the ApplicationContext that services can use for getting resources
   */
  @Override
  public abstract void startServices(Context context);

  /**
   * Initializes the Bluetooth Manager
   *
   * @param ctx the context to interact with
   */
  @Override
  public abstract void initialize(Context ctx) throws ManagerInitException;

  /**
   * Registers the passed broadcast receiver to the Bluetooth Manager service
   *
   * @param receiver The broadcast receiver
   * @param filter   The filter action to use
   */
  public abstract void registerBroadcastReceiver(BroadcastReceiver receiver, String filter);

  /**
   * Unregisters the passed broadcast receiver from the Bluetooth Manager service
   *
   * @param receiver The broadcast receiver
   */
  public abstract void unregisterBroadcastReceiver(BroadcastReceiver receiver);

  /**
   * Enables or disable background service-level behaviors
   *
   * @param isBackgroundService - Whether we should consider this as a background service
   */
  public abstract void setBackgroundService(boolean isBackgroundService);

  /**
   * Gets if Bluetooth is available
   *
   * @return if Bluetooth is available on the device
   */
  public abstract boolean isBluetoothAvailable();

  /**
   * Gets if Bluetooth is currently enabled
   *
   * @return if the Bluetooth is enabled
   */
  public abstract boolean isBluetoothEnabled();

  /**
   * Gets if BLE is currently supported.
   *
   * @return if BLE is supported
   */
  public abstract boolean isBLESupported();

  /**
   * Checks if BLE is supported on the active platform
   *
   * @return if supported or not
   */
  public abstract boolean isBluetoothLESupported(Context ctx);

  /**
   * Gets if the paired device is a classic Bluetooth device
   *
   * @return if the device is classic
   */
  public abstract boolean isClassic(NamedBluetoothDevice namedBluetoothDevice);

  /**
   * Gets the paired Bluetooth devices
   *
   * @return A List of the Named Bluetooth objects
   */
  public abstract List<NamedBluetoothDevice> getPairedDevices();

  /**
   * Pairs devices
   */
  public abstract void pairDevices(Context ctx);

  /**
   * Sets the smart credential to use
   *
   * @param smartCredential the smart credential
   * @return whether it was set
   */
  public abstract boolean setSmartCredential(SmartCredential smartCredential);

  /**
   * Gets the smart credential that will be used for auto-connect.
   *
   * @return the auto-connect smart credential
   */
  public abstract SmartCredential getAutoConnectSmartCredential();

  /**
   * Sets the smart credential that will be used for auto-connect.
   *
   * @param smartCredential the auto-connect smart credential
   */
  public abstract void setAutoConnectSmartCredential(SmartCredential smartCredential);

  /**
   * Starts the auto connect service.
   */
  public abstract void startAutoConnect();

  /**
   * Stops the auto connect service.
   */
  public abstract void stopAutoConnect();

  /**
   * Gets the auto connect status
   *
   * @return The auto connect status
   */
  public abstract AutoConnectStatus getAutoConnectStatus();

  /**
   * Gets the available computers
   */
  public abstract void getComputers();

  /**
   * Disconnects the Bluetooth service
   */
  public abstract void disconnectService();

  /**
   * Gets the currently connected Bluetooth device
   *
   * @return The currently connected Bluetooth device
   */
  public abstract NamedBluetoothDevice getConnectedDevice();

  /**
   * Sets the recently connected device
   *
   * @param idToAssociate The recently connected device
   */
  public abstract void setRecentlyConnectedDevice(NamedBluetoothDevice idToAssociate);

  /**
   * Gets the recently connected Bluetooth device
   *
   * @return The recently connected Bluetooth device
   */
  public abstract NamedBluetoothDevice getRecentlyConnectedDevice();

  /**
   * Turns auto-connect on or off.
   */
  public abstract void setAutoConnectEnabled(boolean isEnabled);

  /**
   * Returns if auto-connect is enabled or not
   *
   * @return if auto-connect is enabled or not.
   */
  public abstract boolean isAutoConnectEnabled();

  /**
   * Gets if a device is connected.
   *
   * @return if a device is connected.
   */
  public abstract boolean isConnected();

  /**
   * Returns the device that's currently bound
   * Note: this may be a stored device object
   *
   * @return the device bound
   */
  public abstract NamedBluetoothDevice getBoundDevice();

  /**
   * Gets the stored devices
   *
   * @return the stored devices
   */
  public abstract List<NamedBluetoothDevice> getStoredDevices();

  /**
   * Checks to see if the passed device is in the store
   *
   * @param deviceName the name of the device to look for
   * @return if the device is stored.
   */
  public abstract boolean isDeviceInStore(String deviceName);

  /**
   * Adds the passed device to the store (if it's not already there)
   *
   * @param device the named device to store
   */
  public abstract void addDeviceToStore(NamedBluetoothDevice device);

  /**
   * Gets auto-disconnect threshold for a particular device.
   *
   * @param device the device that's connected
   */
  public abstract int getProximityDisconnect(NamedBluetoothDevice device);

  /**
   * Sets auto-disconnect threshold for a device
   *
   * @param device the device that's connected
   */
  public abstract void setProximityDisconnect(NamedBluetoothDevice device, int rssiValue);

  /**
   * Removes auto-disconnect for the named device, if applicable
   */
  public abstract void removeProximityDisconnect(final String name);

  /**
   * Connect to the passed bluetooth device
   *
   * @param context  the context used by the service to be launched
   * @param idToBind the device to connect to
   */
  public abstract void connectToDevice(Context context, NamedBluetoothDevice idToBind, boolean b);

  /**
   * Disconnects the currently connected bluetooth device
   */
  public abstract void disconnectDevice();

  /**
   * Remove a device from the store (if it's there)
   *
   * @param device - the name of the device to remove
   */
  public abstract void removeDeviceFromStore(String device);

  /**
   * Sets the connection status to disabled until the app restarts.
   *
   * @param isDisabled - the connection status
   */
  public abstract void setAutoConnectDisabledForSession(boolean isDisabled);

  /**
   * Starts monitoring the RSSI values
   *
   * @return whether it successfully started
   */
  public abstract boolean startMonitoring();

  /**
   * Stops monitoring the RSSI values
   */
  public abstract void stopMonitoring();

  /**
   * Stops searching for bluetooth devices
   */
  public abstract void stopSearch();

  /**
   * Enables monitoring the RSSI values
   * if connected
   * return value to be ignored if service has not started or no device is injected.
   */
  public abstract boolean enableRSSIMonitoring();

  /**
   * Disables monitoring the RSSI values
   */
  public abstract void disableRSSIMonitoring();

  /**
   * Gets the paired bluetooth device object for a given name (if found)
   *
   * @return the paired device
   */
  public abstract NamedBluetoothDevice getPairedDeviceByName(String deviceName);
}
