/*
 * Checks the Application subclass that Robolectric builds from the manifest. Its instance and
 * context accessors must return it, the manager it registers must track the current activity
 * through the lifecycle, and the network type must depend on the phone state permission.
 */
package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cydero.ActivityManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CyderoUnityApplicationTest {

    @Test
    public void appStartRegistersTheActivityManager() {
        CyderoUnityApplication application = (CyderoUnityApplication) RuntimeEnvironment.getApplication();
        assertSame(application, CyderoUnityApplication.getInstance());
        assertSame(application, CyderoUnityApplication.getContext());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityActivityManager manager = ActivityManagerFactory.getActivityManager();
        assertSame(UnityActivityManager.getInstance(), manager);
        // setup() resumes the activity, so the manager holds it as current.
        assertSame(controller.get(), manager.getCurrentActivity());

        // Destroying the current activity must clear it.
        controller.pause().stop().destroy();
        assertNull(manager.getCurrentActivity());
    }

    @Test
    public void networkTypeNeedsThePhoneStatePermission() {
        CyderoUnityApplication application = CyderoUnityApplication.getInstance();
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Even with LTE set, the answer is "Unknown" until READ_BASIC_PHONE_STATE is granted.
        assertEquals("Unknown", application.getCurrentNetworkTypeImpl());

        shadowOf(application).grantPermissions(Manifest.permission.READ_BASIC_PHONE_STATE);
        // "13" is the value of NETWORK_TYPE_LTE, given as a string.
        assertEquals("13", application.getCurrentNetworkTypeImpl());
    }
}
