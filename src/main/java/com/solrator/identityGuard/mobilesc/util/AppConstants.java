/*
 * Shared constants: a display date pattern, a help link, the SharedPreferences key strings for
 * biometric enrolment, attempt counts and lockout timers, the attempt limits, and two enums.
 * BrowserType maps numeric string codes to browser names through a lookup table that is filled
 * once when the enum class loads, and BrowserAccessError lists the failure kinds of a browser
 * access push.
 */
package com.solrator.identityGuard.mobilesc.util;

import java.util.HashMap;
import java.util.Map;

public class AppConstants {
    /**
     * Year-month-day, then the hour on a 12-hour clock with no leading zero, minutes and an AM/PM
     * marker.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd h:mm a";

    public static final String HELP_LINK = "http://www.solrator.com/mobile/info/help/mobilesc/android/Default.htm";

    //Preference key values to save/restore user facial structure
    public static final String USER_FACIAL_STRUCTURE = "user_facial_structure";
    /**
     * Only these string values are written to storage, so changing one leaves any value already
     * saved under the old key unread.
     */
    public static final String ZALDEDOR_AUTH_ENABLED = "zaldedor_auth_enabled";
    public static final String FINGERPRINT_AUTH_ENABLED = "fingerprint_auth_enabled";
    public static final String FINGERPRINT_ATTEMPTS_REMAINING = "fingerprint_attempts_remaining";
    public static final String FACE_ATTEMPTS_REMAINING = "face_attempts_remaining";
    public static final String CAPTURE_TIME_WHEN_COUNTDOWN_STARTED = "capture_time_when_countdown_started";
    public static final String CLOSE_APP_WHEN_LOCK_SECONDS_REMAINING = "close_app_when_lock_remaining";
    public static final String FINGERPRINT_LOCK_SECONDS_REMAINING = "fingerprint_lock_remaining";
    public static final String FACE_LOCK_SECONDS_REMAINING = "face_lock_remaining";
    public static final String AUTHENTICATOR_TYPE_WHEN_APP_KILLED = "authenticator_type_when_app_killed";
    public static final String BIOMETRICS_ENABLED_PROMPT_ASKED = "biometrics_enabled_prompt_asked";
    public static final String BIOMETRICS_ENABLED_PROMPT_NOT_RESPONDED = "biometrics_enabled_prompt_not_responded";
    public static final String FCM_DEVICE_ID = "pref_fcm_device_id";

    //Number of attempts user can make before being lockout out from fingerprint biometric
    public static final int MAX_FINGERPRINT_ATTEMPTS = 5;
    //Number of attempts user can make before being locked out from face biometric
    public static final int MAX_FACE_ATTEMPTS = 5;

    /**
     * Each constant carries a numeric code held as a string, from "0" to "5".
     */
    public enum BrowserType {
        CHROME("0"),
        FIREFOX("1"),
        IE("2"),
        EDGE("3"),
        SAFARI("4"),
        OTHER("5");

        /**
         * Filled by the static block below, which runs after all constants exist, so every code is
         * present before getName can be called.
         */
        private static final Map<String, String> lookup = new HashMap<>();

        static {
            for (BrowserType browser : BrowserType.values()) {
                lookup.put(browser.getTypeCode(), browser.toString());
            }
        }

        private String typeCode;

        BrowserType(String typeCode) {
            this.typeCode = typeCode;
        }

        @Override
        public String toString() {
            // The constant names are already upper case, so this returns the plain name, for
            // example "CHROME".
            return this.name().toUpperCase();
        }

        public String getTypeCode() {
            return typeCode;
        }

        /**
         * Looks up a code string, for example "1" gives "FIREFOX"; an unknown code or null returns
         * null.
         */
        public static String getName(String type) {
            return lookup.get(type);
        }
    }

    /**
     * Enum for types of errors that might occur in a browser access push flow.
     */
    public static enum BrowserAccessError {
        USER_REJECTED_REQUEST,
        PIN_BLOCKED,
        PIN_PROMPT_TIMED_OUT;
    }
}
