package com.solrator.identityGuard.mobilesc.managers;

/**
 * The various statuses that can be signalled to the user from the callback intent
 */
public enum BluetoothCallbackStatus {
  /**
   * Enum constants are Serializable, which matches the Serializable type that
   * IntentData.BLUETOOTH_STATUS declares for the status extra.
   */
  AUTO_CONNECT_DISABLED_FOR_CURRENT_IDENTITY,
  IDENTITY_NOT_USABLE,
  IDENTITY_NOT_ACTIVATED,
  FIPS_COMPLIANCE_CHECK_FAILURE,
  DEVICE_ALREADY_CONNECTED,                   // A device is already connected
  DEVICE_ALREADY_CONNECTED_TO_DIFFERENT_DEVICE,
  APDU_PROCESS_STARTED,
  APDU_PROCESS_COMPLETED,
  REFRESH_STATUS,
  DEVICE_CONNECTION_ESTABLISHED,              // Device is connected
  DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED,
  DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT,
  DEVICE_CONNECTION_LOST,
  DEVICE_OUT_OF_RANGE,                        // Device is out of range
  DEVICE_NOT_REACHABLE,
  BLUETOOTH_COMMAND_ERROR,
  BLUETOOTH_SESSION_EXPIRED,
  SERVICE_COMM_ERROR,
  RSSI_DETECTED,
  RSSI_BELOW_THRESHOLD,
  RSSI_DISCONNECTED,
  ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED,
  ERROR_MISSING_IDENTITY,
  ERROR_STARTING_AUTO_CONNECT,
  ERROR_MISSING_DEVICE_BINDING,
  ERROR_ALREADY_BOUND,
  SLEEP_MODE,

  /**
   * Success and failure of session PIN generation are two separate values rather than one status
   * with a flag.
   */
  GENERATE_SESSION_PIN_SUCCESS,
  GENERATE_SESSION_PIN_FAILURE
}
