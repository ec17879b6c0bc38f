/*
 * Holds the peer managers, plus a context and callback intent for browser authorization, and
 * leaves startService to subclasses. Both initialize and registerCallbackIntent write the context
 * field, so whichever runs last decides which context is kept.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;

public abstract class AuthorizeBrowserManager implements ManagerInterface {
  public static final String CREDENTIAL_ERROR = "cred_err";
  public static final String NFC_PROCESSING = "processing_nfc";

  protected BluetoothManager bluetoothManager = null;
  protected SmartCredentialManager smartCredentialManager = null;
  protected NotificationManager notificationManager = null;
  protected SettingsManager settingsManager = null;
  protected ActivityManager activityManager = null;

  /**
   * Stays null until registerCallbackIntent is called; it is kept for subclasses to launch after
   * authorization.
   */
  protected Intent cbIntent;
  protected Context context;

  @Override
  public void initialize(Context context) throws ManagerInitException {
    this.context = context;
  }

  @Override
  public void setPeers(BluetoothManager bluetoothManager, SmartCredentialManager smartCredentialManager, NotificationManager notificationManager, SettingsManager settingsManager, ActivityManager activityManager, NfcManager nfcManager) {
    this.bluetoothManager = bluetoothManager;
    this.smartCredentialManager = smartCredentialManager;
    this.notificationManager = notificationManager;
    this.activityManager = activityManager;
    this.settingsManager = settingsManager;
  }

  /**
   * Registers an intent to be launched after browser authorization is complete
   *
   * @param context  the context for the callback
   * @param cbIntent the callback intent
   */
  public void registerCallbackIntent(Context context, Intent cbIntent) {
    this.cbIntent = cbIntent;
    // This replaces the context stored by initialize, so the callback's context wins from here on.
    this.context = context;
  }

  /**
   * The delayRemoval flag is passed through to the subclass, which reports success as a boolean.
   */
  public abstract boolean startService(boolean delayRemoval);
}
