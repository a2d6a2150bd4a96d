/*
 * Checks that PermissionManager asks for a permission from UnityPlayer.currentActivity and reports
 * the answer to the game as a UnitySendMessage call, which is read back from Robolectric's log. It
 * also checks that an answered request is not asked again after the activity returns, that a
 * granted permission is never asked for, and that showAppInfo opens the app details screen.
 */
package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void startGameActivity() {
        // A FragmentActivity hosts the request. answer() builds a new one each time and replaces
        // these fields.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Requests CAMERA from a new game activity (an activity asks one set at a time), answers with the
     * given result and returns the message that reached the game.
     */
    private String answer(int grantResult) {
        startGameActivity();
        PermissionManager.requestPermission(CAMERA);
        // Idling lets the posted request reach the activity.
        shadowOf(activity.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);

        // Clearing the log first makes entry 0 this answer's message.
        ShadowLog.clear();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grantResult});
        shadowOf(activity.getMainLooper()).idle();
        // UnitySendMessage calls show in the log under tag "UnityPlayer" as "UnitySendMessage
        // Object.Method(argument)".
        return ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
    }

    @Test
    public void requestReportsEachAnswerToTheGame() {
        // A denial with no rationale sends OnPermissionDenied. The rationale flag selects
        // OnPermissionDeniedShowRationale, and a grant sends OnPermissionGranted.
        assertEquals("UnitySendMessage CoreMessageBridge.OnPermissionDenied(" + CAMERA + ")",
                answer(PackageManager.PERMISSION_DENIED));

        // The rationale flag is set on the package manager shadow, so the new activity built by
        // the next answer still sees it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("UnitySendMessage CoreMessageBridge.OnPermissionDeniedShowRationale(" + CAMERA + ")",
                answer(PackageManager.PERMISSION_DENIED));

        assertEquals("UnitySendMessage CoreMessageBridge.OnPermissionGranted(" + CAMERA + ")",
                answer(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void answeredRequestIsNotAskedAgainOnReturn() {
        answer(PackageManager.PERMISSION_DENIED);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The activity is taken back to resumed. The same request object afterwards shows that no
        // new request was made.
        controller.pause().stop().restart().start().resume();
        shadowOf(activity.getMainLooper()).idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantedPermissionIsNotAskedFor() {
        assertFalse(PermissionManager.hasPermission(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.hasPermission(CAMERA));

        PermissionManager.requestPermission(CAMERA);
        shadowOf(activity.getMainLooper()).idle();
        // Null means the activity was never asked, because the permission was already granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void showAppInfoOpensTheDetailsScreen() {
        PermissionManager.showAppInfo();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the package name.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
