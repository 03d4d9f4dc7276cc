/*
 * Holds app-wide constants: activity request codes, a string resource id for the preference file
 * name, log tags, location tuning values, permission ranges, and key prefixes and suffixes.
 */
package com.caltelix.mia.utils;

import com.caltelix.mia.mia.R;

public class GlobalConstants {
    /**
     * The two request codes differ, so the permission request and the enable-location request can
     * be told apart when their results come back.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 171;
    public static final int ENABLE_LOCATION_REQUEST_CODE = 172;
    public static final int SHARED_PREFERENCE_FILE = R.string.preference_file_key;
    public static final String LAST_KNOW_LOCATION_KEY = "last_known_location";
    public static final String LOCATION_SERVICE_TAG = "Location Service";
    public static final String GPS_SERVICE_ENABLED_TAG = "GPS Service is ENABLED = ";

    public static final long KEY_RADIUS_OF_DETECTION = 1000;
    public static final long LOCATION_UPDATES_MIN_DISTANCE_INTERVAL_VAL = 20;
    /**
     * Integer arithmetic evaluates to 5000.
     */
    public static final long LOCATION_UPDATES_MIN_TIME_INTERVAL_VAL = 60 * 1000 / 12;

    public static final int PERMISSION_RANGE_IN_MINUTES = 30;
    public static final int PERMISSION_RANGE_IN_DAYS = 7;

    public static final String KEY_CRASHLYTICS_ENABLED = "CrashlyticsMIA";

    /**
     * Prefixes end with a colon and suffixes begin with one.
     */
    public static final String PREFIX_SECURE_AUTHORIZATION_SERVER = "authorization_server:";
    public static final String PREFIX_SECURE_RESOURCE_SERVER = "resource_server:";
    public static final String SUFFIX_SECURE_EXTERNAL_ID = ":extUserID";
    public static final String SUFFIX_SECURE_ONBOARDING = ":isOnboarded";
}
