package com.solrator.identityGuard.mobilesc.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.tinylog.Logger;

/**
 * The ActivityManager abstract class provides the definitions for all of the operations for
 * navigation, activities and broadcast messages in the SDK app.
 *
 */
public abstract class ActivityManager implements ManagerInterface {

  /**
   * Bluetooth callback intent category
   */
  public static final String BLUETOOTH_CALLBACK_CATEGORY = "btcb";

  /**
   * Broadcast action for a scanned BLE peripheral
   */
  public static final String BLE_SCANNED_PERIPHERAL_BROADCAST = "com.solrator.ble.peripheral";

  /**
   * No IntentTypes value maps to this category, so buildIntent and isIntentType cannot produce or
   * test it. It can only be used through Intent.addCategory and hasCategory directly.
   */
  public static final String GENERIC_CATEGORY = "ongoing";

  /**
   * Intent category for face recognition authentication
   */
  public static final String AUTH_FACE_RECOGNITION = "afr";

  /**
   * Intent category for enabling biometrics
   */
  public static final String ENABLE_BIO_METRICS = "enb";

  /**
   * Intent category for the intent data on browser authentication
   */
  public static final String BROWSER_CALLBACK_CATEGORY = "bcc";
  /**
   * Intent category for the browser authentication PIN verification
   */
  public static final String BROWSER_CALLBACK_PIN_VERIFY = "ceb";
  /* used to specify if a user authorised the use of a credential for a particular browser login */
  public static final String BROWSER_AUTHORIZED_YES = "yes";
  /**
   * Paired with BROWSER_AUTHORIZED_YES. Both are plain strings, so a receiver has to compare
   * against these exact values.
   */
  public static final String BROWSER_AUTHORIZED_NO = "no";
  /**
   * Extra key read through IntentData.BROWSER_CALLBACK_PUBLICKEY, which declares it a String, so a
   * missing value reads back as null.
   */
  public static final String BROWSER_CALLBACK_PUBLICKEY = "bcpk";
  /**
   * Extra key for IntentData.BROWSER_CALLBACK_TYPE, also declared as a String.
   */
  public static final String BROWSER_CALLBACK_TYPE = "bct";
  /**
   * Extra key for IntentData.IS_ON_LOGON, declared Boolean, so a missing value reads back as
   * false.
   */
  public static final String BROWSER_CALLBACK_IS_ON_LOGIN = "bcol";
  public static final String BROWSER_AUTHORIZED_FOREGROUND_ACTION = "BROWSER_DIALOG";

  /**
   * Value set in the status extra of the intent
   */
  public static final String BLUETOOTH_STATUS_EXTRA = "btstatusxtra";

  /**
   * Extra key for IntentData.CONNECTION_DETAIL, declared Serializable, so the stored object must
   * be Serializable or addIntentData drops it.
   */
  public static final String CONNECTION_DETAIL = "btconnDetl";

  /**
   * Actions for the identities tab, see navigateToIdentitiesTab
   */
  public static final String ACTION_REGISTER = "REGISTER";
  /**
   * Like ACTION_REGISTER, these are values for the tabAction argument of navigateToIdentitiesTab.
   */
  public static final String ACTION_UPDATE = "UPDATE";
  public static final String ACTION_ACTIVATE = "ACTIVATE";
  public static final String ACTION_EDIT = "EDIT";
  public static final String ACTION_FORCE_UPDATE_SSM = "FORCE_UPDATE";

  /**
   * Bluetooth named device.
   */
  public static final String NAMED_DEVICE_BLUETOOTH_EXTRA = "nameddevicebtextra";

  /**
   * NFC callback intent category
   */
  public static final String NFC_CALLBACK_CATEGORY = "nfccc";

  /**
   * NFC call back intent extra.
   */
  public static final String NFC_DATA_EXTRA = "nameddevicebtextra";

  /**
   * Proximity broadcast action
   */
  public static final String PROXIMITY_BROADCAST = "com.solrator.proximity";
  /**
   * Proximity broadcast category
   */
  public static final String PROXIMITY_DISCONNECT_CATEGORY = "pdcat";
  /**
   * Intent extra data for the proximity status.
   */
  public static final String PROXIMITY_STATUS = "statuspd";
  /**
   * Intent extra data for the proximity value
   */
  public static final String PROXIMITY_VALUE = "proxval";

