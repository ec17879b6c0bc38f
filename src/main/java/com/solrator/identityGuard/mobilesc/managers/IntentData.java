package com.solrator.identityGuard.mobilesc.managers;

import java.io.Serializable;

/**
 * The IntentData enum provides a list of data elements that can be associated with an intent.
 */
public enum IntentData {

  /**
   * Bluetooth status extra in callback data
   */
  BLUETOOTH_STATUS(ActivityManager.BLUETOOTH_STATUS_EXTRA, Serializable.class),

  /**
   * Bluetooth callback data.
   */
  BLUETOOTH_NAMED_DEVICE(ActivityManager.NAMED_DEVICE_BLUETOOTH_EXTRA, Serializable.class),

  /**
   * Smart credential name extra in callback data
   */
  SMART_CREDENTIAL_NAME(ActivityManager.SMART_CREDENTIAL_NAME_EXTRA, String.class),

  /**
   * Smart credential name extra for local notifications
   */
  SMART_CREDENTIAL_NAME_LOCAL_NOTIFICATION(ActivityManager.SMART_CREDENTIAL_NAME_LOCAL_NOTIFICATION_EXTRA, String.class),

  /**
   * Indicates if PIN change is requested
   */
  SMART_CREDENTIAL_PIN_CHANGE(ActivityManager.SMART_CREDENTIAL_ACTIVATION_PIN_CHANGE_EXTRA, Boolean.class),



  /**
   * Takes the non-hashed pin
   */
  SMART_CREDENTIAL_PIN(ActivityManager.SMART_CREDENTIAL_ACTIVATION_PIN_EXTRA, String.class),

  /**
   * Takes an smart credential activation error
   */
  SMART_CREDENTIAL_ACTIVATION_ERROR(ActivityManager.SMART_CREDENTIAL_ACTIVATION_ERROR_EXTRA, Serializable.class),

  /**
   * Provides the Security challenge data
   */
  SECURITY_CHALLENGE_DATA(ActivityManager.SECURITY_CHALLENGE_EXTRA, Serializable.class),

  /**
   * No Security challenge was polled
   */
  NO_POLLED_SECURITY_CHALLENGE(ActivityManager.NO_SECURITY_CHALLENGE_EXTRA, Boolean.class),

  /**
   * Security challenge status returned data
   */
  SECURITY_CHALLENGE_STATUS(ActivityManager.SECURITY_CHALLENGE_STATUS_EXTRA, Serializable.class),

  /**
   * Challenge hash algorithm
   */
  CHALLENGE_HASH_ALGORITHM(ActivityManager.INTENT_HASH_ALG, String.class),
  /**
   * Challenge instance ID
   */
  CHALLENGE_INSTANCE_ID(ActivityManager.INTENT_INSTANCE_ID, String.class),
  /**
   * Challenge transaction ID
   */
  CHALLENGE_TRANSACTION_ID(ActivityManager.INTENT_TXN_ID, String.class),

  /**
   * PIN unblock challenge data
   */
  PIN_UNBLOCK_DATA(ActivityManager.PIN_UNBLOCK_CHALLENGE_DATA_EXTRA, String.class),

  /**
   * PIN reset status
   */
  PIN_RESET_STATUS(ActivityManager.PIN_RESET_STATUS_EXTRA, Boolean.class),

  /**
   * PIN save status
   */
  PIN_SAVE_STATUS(ActivityManager.PIN_SAVE_STATUS_EXTRA, Boolean.class),

  /**
   * PIN save status from the change PIN screen
   */
  PIN_SAVE_FROM_CHANGE_PIN_SCREEN(ActivityManager.PIN_CHANGE_STATUS_EXTRA, Boolean.class),

  /**
   * PIN value
   */
  PIN_OLD_VALUE(ActivityManager.OLD_PIN_EXTRA, String.class),

  /**
   * Remaining PIN attempts
   */
  PIN_ATTEMPTS_REMAINING(ActivityManager.PIN_ATTEMPTS_REMAINING, Integer.class),

  /**
   * Proximity disconnect status data
   */
  PROXIMITY_STATUS(ActivityManager.PROXIMITY_STATUS, Serializable.class),

  /**
   * Proximity disconnect distance value
   */
  PROXIMITY_VALUE(ActivityManager.PROXIMITY_VALUE, Integer.class),

