/*
 * Reads and writes app settings in the default SharedPreferences of a Context held by a
 * process-wide singleton. Each getter fetches the SharedPreferences again on every call and reads
 * one key with a fixed fallback. Nothing is cached in this class, so a value written elsewhere is
 * seen at once. Only the historic-logs flag has a setter here.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrator.identityGuard.mobilesc.R;

public class PreferencesManager {

    /**
     * Key strings in the default SharedPreferences; renaming one leaves any value saved under the
     * old key unread, so the matching getter falls back to its default.
     */
    public final static String PIN_CATEGORY = "pref_key_pin_settings";
    public final static String CHANGE_PIN_PREF = "pref_key_change_pin";
    public final static String PIN_AUTOLOCK_PREF = "pref_key_pin_auto_lock";

    public final static String NOTIFICATION_SOUND = "pref_key_notification_sound";
    public final static String NOTIFICATION_VIBRATE = "pref_key_notification_vibrate";
    public final static String NOTIFICATION_LED = "pref_key_notification_led";

    public final static String ENABLE_LOGS = "pref_key_enable_logs";
    public final static String SEND_LOGS = "pref_key_send_logs";
    public final static String CLEAR_LOGS = "pref_key_clear_logs";
    public final static String CONFIRM_ACTIONS_PREF = "pref_key_confirm_actions";
    public final static String PIN_LOCK_PREF = "pref_key_pin_lock";
    public final static String FINGERPRINT_LOCK_PREF = "pref_key_fingerprint";
	public final static String FACE_RECOGNITION_LOCK_PREF = "pref_key_face";
    public final static String FINGERPRINT_STATUS_PREF = "pref_key_fingerprint_status";
	public final static String FACE_RECOGNITION_STATUS_PREF = "pref_key_face_status";
    public final static String NOTIFICATIONS_PREF = "pref_key_notifications";
    public final static String BIOMETRIC_CATEGORY = "pref_key_biometric_settings";
	public final static String CLEAR_FACE_DATA = "pref_key_clear_face";

    public final static String DEFAULT_IDENTITY_PREF = "pref_key_default_identity";


     public final static String GCM_DEVICE_ID = "pref_gcm_device_id";
     public final static String HISTORIC_LOG_REMOVED = "historic_logs_removed";

    public final static String USER_FACIAL_STRUCTURE = "pref_user_facial_structure";
    public final static String FACE_ATTEMPTS = "pref_face_attempts";
	public final static String FACE_PHI_UPDATED = "zaldeDor_updated";

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static PreferencesManager instance = null;
    private PreferencesManager(Context context) {
        m_context = context;
    }

    /**
     * The first context passed is kept for the life of the process; contexts given to later calls
     * are ignored.
     */
    public static PreferencesManager getInstance(Context context) {
        if(instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    private Context m_context;


    /**
     * Returns false until FACE_PHI_UPDATED has been stored as true.
     */
    public Boolean getZaldeDorPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(FACE_PHI_UPDATED, false);
    }

    // Settings preference functions
    public Boolean getPinLockPreference() {
        // Defaults to true, so PIN lock is on unless false has been stored.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(PIN_LOCK_PREF, true);
    }

    /**
     * Fingerprint and face locks both default to false, so they are off until enabled.
     */
    public Boolean getFingerprintPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(FINGERPRINT_LOCK_PREF, false);
    }
	public Boolean getFaceRecognitionPreference() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
		return settings.getBoolean(FACE_RECOGNITION_LOCK_PREF,false);
	}

    /**
     * Returns an empty string when no status has been stored.
     */
    public String getFingerprintStatusPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getString(FINGERPRINT_STATUS_PREF,"");
    }
	public String getFaceRecognitionStatusPreference() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
		return settings.getString(FACE_RECOGNITION_STATUS_PREF,"");
	}

    /**
     * Like PIN lock and notifications, confirmation defaults to true.
     */
    public Boolean getConfirmActionsPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(CONFIRM_ACTIONS_PREF, true);
    }

    public Boolean getNotificationsPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(NOTIFICATIONS_PREF, true);
    }

    /**
     * The fallback is read from the R.string.none resource on each call, so it follows the current
     * resource configuration.
     */
    public String getDefaultIdentityPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getString(DEFAULT_IDENTITY_PREF, m_context.getResources().getString(R.string.none));
    }


    public Boolean getHistoricLogsRemovedPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        return settings.getBoolean(HISTORIC_LOG_REMOVED, false);
    }

    /**
     * putBoolean takes a primitive, so a null argument fails with NullPointerException on
     * unboxing. apply() updates memory at once and writes to disk in the background without
     * reporting failure, so a following getHistoricLogsRemovedPreference already sees the new
     * value.
     */
    public void setHistoricLogsRemovedPreference(Boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(PreferencesManager.HISTORIC_LOG_REMOVED, value);
        edit.apply();
    }
}
