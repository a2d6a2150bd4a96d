/*
 * Schedules one-shot local notifications through AlarmManager and later cancels them, using the
 * Unity player's current activity as context. scheduleNotification builds a broadcast intent for
 * LocalNotificationReceiver that carries the title, the message, a flag, an optional channel and
 * prefixed extra pairs. It wraps that intent in a PendingIntent keyed by a request code taken from
 * the clock, and appends the code to a comma-joined list in the "CyderoPrefs" shared preferences.
 * clearNotifications removes shown notifications, rebuilds a matching PendingIntent for each
 * stored code so AlarmManager can cancel it, then deletes the list. Both methods do nothing when
 * no Unity activity exists.
 */
package com.cydero.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationUtils
{
    /**
     * Shared by both methods so the cancel intent matches the scheduled ones; PendingIntent
     * matching compares action and component but not extras.
     */
    private static final String INTENT_ACTION = LocalNotificationReceiver.class.getCanonicalName();
    /**
     * Preference key whose value is every scheduled request code joined by ID_SEPARATOR, e.g.
     * "1234,5678".
     */
    private static final String SCHEDULED_IDS_KEY = "ScheduledIds";
    public static final String CYDERO_PREFS_NAME = "CyderoPrefs";
    /**
     * Extra name for the notification channel; it is only put on the intent when a non-empty
     * channel id is passed.
     */
    public static final String INTENT_CHANNEL_ID = "channelId";
    
    private static final String ID_SEPARATOR = ",";

    /**
     * Schedule a local notification for a future date.
     *
     * @param title The message title
     * @param message The message to use in the notification
     * @param delay The delay for this notification, in seconds, after which the notification will appear
     */

    public static void scheduleNotification(String title,
                                            String message,
                                            int delay,
                                            boolean isLocalNotif,
                                            String channelId,
                                            String[] appExtraKeys,
                                            String[] appExtraValues)
    {
        // With no current Unity activity the call returns without scheduling anything or reporting
        // an error.
        Activity activity = UnityPlayer.currentActivity;
        if(activity != null)
        {
            try
            {
                //Calculate notification send time
                Calendar sendTime = Calendar.getInstance();
                sendTime.setTimeInMillis(System.currentTimeMillis());
                // The delay is in seconds and is added to the current time, e.g. delay 90 gives a
                // trigger 90 seconds from now; zero or negative delays give a time at or before
                // now.
                sendTime.add(Calendar.SECOND, delay);
                long timeMilli = sendTime.getTimeInMillis();
                AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                
                // We use the time to generate an id for each notification.
                int requestId = (int) System.currentTimeMillis();
                String requestIdString = String.valueOf(requestId);

                //Set up intent and arguments for local notification receiver
                Intent intent = new Intent(activity, LocalNotificationReceiver.class);
                intent.putExtra("Title", title);
                intent.putExtra("Message", message);
                intent.putExtra("IsLocalNotif", isLocalNotif);
                if (!TextUtils.isEmpty(channelId)) {
                	intent.putExtra(INTENT_CHANNEL_ID, channelId);
                }

                // Add extra data
                if (appExtraKeys != null
                    && appExtraKeys.length > 0
                    && appExtraValues != null
                    && appExtraValues.length == appExtraKeys.length) {
                    for (int i = 0; i < appExtraKeys.length; i++) {
                        if (appExtraKeys[i] != null && appExtraValues[i] != null) {
                            intent.putExtra("APP_EXTRA:" + appExtraKeys[i], appExtraValues[i]);
                        }
                    }
                }

                intent.setAction(INTENT_ACTION);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code and intent; FLAG_IMMUTABLE stops whoever fires it from
                // changing the intent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity.getApplicationContext(),
                    requestId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                //Set alarmManager
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMilli, pendingIntent);

                // keep track of the scheduled ids.
                SharedPreferences preferences = activity.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
                // An empty list starts with the new code alone, so no leading separator is
                // written; otherwise the code is appended after a comma.
                String idsString = preferences.getString(SCHEDULED_IDS_KEY, "");
                idsString =
                        (idsString.equals("")) ? requestIdString : idsString + ID_SEPARATOR + requestIdString;

                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString(SCHEDULED_IDS_KEY, idsString);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefsEditor.apply();
            }
            catch(Exception ex)
            {
                // Any failure, including a null AlarmManager, is logged and swallowed, so the
                // caller gets no error.
                Log.e("[NOTIFICATION-SDK]", "Error scheduling notification.", ex);
            }
        }
    }

    public static void clearNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        if(activity != null)
        {
            // Clear existing notifications
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            // cancelAll only removes notifications already posted by this app; alarms that have
            // not fired yet are cancelled from the stored ids below.
            notificationManagerCompat.cancelAll();

            // Iterate through the list of scheduled ids and cancel them.
            SharedPreferences preferences = activity.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
            String idsString = preferences.getString(SCHEDULED_IDS_KEY, "");
            if (idsString.length() > 0) {
                // split the string on the separator
                // the param -1 will cause it to include blank entries.
                String[] ids = idsString.split(ID_SEPARATOR, -1);

                // get alarm manager
                AlarmManager
                        alarmManager =
                        (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                // One intent serves every id, because extras play no part in PendingIntent
                // matching and only the component and action must equal those used when
                // scheduling.
                Intent intent = new Intent(activity, LocalNotificationReceiver.class);
                intent.setAction(INTENT_ACTION);

                for (String id : ids) {
                    int requestId = Integer.parseInt(id);
                    PendingIntent
                            pendingIntent =
                            PendingIntent.getBroadcast(activity,
                                                       requestId,
                                                       intent,
                                                       PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Removes any alarm whose PendingIntent matches this request code and intent.
                    alarmManager.cancel(pendingIntent);
                }

                // clear the ids
                SharedPreferences.Editor prefsEditor = preferences.edit();
                // The list is only removed inside the non-empty branch; with no stored ids only
                // the shown notifications are cleared.
                prefsEditor.remove(SCHEDULED_IDS_KEY);
                prefsEditor.apply();
            }
        }
    }
}