  /**
   * Security challenges broadcast action
   */
  public static final String SECURITY_CHALLENGE_BROADCAST = "com.solrator.securitychallenge";
  /**
   * Security challenges broadcast category
   */
  public static final String CHALLENGE_CALLBACK_CATEGORY = "challcbcat";
  /**
   * Security challenges broadcast callback intent extra
   */
  public static final String CALL_BACK_INTENT = "callbackintent";
  /**
   * Intent extra data for the security challenge
   */
  public static final String SECURITY_CHALLENGE_STATUS_EXTRA = "secchalxtra_state";
  /**
   * Extra key for IntentData.SECURITY_CHALLENGE_DATA, read back with getIntentSerializableData.
   */
  public static final String SECURITY_CHALLENGE_EXTRA = "secchalxtra";
  /**
   * Extra key for IntentData.NO_POLLED_SECURITY_CHALLENGE, a Boolean, so an absent extra reads as
   * false.
   */
  public static final String NO_SECURITY_CHALLENGE_EXTRA = "nosecchalxtra";
  /**
   * Challenge notification category
   */
  public static final String CHALLENGE_NOTIFICATION_CATEGORY = "challenge notification";

  /**
   * Smart credential action and related categories
   */
  public static final String SMART_CREDENTIAL_ACTION = "sca";
  /**
   * Category string behind IntentTypes.SMART_CREDENTIAL_DATA.
   */
  public static final String SMART_CREDENTIAL_CATEGORY = "sccat";
  /**
   * Extra key for IntentData.SMART_CREDENTIAL_NAME. The local notification variant uses its own
   * key, so both can sit in one intent.
   */
  public static final String SMART_CREDENTIAL_NAME_EXTRA = "scname";
  public static final String SMART_CREDENTIAL_NAME_LOCAL_NOTIFICATION_EXTRA = "scnamelocal";

  /**
   * Smart credential activation callback data
   */
  public static final String SMART_CREDENTIAL_ACTIVATION_CATEGORY = "scacresutl";
  /**
   * In IntentData the error extra is Serializable, the PIN extra is a String and the PIN change
   * flag is a Boolean.
   */
  public static final String SMART_CREDENTIAL_ACTIVATION_ERROR_EXTRA = "scaee";
  public static final String SMART_CREDENTIAL_ACTIVATION_PIN_EXTRA = "scpin";
  public static final String SMART_CREDENTIAL_ACTIVATION_PIN_CHANGE_EXTRA = "pinchange";

  /**
   * PIN operation related action and categories
   */
  public static final String PIN_OPERATION_CATEGORY = "pinop";
  /**
   * Each of these category strings backs one IntentTypes value. They must stay distinct, because
   * isIntentType matches on the category alone.
   */
  public static final String PIN_OPERATION_SAVE_CATEGORY = "pinsave";
  public static final String PIN_OPERATION_RESET_CATEGORY = "pinresetop";
  public static final String PIN_OPERATION_RESET_CHALLENGE_REPONSE_CATEGORY = "pinresetunblockchallngereponse";
  public static final String PIN_OPERATION_RESET_AUTO_CATEGORY = "pinresetauto";
  /**
   * The status extras are Boolean in IntentData, so getIntentBooleanData returns false both for a
   * failure and for a missing extra.
   */
  public static final String PIN_SAVE_STATUS_EXTRA = "pinsavesuccess";
  public static final String PIN_RESET_STATUS_EXTRA = "prsuccess";
  /**
   * Declared Integer in IntentData. A missing value reads back as 0, the same as no attempts left.
   */
  public static final String PIN_ATTEMPTS_REMAINING = "pinattemptsgoing";
  public static final String PIN_CHANGE_STATUS_EXTRA = "pinsavefromchange";
  /**
   * OLD_PIN_EXTRA and PIN_NEW back the String entries PIN_OLD_VALUE and PIN_NEW_VALUE. A missing
   * one reads as null.
   */
  public static final String OLD_PIN_EXTRA = "oldpin";
  public static final String PIN_NEW = "new_pin";

  /**
   * PIN operation for un-blocking related constants
   */
  public static final String PIN_UNBLOCK_CHALLENGE_DATA_EXTRA = "challenge_data";
  /**
   * Category for IntentTypes.PIN_UNBLOCK_CALLBACK. The challenge data itself travels as a String
   * under PIN_UNBLOCK_CHALLENGE_DATA_EXTRA.
   */
  public static final String PIN_OPERATION_UNBLOCK_CHALLENGE_CATEGORY = "poucc";

  /**
   * Smart credential intent, extra value for smart credential instance ID
   */
  public static final String SMART_CREDENTIAL_ID = "scid";

  /**
   * Smart credential intent, extra value for smart credential register url
   */
  public static final String SMART_CREDENTIAL_REG_URL = "regurl";

