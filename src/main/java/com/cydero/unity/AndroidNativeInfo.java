/*
 * Collects device and app facts for the Unity side as a flat String array of alternating keys and
 * values, e.g. ["deviceCarrier", carrier, "deviceBrand", brand, ...]. getNativeProperties calls
 * one private getter per property and writes each pair through addPropertyToArray, which moves a
 * running index forward by two. Advertising values come from UnitySupport.getAdvertisingIdInfo.
 * The root check combines emulator hints, test-key build tags and a list of known su paths.
 * checkIsEmulator caches EmulatorDetector's answer for each activity in static fields.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidNativeInfo {

    private static Activity checkedActivity = null;
    private static boolean isEmulator = false;

    public static String[] getNativeProperties(@NonNull Activity activity) {
        // Fifteen properties fill the 30 slots exactly; adding one without enlarging the array
        // throws ArrayIndexOutOfBoundsException.
        String[] nativeProperties = new String[30]; // one key and one value slot per property

        int index = 0;
        index = addPropertyToArray("deviceCarrier", getDeviceCarrier(activity), index, nativeProperties);
        index = addPropertyToArray("deviceBrand", getDeviceBrand(), index, nativeProperties);
        index = addPropertyToArray("deviceModel", getDeviceModel(), index, nativeProperties);
        index = addPropertyToArray("deviceManufacturer", getDeviceManufacturer(), index, nativeProperties);
        
        final String androidId = getAndroidID(activity);
        index = addPropertyToArray("androidId", androidId, index, nativeProperties);
        // The same Android ID is reported under both keys.
        index = addPropertyToArray("deviceId", androidId, index, nativeProperties);

        index = addPropertyToArray("appBuildNumber", getAppBuildNumber(activity), index, nativeProperties);
        index = addPropertyToArray("locale", getLocale(), index, nativeProperties);
        index = addPropertyToArray("adId", getGoogleAdvertisingId(), index, nativeProperties);
        index = addPropertyToArray("adTrackingEnabled", String.valueOf(getAdTrackingEnabled()), index, nativeProperties);
        // idForVendor is always sent empty here.
        index = addPropertyToArray("idForVendor", "", index, nativeProperties);
        index = addPropertyToArray("macAddress", getMacAddress(), index, nativeProperties);
        index = addPropertyToArray("openGLVersion", getOpenGLVersion(activity), index, nativeProperties);
        index = addPropertyToArray("isRooted", String.valueOf(isRooted(activity)), index, nativeProperties);
        index = addPropertyToArray("timeZoneOffset", Integer.toString(getTimeZoneOffset()), index, nativeProperties);

        return nativeProperties;
    }

    /**
     * Puts key at index and value at index + 1 and returns the next free index, e.g. index 4 fills
     * slots 4 and 5 and returns 6; values may be null, such as a missing carrier.
     */
    private static int addPropertyToArray(String key, String value, int index, String[] array) {
        array[index] = key;
        array[index + 1] = value;
        return index + 2;
    }

    public static boolean checkIsEmulator(Activity activity) {
        // Recomputes only when the activity differs by reference from the one last checked; repeat
        // calls with the same activity return the cached flag.
        if ((checkedActivity == null) || (checkedActivity != activity)) {
            isEmulator = EmulatorDetector.isEmulator(activity);
            checkedActivity = activity;
        }
        return isEmulator;
    }

    private static String getDeviceCarrier(@NonNull Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives null when no telephony service exists; the operator name can be empty when no
        // operator is known.
        return (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : null;
    }

    private static String getDeviceBrand(){
        return Build.BRAND;
    }

    private static String getDeviceModel(){
        return Build.MODEL;
    }

    private static String getDeviceManufacturer(){
        return Build.MANUFACTURER;
    }

    private static String getAppBuildNumber(@NonNull Activity activity){
        int versionCode = 0;

        try {
            // Uses the integer versionCode, not the version name; if the lookup fails, "0" is
            // returned.
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.w("[PLAYGAMI-SDK]", "Unable to get package info to build native session properties");
        }

        return Integer.toString(versionCode);
    }

    private static String getLocale(){
        Locale locale = Locale.getDefault();
        // Locale.toString gives forms such as "en_US".
        return locale.toString();
    }

    /**
     * Gives "" rather than null when either the info object or its id is missing.
     */
    private static String getGoogleAdvertisingId() {
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        if (advertisingIdInfo != null && advertisingIdInfo.getGoogleAdvertisingId() != null) {
            return advertisingIdInfo.getGoogleAdvertisingId();
        }
        else {
            return "";
        }
    }

    private static boolean getAdTrackingEnabled(){
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        if(advertisingIdInfo != null)
            return advertisingIdInfo.isAdTrackingEnabled();
        // With no advertising info, tracking is reported as disabled.
        return false;
    }

    private static String getMacAddress(){
        // The MAC address is always reported as this fixed text.
        return "UNAVAILABLE";
    }

    private static String getAndroidID(@NonNull Activity activity) {
        // May return null, which is passed on as the property value.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean getPushEnabled(@NonNull Activity activity) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    private static String getOpenGLVersion(@NonNull Activity activity){
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // getGlEsVersion returns a dotted version string such as "3.2".
        return activityManager.getDeviceConfigurationInfo().getGlEsVersion();
    }

    private static final String[] ROOT_FILE_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    private static boolean isRooted(Context context) {
        // Any one of the three checks makes the result true, so an emulator is reported as rooted.
        return isEmulator(context) || wasBuiltWithTestKeys() || rootApkInstalled(context);
    }

    private static boolean isEmulator(Context context) {
        // A missing android id or an SDK product name is treated as an emulator
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null
                || "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
    }

    private static boolean wasBuiltWithTestKeys(){
        String tags = Build.TAGS;
        // Build tags containing "test-keys" count as a root sign; null tags do not.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean rootApkInstalled(Context context){
        // Stops and returns true at the first listed path that exists on the file system.
        for (String path : ROOT_FILE_PATHS)
            if (new File(path).exists())
                return true;

        return false;
    }

    private static int getTimeZoneOffset() {
        // getOffset includes daylight saving at the current moment, and dividing by 1000 gives
        // seconds, e.g. UTC+5:30 gives 19800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
