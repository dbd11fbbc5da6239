/*
 * Holds the SDK's settings as static fields that ECSDK reads and writes, some directly through
 * package access. Of the setters shown here, only enableDevApi also saves its value to
 * preferences. All other values live in memory and return to their initializers on each process
 * start, which is why initialize reloads USE_DEV_API and IS_DEBUG from preferences.
 */
package com.dorrono.ecsdk;

import android.content.Context;

import com.dorrono.ecsdk.utils.ECPreferenceManager;

public class ECSDKConfig {

    protected static final String TAG = "com.dorrono.ecsdk";
    /**
     * Stays empty until ECSDK.setApiKey runs.
     */
    protected static String API_KEY = "";

    // Turn this on to enable logging
    protected static boolean IS_DEBUG = false;

    protected static boolean USE_DEV_API = false;
    /**
     * enableDebugAPI replaces this value, and an empty override resets it to apiDevHost.
     */
    protected static String DEV_API_URL = ECSDK.apiDevHost; // DEV_API_URL can be overwritten by passing in a new string

    protected static boolean USE_UUID_FOR_DEVICE_ID = false;

    protected static boolean IS_AIRPORT = false;
    protected static String PRODUCT = "dorronoSdk";

    protected static boolean SHOW_NOTIFICATIONS = true;

    protected static boolean MAX_GPS_DATA = true;

    protected static String OVERRIDE_DEVICE_ID = null;

    public static boolean getIsDebug() {
        return IS_DEBUG;
    }

    /**
     * The preference written here is what initialize reads back as the default for the dev-API
     * flag.
     */
    public static void enableDevApi(boolean use_dev_api, Context applicationContext) {
        USE_DEV_API = use_dev_api;

        // Save the preference
        ECPreferenceManager.putBoolean(applicationContext, "USE_DEV_API", use_dev_api);
    }

    public static boolean getUseDevApi() {
        return USE_DEV_API;
    }

    public static String getDevApiURL() {
        return DEV_API_URL;
    }

    public static String getApiKey() {
        return API_KEY;
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean useUUIDForDeviceId() {
        return USE_UUID_FOR_DEVICE_ID;
    }

    public static void setUseUUIDForDeviceId(Boolean useUUIDForDeviceId) {
        // The Boolean parameter is auto-unboxed into a boolean field, so passing null throws
        // NullPointerException. The same holds for the max-GPS and notification setters.
        USE_UUID_FOR_DEVICE_ID = useUUIDForDeviceId;
    }

    public static boolean isIsAirport() {
        return IS_AIRPORT;
    }

    public static void setProduct(String product) {
        ECSDKConfig.PRODUCT = product;
    }

    public static String getProduct() {
        return PRODUCT;
    }

    public static Boolean getShowNotifications() {
        return SHOW_NOTIFICATIONS;
    }

    public static void setMaxGPSData(Boolean maxGPS) {
        MAX_GPS_DATA = maxGPS;
    }

    public static Boolean getMaxGPSData() {
        return MAX_GPS_DATA;
    }

    public static String getOverrideDeviceId() {
        return OVERRIDE_DEVICE_ID;
    }

    public static void setOverrideDeviceId(String overrideDeviceId) {
        OVERRIDE_DEVICE_ID = overrideDeviceId;
    }

    public static void setShowNotifications(Boolean showNotifications) {
        SHOW_NOTIFICATIONS = showNotifications;
    }

}
