/*
 * Checks the schedule, fire and clear cycle of local notifications under Robolectric. Each test
 * schedules with UnityPlayer.currentActivity set, takes the alarm from the AlarmManager shadow,
 * sends its PendingIntent and idles the main looper so the receiver posts. setUp registers a
 * launcher activity so the receiver can build a tap intent, and it opens the plugin's preferences
 * file so the tests can see the stored "ScheduledIds".
 */
package com.cydero.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationUtilsTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Scheduling depends on this activity; the last test shows that a null activity schedules
        // nothing.
        UnityPlayer.currentActivity = activity;
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests use the same file name as the utils, so they read what scheduling stored.
        preferences = activity.getSharedPreferences(LocalNotificationUtils.CYDERO_PREFS_NAME, Context.MODE_PRIVATE);

        // The game's launcher activity, which a tap on the notification opens.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        // Without a launcher entry, getLaunchIntentForPackage returns null, the notification has
        // no contentIntent, and the tap checks below would fail.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    private static void schedule(String title, String channelId) {
        // Every schedule uses a 60-second delay, the same message and the extra pair screen →
        // shop.
        LocalNotificationUtils.scheduleNotification(title, "See what is new", 60, true, channelId,
                new String[] {"screen"}, new String[] {"shop"});
    }

    @Test
    public void scheduledAlarmPostsTheNotification() throws Exception {
        long now = System.currentTimeMillis();
        schedule("Daily reward", "rewards");

        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // A 60-second delay means a trigger at now + 60_000 ms. The 1_000 ms tolerance absorbs the
        // time between reading the clock and scheduling.
        assertEquals(now + 60_000, alarm.triggerAtTime, 1_000);
        // One schedule stores a single id with no separator. The optional minus sign allows a
        // negative id.
        assertTrue(preferences.getString("ScheduledIds", "").matches("-?\\d+"));

        // Sending the operation delivers the broadcast, and idling runs the receiver.
        alarm.operation.send();
        shadowOf(activity.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See what is new", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rewards", notification.getChannelId());
        // The auto-cancel flag comes from setAutoCancel(true) in the receiver.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent is the launch intent: ACTION_MAIN from the package manager, plus the
        // alarm's extras copied by putExtras, including "IsLocalNotif" and the prefixed
        // "APP_EXTRA:screen".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.getBooleanExtra("IsLocalNotif", false));
        assertEquals("shop", tap.getStringExtra("APP_EXTRA:screen"));
    }

    @Test
    public void withoutAChannelTheDefaultOneIsCreated() throws Exception {
        // With a null channel the receiver falls back to its default. The test pins no name, only
        // that a channel with the notification's id now exists.
        schedule("Daily reward", null);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(activity.getMainLooper()).idle();

        String channelId = shadowOf(notificationManager).getAllNotifications().get(0).getChannelId();
        assertEquals(channelId, notificationManager.getNotificationChannel(channelId).getId());
    }

    @Test
    public void clearCancelsAlarmsAndShownNotifications() throws Exception {
        schedule("First", null);
        // The count of two alarms below depends on the two schedules getting different ids.
        Thread.sleep(2); // the request ids come from the clock's milliseconds
        schedule("Second", null);
        // peek leaves both alarms scheduled, so two alarms and one shown notification exist before
        // clearing.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(1, shadowOf(notificationManager).size());

        // One call has to cancel both pending alarms, remove the posted notification and drop the
        // stored ids.
        LocalNotificationUtils.clearNotifications();

        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(preferences.contains("ScheduledIds"));
    }

    @Test
    public void nothingIsScheduledWithoutACurrentActivity() {
        // A null current activity must schedule nothing and store no ids.
        UnityPlayer.currentActivity = null;
        schedule("Daily reward", null);

        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(preferences.contains("ScheduledIds"));
    }
}