  /**
   * Smart credential intent, extra value for smart credential serial number
   */
  public static final String SMART_CREDENTIAL_SERIAL_NUM = "serialnum";

  /* /////////////////////////////////////////////////////////////////////////////////////////////
      IDENTITY RESET
   */// /////////////////////////////////////////////////////////////////////////////////////////////
  public static final String INTENT_INSTANCE_ID = "instanceid";
  /**
   * These keys back IntentData.CHALLENGE_HASH_ALGORITHM and CHALLENGE_TRANSACTION_ID, both
   * Strings. INTENT_INSTANCE_ID backs CHALLENGE_INSTANCE_ID.
   */
  public static final String INTENT_HASH_ALG = "hashalg";
  public static final String INTENT_TXN_ID = "txnid";

  /**
   * PIN status extra data.
   */
  public static final String PIN_STATUS_EXTRA = "pinStatus";
  /**
   * Smart credential identity object.
   */
  public static final String IDENTITY = "identity";

  /**
   * Provider URL for the current identity.
   */
  public static final String PROVIDER_URL = "prvdrurl";

  /**
   * Setting indicating if notifications are enabled.
   */
  public static final String NOTIFICATIONS_ENABLED = "notifyEnabled";

  /**
   * Intent extra indicating if face recognition is licensed.
   */
  public static final String FACE_LICENSED_EXTRA = "faceLicensed";

  /**
   * Registration password extra data.
   */
  public static final String REG_PASSWORD = "regpwd";

  /**
   * Intent category for refreshing identities.
   */
  public static final String REFRESH_IDENTITIES = "refreshids";
  /**
   * Intent category for re-creating alarms for renewal notifications
   */
  public static final String RENEW_LOCAL_NOTIFICATION = "rln";
  /**
   * Intent category to indicate polling the face phi license
   */
  public static final String POLL_ZALDEDOR_LICENSE = "pfl";

  /**
   * Intent category for PIN verification
   */
  public static final String VERIFY_PIN = "vp";
  /**
   * Intent category for PIN verification from the main screen
   */
  public static final String VERIFY_PIN_MAIN = "vpMain";


  /**
   * Intent extra indicating a biometric login.
   */
  public static final String IS_BIOMETRIC_LOGON = "bml";

  /**
   * Intent extra indicating if face recognition is enabled.
   */
  public static final String FACE_ENABLED = "faceEnabled";
  /**
   * Number of days in advance to declare that the certificate/credential is expiring soon
   */
  public static final int[] REMINDER_DAYS = {15, 10, 5, 4, 3, 2, 1};

  /**
   * buildIntent uses this as the package context of every new intent. This class never assigns it,
   * so buildIntent cannot work until a subclass sets it.
   */
  protected Context ctx;
  /**
   * The peers are filled only by setPeers and stay null until it is called.
   */
  protected BluetoothManager bluetoothManager = null;
  protected SmartCredentialManager smartCredentialManager = null;
  protected NotificationManager notificationManager = null;
  protected SettingsManager settingsManager = null;
  protected ActivityManager activityManager = null;

  /**
   * Called to initialize the manager.
   *
   * @param context - The context to initialize the manager with
   * @throws ManagerInitException - When the requested manager cannot be initialized
   */
  @Override
  public abstract void initialize(Context context) throws ManagerInitException;

  /**
   * The nfcManager argument is not kept by this class.
   */
  @Override
  public void setPeers(BluetoothManager bluetoothManager, SmartCredentialManager smartCredentialManager, NotificationManager notificationManager, SettingsManager settingsManager, ActivityManager activityManager, NfcManager nfcManager) {
    this.bluetoothManager = bluetoothManager;
    this.smartCredentialManager = smartCredentialManager;
    this.notificationManager = notificationManager;
    this.settingsManager = settingsManager;
    this.activityManager = activityManager;
  }

  /**
   * Starts the services used by the manager; does nothing by default.
   *
   * @param context the ApplicationContext that services can use for getting resources
   */
  @Override
  public void startServices(Context context) {
  }
  /**
   * Initiates an existing activity. Puts extra data to the intent and passes current activity's intent data before
   * calling this function.
   *
   * @param act    - The context to start the activity from
   * @param intent - The intent to be sent
   */
  public abstract void sendIntent(Context act, Intent intent);

