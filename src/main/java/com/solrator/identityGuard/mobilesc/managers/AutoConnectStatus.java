package com.solrator.identityGuard.mobilesc.managers;

/**
 * The various statuses of the BluetoothManager auto connect
 */
public enum AutoConnectStatus {
  ENABLED,
  /**
   * Plain DISABLED carries no cause; each other DISABLED value names one.
   */
  DISABLED,
  DISABLED_BY_USER_ACTION,
  DISABLED_UNTIL_APP_RESTART,
  DISABLED_BY_CURRENT_SMART_CREDENTIAL,
  DISABLED_BY_CURRENT_DEVICE_CONNECTION
}
