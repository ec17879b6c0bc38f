package com.solrator.identityGuard.mobilesc.managers;

/**
 * The IntentType enum provides the list of known categories for the intent packages.
 * The category string of a field also serves as the unique id for the category of that
 * object.
 */
public enum IntentTypes {

  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   BLUETOOTH
  // /////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Bluetooth callback data
   */
  BLUETOOTH_CALLBACK(ActivityManager.BLUETOOTH_CALLBACK_CATEGORY),


  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   SECURITY CHALLENGES
  // /////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * The data passed with the intent for a security challenge notification
   */
  CHALLENGE_NOTIFICATION_DATA(ActivityManager.CHALLENGE_NOTIFICATION_CATEGORY),

  /**
   * Security challenge callback data
   */
  CHALLENGE_NOTIFICATION_CALLBACK(ActivityManager.CHALLENGE_CALLBACK_CATEGORY),

  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   SMART CREDENTIAL
  // /////////////////////////////////////////////////////////////////////////////////////////////

  REFRESH_IDENTITIES_CALLBACK(ActivityManager.REFRESH_IDENTITIES),

  /**
   * The data passed with the intent for a smart credential
   */
  SMART_CREDENTIAL_DATA(ActivityManager.SMART_CREDENTIAL_CATEGORY),

  /**
   * The data passed for smart credential activation callback, smart credential ID, error, status,
   * pin change.
   */
  SMART_CREDENTIAL_ACTIVATION_CALLBACK(ActivityManager.SMART_CREDENTIAL_ACTIVATION_CATEGORY),

  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   PIN OPERATIONS
  // /////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * The result of a PIN reset
   */
  PIN_RESET_CALLBACK(ActivityManager.PIN_OPERATION_RESET_CATEGORY),

  /**
   * The response of a PIN reset unblock challenge
   */
  PIN_RESET_UNBLOCK_CHALLENGE_RES_CALLBACK(ActivityManager.PIN_OPERATION_RESET_CHALLENGE_REPONSE_CATEGORY),

  /**
   * The data passed with the PIN auto reset intent
   */
  PIN_RESET_DATA(ActivityManager.PIN_OPERATION_RESET_AUTO_CATEGORY),

  /**
   * The data passed with the intent for PIN save
   */
  PIN_SAVE_CALLBACK(ActivityManager.PIN_OPERATION_SAVE_CATEGORY),

  /**
   * The data passed with the intent for PIN unblock callback.
   */
  PIN_UNBLOCK_CALLBACK(ActivityManager.PIN_OPERATION_UNBLOCK_CHALLENGE_CATEGORY),

  /**
   * Uses PIN_OPERATION_CATEGORY, which is distinct from the save, reset and unblock categories
   * above, so isIntentType keeps them apart.
   */
  PIN_DATA(ActivityManager.PIN_OPERATION_CATEGORY),

  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   NFC
  // /////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * The data passed with the intent
   */
  NFC_DATA(ActivityManager.NFC_CALLBACK_CATEGORY),

  /**
   * Intent category for re-creating alarms for renewal notifications
   */
  RENEW_LOCAL_NOTIFICATION(ActivityManager.RENEW_LOCAL_NOTIFICATION),

  /**
   * Intent category to poll the ZaldeDor license
   */
  POLL_ZALDEDOR_LICENSE(ActivityManager.POLL_ZALDEDOR_LICENSE),

  /**
   * Intent for PIN verification
   */
  VERIFY_PIN(ActivityManager.VERIFY_PIN),

  /**
   * Intent for PIN verification from the main screen
   */
  VERIFY_PIN_MAIN(ActivityManager.VERIFY_PIN_MAIN),

  /**
   * Intent for face recognition authentication
   */
  AUTH_FACE_RECOGNITION(ActivityManager.AUTH_FACE_RECOGNITION),

  // /////////////////////////////////////////////////////////////////////////////////////////////
  //   BROWSER AUTH
  // /////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * The data passed with the intent to authorize browser login
   */
  AUTH_BROWSER_DATA(ActivityManager.BROWSER_CALLBACK_CATEGORY),

  /**
   * Browser callback PIN verification data
   */
  AUTH_BROWSER_DATA_PIN(ActivityManager.BROWSER_CALLBACK_PIN_VERIFY),

  /**
   * The category for enabling biometrics.
   */
  ENABLE_BIO_METRICS(ActivityManager.ENABLE_BIO_METRICS);


  /**
   * Categories must be unique across values, because ActivityManager.isIntentType tells types
   * apart only by this string. The same string may also serve as an extra key, as
   * NFC_CALLBACK_CATEGORY does for IntentData.NFC_STATUS, since categories and extras do not
   * collide.
   */
  String category;

  /**
   * Creates a new intent type
   *
   * @param category - The values that represents the category of new intents
   */
  IntentTypes(String category) {
    this.category = category;
  }

  /**
   * Gets the category of the intent package
   *
   * @return - The category that defines the type of the intent
   */
  public String getCategory() {
    // buildIntent adds this with Intent.addCategory, and isIntentType tests it with hasCategory.
    return category;
  }
}