  /**
   * Starts the activity of the intent as a new task, from outside an activity.
   *
   * @param ctx    - The context to start the activity from
   * @param intent - The intent to be sent
   */
  public void sendIntent_OutsideActivity(Context ctx, Intent intent) {
    Logger.debug("Sending intent: {}", intent.toString());
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    // setFlags replaces any flags already on the intent rather than adding to them.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
  }

  /**
   * Sends an intent to the background service that corresponds to the passed manager's context.
   *
   * @param context The context to use.
   * @param intent  The intent to send to the background service.
   */
  public abstract void sendIntentToBackgroundService(Context context, Intent intent);

  /**
   * Initializes the passed activity as the owning activity, and registers
   * any required manager resources (e.g. - Bluetooth Manager)
   *
   * @param ourContext The context to initialize with
   */
  public abstract void navigateToActiveActivity(Context ourContext, Class activityClass);

  /**
   * Launches the identity editor screen
   */
  public abstract void navigateToIdentityEditActivity(SmartCredential sc);

  /**
   * Gets a new intent, with the passed category for the passed activity
   *
   * @param intentType    - The intent type
   * @param activityClass - The Class type of the activity being built
   * @return the intent
   */
  public Intent buildIntent(IntentTypes intentType, Class activityClass) {
    // This is an explicit intent bound to activityClass. The category only tags it so that
    // isIntentType can recognise it later.
    Intent intent = new Intent(ctx, activityClass);
    intent.addCategory(intentType.getCategory());
    return intent;
  }

  /**
   * Is the intent of the passed intent type
   *
   * @param intent     the intent
   * @param intentType - The desired type
   * @return that it is
   */
  public boolean isIntentType(Intent intent, IntentTypes intentType) {
    // Matches on category only, so two IntentTypes sharing a category string could not be told
    // apart. An intent carrying several categories matches each of them.
    return intent.hasCategory(intentType.getCategory());
  }

  /**
   * Is the intent of the action_viewer type
   *
   * @param intent - The intent to check
   * @return that it is
   */
  public abstract boolean isActionViewIntent(Intent intent);

  /**
   * Sets data in the passed intent
   *
   * @param intent     - The intent to add the data to
   * @param intentData - The data
   * @param value      - The value
   * @return - The intent with the data added
   */
  public Intent addIntentData(Intent intent, IntentData intentData, Object value) {
    // The specific types are checked before the general Serializable one
    if (value instanceof String) {
      intent.putExtra(intentData.getExtraKey(), (String) value);
    } else if (value instanceof Boolean) {
      intent.putExtra(intentData.getExtraKey(), (Boolean) value);
    } else if (value instanceof Integer) {
      intent.putExtra(intentData.getExtraKey(), (Integer) value);
    } else if (value instanceof Serializable) {
      // A Long also satisfies this test, so it is stored as a Serializable extra here.
      intent.putExtra(intentData.getExtraKey(), (Serializable) value);
    } else if (value instanceof Long) {
      intent.putExtra(intentData.getExtraKey(), (Long) value);
    }

    // A null value, or one of any other type, adds nothing and raises no error. The declared type
    // of intentData is not checked, so a mismatched value is stored but its typed getter then
    // returns the default.
    return intent;
  }

  /**
   * Sets the action for the passed intent
   *
   * @param intent - The intent
   * @param action - The action
   * @return - The intent with the added action
   */
  public Intent addIntentAction(Intent intent, String action) {
    intent.setAction(action);
    return intent;
  }

  /**
   * Retrieves an android boolean type object out of the intent using the passed intent data
   *
   * @param intent     - The intent containing the data
   * @param intentData - The desired intent data
   * @return - The android type
   */
  public Boolean getIntentBooleanData(Intent intent, IntentData intentData) {
    // Null means intentData is not declared Boolean. A Boolean key with no extra reads as false,
    // not null.
    if (!intentData.getDataType().equals(Boolean.class)) {
      return null;
    }
    return intent.getBooleanExtra(intentData.getExtraKey(), false);
  }

  /**
   * Retrieves an android string type object out of the intent using the passed intent data
   *
   * @param intent     - The intent containing the data
   * @param intentData - The desired intent data
   * @return - The android type
   */
  public String getIntentStringData(Intent intent, IntentData intentData) {
    // Null here means either a key not declared String or a missing extra, and the two cannot be
    // told apart.
    if (!intentData.getDataType().equals(String.class)) {
      return null;
    }
    return intent.getStringExtra(intentData.getExtraKey());
  }

