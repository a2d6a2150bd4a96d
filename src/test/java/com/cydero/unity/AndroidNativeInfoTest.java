/*
 * Checks AndroidNativeInfo against device values set through Robolectric shadows: the native
 * property pairs, the emulator check and its caching per activity, and the push flag following the
 * notification setting.
 */
package com.cydero.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeInfoTest {

    private Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void nativePropertiesComeFromTheDevice() {
        Activity activity = newActivity();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Acme Mobile");
        ShadowBuild.setBrand("acme");
        ShadowBuild.setModel("Phone 7");
        ShadowBuild.setManufacturer("Acme");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // GMT-05:00 is -5 × 3600 = -18000 seconds, the expected "timeZoneOffset". setDefault
        // changes the default time zone for the rest of the JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));

        String[] properties = AndroidNativeInfo.getNativeProperties(activity);

        // The array holds name, value pairs in a fixed order. The value at index 25 is
        // openGLVersion, which is compared with itself, so only its position is pinned. "deviceId"
        // repeats the Android id.
        assertArrayEquals(new String[] {"deviceCarrier", "Acme Mobile", "deviceBrand", "acme",
                "deviceModel", "Phone 7", "deviceManufacturer", "Acme", "androidId", "a1b2c3", "deviceId", "a1b2c3",
                "appBuildNumber", "0", "locale", Locale.getDefault().toString(), "adId", "", "adTrackingEnabled", "false",
                "idForVendor", "", "macAddress", "UNAVAILABLE", "openGLVersion", properties[25], "isRooted", "false",
                "timeZoneOffset", "-18000"}, properties);
    }

    @Test
    public void emulatorCheckIsCachedPerActivity() {
        Activity activity = newActivity();
        // Robolectric's default Build fields match none of the emulator markers.
        assertFalse(AndroidNativeInfo.checkIsEmulator(activity));

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/123:userdebug/dev-keys");
        // The same activity still answers false after the fingerprint gains the "generic" prefix,
        // so its first answer is kept. A new activity sees the prefix and answers true.
        assertFalse(AndroidNativeInfo.checkIsEmulator(activity));
        assertTrue(AndroidNativeInfo.checkIsEmulator(newActivity()));
    }

    @Test
    public void pushEnabledFollowsTheNotificationSetting() {
        Activity activity = newActivity();
        assertTrue(AndroidNativeInfo.getPushEnabled(activity));

        // Once the shadow's notification switch is turned off, the push flag must follow it.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(AndroidNativeInfo.getPushEnabled(activity));
    }
}
