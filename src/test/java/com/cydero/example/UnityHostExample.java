/*
 * Runs one Robolectric test that drives the plugin's entry points in the order a game would,
 * printing numbered results instead of asserting. A resumed FragmentActivity is set as
 * UnityPlayer.currentActivity first, because calls such as PermissionManager.requestPermission
 * take no activity. Each device answer is injected through Robolectric shadows after the looper is
 * idled. The contacts field is the only state shared with the callbacks: OnContactsLoaded fills
 * it, and the final loop polls for it.
 */
package com.cydero.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;

import com.cydero.ActivityManagerFactory;
import com.cydero.notification.local.LocalNotificationUtils;
import com.cydero.playgami.contacts.Callbacks;
import com.cydero.playgami.contacts.Contacts;
import com.cydero.playgami.contacts.ContactsTest;
import com.cydero.unity.AndroidNativeInfo;
import com.cydero.unity.CyderoUnityApplication;
import com.cydero.unity.PermissionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric is Android and creates the application from the manifest; this class plays
 * the Unity game, which calls each job once, and the device, which answers the permission dialogs and
 * fires the alarm. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * This stays null until OnContactsLoaded runs, and the poll loop at the end waits on that.
     */
    private String contacts;

    private static void print(String job, Object result) {
        // The "== " prefix makes the result lines easy to find in the test output.
        System.out.println("== " + job + ": " + result);
    }

    @Test
    public void playTheGame() throws Exception {
        // setup() takes the activity through create, start and resume, so the lifecycle listener
        // records it as current.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The field is set by hand because no Unity player runs here.
        UnityPlayer.currentActivity = activity;
        ShadowActivity device = shadowOf(activity);
        // Robolectric created the application from the manifest before the test began, so the
        // factory already holds the manager.
        print("1 app start", CyderoUnityApplication.getInstance().getClass().getSimpleName() + ", current activity "
                + ActivityManagerFactory.getActivityManager().getCurrentActivity());

        // Without the phone state permission, CyderoUnityApplicationTest expects "Unknown" here.
        print("2 network type, before the user grants phone state", CyderoUnityApplication.getInstance().getCurrentNetworkTypeImpl());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_BASIC_PHONE_STATE);
        // With the permission granted and LTE set, the other test expects "13", the value of
        // NETWORK_TYPE_LTE.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        print("2 network type on LTE", CyderoUnityApplication.getInstance().getCurrentNetworkTypeImpl());
        String[] properties = AndroidNativeInfo.getNativeProperties(activity);
        // The properties form a flat array of name, value pairs, so the loop steps by two. An odd
        // length would overrun at i + 1.
        for (int i = 0; i < properties.length; i += 2) {
            print("3 native property " + properties[i], properties[i + 1]);
        }
        print("4 emulator", AndroidNativeInfo.checkIsEmulator(activity));
        print("5 push enabled", AndroidNativeInfo.getPushEnabled(activity));
        print("6 has CAMERA", PermissionManager.hasPermission(Manifest.permission.CAMERA));

        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        // Idling the main looper lets the request that was just posted reach the activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
        print("7 request permission, the user grants", String.join(",", request.requestedPermissions));
        // Calling onRequestPermissionsResult directly stands in for the dialog. It gives one
        // result for the one requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        PermissionManager.showAppInfo();
        // getNextStartedActivity takes the intent that showAppInfo started off Robolectric's list.
        print("8 app settings", device.getNextStartedActivity());

        // The 5 is a delay in seconds (60 becomes 60_000 ms in the utils test). The two arrays
        // pair the extra key "screen" with the value "shop".
        LocalNotificationUtils.scheduleNotification("Daily reward", "Your chest is ready", 5, true, "rewards",
                new String[] {"screen"}, new String[] {"shop"});
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm on the shadow's list, so step 10 has one to cancel. Sending its
        // PendingIntent delivers the broadcast as the alarm would.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        // The receiver runs on the main looper, so the notification exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        print("9 notification fired", notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " on " + notification.getChannelId());
        LocalNotificationUtils.clearNotifications();
        // The utils test expects zero for both counts after clearing.
        print("10 cleared, alarms and notifications left", shadowOf(alarmManager).getScheduledAlarms().size()
                + " " + shadowOf(notificationManager).size());

        // The result is printed as step 12 when the fragment reports it, and the contacts JSON is
        // kept for the poll.
        Callbacks callbacks = new Callbacks() {
            @Override
            public void OnPermissionResult(int result) {
                print("12 contacts permission result", result);
            }

            @Override
            public void OnContactsLoaded(String json) {
                contacts = json;
            }
        };
        // This prints 0 here, since READ_CONTACTS has not been granted.
        print("11 contacts permission", Contacts.CheckPermission(activity));
        // Request code 1 is used because ContactsTest shows that code 0 reports denied without
        // asking.
        Contacts.RequestPermission(activity, callbacks, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The framework fragment's request shows up as an activity started for result, with the
        // permission names in EXTRA_REQUEST_PERMISSIONS_NAMES, unlike the request in step 7.
        Intent dialog = device.getNextStartedActivityForResult().intent;
        System.out.println("   (the user grants " + dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0] + ")");
        // The granted result is routed back to the fragment, which prints step 12 with 1 and
        // removes itself.
        device.receiveResult(dialog, FragmentActivity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));

        Contacts.OpenSettings(activity);
        print("13 contacts settings", device.getNextStartedActivity());

        // Registering the test provider under the contacts authority makes the loader read Ann,
        // Cid and Bob.
        Robolectric.setupContentProvider(ContactsTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        Contacts.LoadContacts(activity, activity.getContentResolver(), callbacks);
        // Contacts arrive through a post to the main looper, so the loop sleeps and idles up to
        // 500 times, about five seconds. If time runs out, step 14 prints null.
        for (int i = 0; i < 500 && contacts == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("14 contacts", contacts);
    }
}