  /**
   * Retrieves an android int type object out of the intent using the passed intent data
   *
   * @param intent     - The intent containing the data
   * @param intentData - The desired intent data
   * @return - The android type
   */
  public Integer getIntentIntegerData(Intent intent, IntentData intentData) {
    // A missing Integer extra reads as 0. Null is returned only for a key not declared Integer.
    if (!intentData.getDataType().equals(Integer.class)) {
      return null;
    }
    return intent.getIntExtra(intentData.getExtraKey(), 0);
  }

  /**
   * Retrieves an android long type object out of the intent using the passed intent data
   *
   * @param intent     - The intent containing the data
   * @param intentData - The desired intent data
   * @return - The android type
   */
  public Long getIntentLongData(Intent intent, IntentData intentData) {
    // Only an entry declared exactly Long.class passes this check. None of the IntentData values
    // is, so this returns null for each of them.
    if (!intentData.getDataType().equals(Long.class)) {
      return null;
    }
    return intent.getLongExtra(intentData.getExtraKey(), 0);
  }

  /**
   * Retrieves an serializable type object out of the intent using the passed intent data
   *
   * @param intent     - The intent containing the data
   * @param intentData - The desired intent data
   * @return - The android type
   */
  public Serializable getIntentSerializableData(Intent intent, IntentData intentData) {
    // The check is for Serializable.class exactly. Entries declared String or Boolean return null
    // here, even though those types are Serializable.
    if (!intentData.getDataType().equals(java.io.Serializable.class)) {
      return null;
    }
    return intent.getSerializableExtra(intentData.getExtraKey());
  }

  /**
   * Registers a broadcast receiver for the specified action
   *
   * @param receiver - The receiver to register
   * @param action   - The action to be received
   */
  public abstract void registerBroadcast(BroadcastReceiver receiver, String action);

  /**
   * Registers a broadcast receiver for receiving security challenges responses
   *
   * @param receiver - The receiver to register
   */
  public abstract void registerSecurityChallengeBroadcast(BroadcastReceiver receiver);

  /**
   * Un-registers a broadcast receiver
   *
   * @param receiver - The receiver to un-register
   */
  public abstract void unregisterBroadcast(BroadcastReceiver receiver);

  /**
   * Un-registers a broadcast receiver for security challenge responses
   *
   * @param receiver - The receiver to un-register
   */
  public abstract void unregisterSecurityChallengeBroadcast(BroadcastReceiver receiver);

  /**
   * Sends a broadcast message
   *
   * @param action   - The action to be sent
   * @param category - The category of the announcement
   * @param message  - A String intent parameter
   */
  public abstract void sendBroadcast(String action, String category, String message);

  /**
   * Signals any listeners of a proximity disconnect event
   *
   * @param status      - The proximity status
   * @param connDetails - The connection details
   * @param value       - The proximity value
   */
  public abstract void sendProximityBroadcast(BluetoothConnectionStatus status, BluetoothConnectionDetail connDetails, int value);

  /**
   * Sends the scanned BLE intent data to any listeners
   *
   * @param scanResult - The scan result
   * @param device     - The device scanned
   */
  public abstract void sendScannedBLEBroadcast(BluetoothConnectionDetail scanResult, NamedBluetoothDevice device);

  /**
   * Launches the application help screens
   */
  public abstract void launchHelpActivity();

  /**
   * Launches the application settings screen
   */
  public abstract void launchSettingsActivity();

  /**
   * Navigates the application to one of the identity tabs
   *
   * @param ctx         - The context to switch activities from
   * @param tabAction   - The action to do on the tab, one of the ACTION_* fields
   * @param indentityId - The id of the entity on which the action is going to be done on
   */
  public abstract void navigateToIdentitiesTab(Context ctx, String tabAction, String indentityId);

  /**
   * Jumps to the "Security Challenges" tab in the entity tab screen
   */
  public abstract void navigateToSecurityChallengesTab();

  /**
   * Navigates to the register activity
   * to register the current smart credential URL.
   *
   * @param ctx the context to from which to navigate.
   */
  public abstract void navigateToIdentityRegister(Context ctx, SmartCredential sc);

  /**
   * Sets alarms for checking for renewal expiration and sends broadcast intent
   *
   * @param timeInMillis - a list of dates for which alarms are set
   */
  public abstract void registerAlarmBroadcast(List<Date> timeInMillis, String identityId);

  /**
   * Cancels the associated alarms for all of the certificate and credential renewals
   */
  public abstract void cancelAllRenewalAlarmNotifications();

  /**
   * Cancels the associated alarms for certificate and credential renewals for the given identity
   *
   * @param identityId - entity/identity id for which to cancel alarms for
   */
  public abstract void cancelRenewalAlarmForIdentity(String identityId);
}