  /**
   * NFC intent data
   */
  NFC_STATUS(ActivityManager.NFC_CALLBACK_CATEGORY, String.class),

  /**
   * Intent data value denoting the SC action.
   */
  SMART_CREDENTIAL_ACTION(ActivityManager.SMART_CREDENTIAL_ACTION, String.class),

  /**
   * PIN value
   */
  PIN_NEW_VALUE(ActivityManager.PIN_NEW, String.class),

  /**
   * The smart credential identity.
   */
  IDENTITY(ActivityManager.IDENTITY, Serializable.class),

  /**
   * The profile provider URL.
   */
  PROVIDER_URL(ActivityManager.PROVIDER_URL, String.class),

  /**
   * Whether notifications are enabled.
   */
  NOTIFICATIONS_ENABLED(ActivityManager.NOTIFICATIONS_ENABLED, Boolean.class),

  /**
   * Callback Intent.
   */
  CALL_BACK_INTENT(ActivityManager.CALL_BACK_INTENT, Serializable.class),

  /**
   * Registration password.
   */
  REG_PASSWORD(ActivityManager.REG_PASSWORD, String.class),

  /**
   * Smart credential ID extra.
   */
  SMART_CREDENTIAL_ID(ActivityManager.SMART_CREDENTIAL_ID, String.class),

  /**
   * Smart credential register URL extra.
   */
  SMART_CREDENTIAL_REG_URL(ActivityManager.SMART_CREDENTIAL_REG_URL, String.class),

  /**
   * Smart credential serial number extra.
   */
  SMART_CREDENTIAL_SERIAL_NUM(ActivityManager.SMART_CREDENTIAL_SERIAL_NUM, String.class),

  /**
   * Whether face recognition is licensed
   */
  FACE_LICENSED(ActivityManager.FACE_LICENSED_EXTRA, Boolean.class),

  /**
   * PIN status
   */
  PIN_STATUS(ActivityManager.PIN_STATUS_EXTRA, Boolean.class),

  /**
   * Browser callback public key
   */
  BROWSER_CALLBACK_PUBLICKEY(ActivityManager.BROWSER_CALLBACK_PUBLICKEY, String.class),

  /**
   * Browser callback type
   */
  BROWSER_CALLBACK_TYPE(ActivityManager.BROWSER_CALLBACK_TYPE, String.class),

  /**
   * Bluetooth callback data connectionDetail.
   */
  CONNECTION_DETAIL(ActivityManager.CONNECTION_DETAIL, Serializable.class),

  /**
   * Whether face recognition is enabled.
   */
  FACE_ENABLED(ActivityManager.FACE_ENABLED, Boolean.class),

  /**
   * Is on login callback intent data
   */
  IS_ON_LOGON(ActivityManager.BROWSER_CALLBACK_IS_ON_LOGIN, Boolean.class),

  /**
   * Is Biometric login callback intent data
   */
  IS_BIOMETRIC_LOGON(ActivityManager.IS_BIOMETRIC_LOGON, Boolean.class),

  /**
   * The lone semicolon ends the constant list, so a new entry can be added above it without
   * editing the previous line's comma.
   */
  ;


  /**
   * Keys should stay distinct across entries, since two entries sharing a key would overwrite each
   * other in one intent. A key may reuse a category string, as NFC_STATUS does with the NFC
   * category, because extras and categories are kept apart.
   */
  String extraKey;
  /**
   * The ActivityManager getters compare this with equals. It must be exactly String, Boolean,
   * Integer, Long or Serializable.class. Any other class, even a Serializable subtype, makes every
   * getter return null for the entry.
   */
  Class dataType;

  /**
   * Creates a new intent data
   *
   * @param extraKey - The extra key value
   * @param dataType - The defined class type of the data value
   */
  IntentData(String extraKey, Class dataType) {
    this.extraKey = extraKey;
    this.dataType = dataType;
  }

  /**
   * Gets the value of the extra key
   *
   * @return - The extra key used to pass the data in
   */
  public String getExtraKey() {
    return extraKey;
  }

  /**
   * Gets the defined class type of the data value
   *
   * @return - The data type
   */
  public Class getDataType() {
    // Compared by identity of the class object, not by assignability.
    return dataType;
  }
}
