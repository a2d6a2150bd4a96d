/*
 * Turns an alarm broadcast into a posted notification, taking the title, message and channel id
 * from the intent's extras. A missing or empty channel id falls back to "default", and a channel
 * is created for it with its id as its name on first use. The clock's milliseconds give both the
 * notification id and the tap intent's request code, so each notification gets its own tap action.
 * Tapping opens the package's launch activity with every extra of the broadcast copied in.
 */
package com.cydero.notification.local;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the notification of an alarm set by LocalNotificationUtils. Tapping it opens the app with
 * the alarm's extras.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
    private static final String DEFAULT_CHANNEL_ID = "default";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String channelId = intent.getStringExtra(LocalNotificationUtils.INTENT_CHANNEL_ID);
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so both land
        // on the default channel.
        if (TextUtils.isEmpty(channelId))
        {
            channelId = DEFAULT_CHANNEL_ID;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The channel is created once per id with default importance; an existing channel is left
        // as it is.
        if (notificationManagerCompat.getNotificationChannelCompat(channelId) == null)
        {
            notificationManagerCompat.createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(channelId)
                    .build());
        }

        // The cast keeps only the low 32 bits of the millisecond count, so the id can be negative.
        // Two broadcasts in the same millisecond get the same id, and the second notification
        // replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(intent.getStringExtra("Title"))
            .setContentText(intent.getStringExtra("Message"))
            .setAutoCancel(true);

        // This is null when the package has no launcher activity, and the notification is then
        // posted with no tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null)
        {
            // putExtras copies all of the broadcast's extras, Title, Message and channel id
            // included, so the app sees on launch what the alarm carried.
            launchIntent.putExtras(intent);
            // Using the notification id as the request code keeps one PendingIntent per
            // notification, and FLAG_UPDATE_CURRENT makes a reused code carry the newest extras.
            // The platform requires a mutability flag on newer targets.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notificationManagerCompat.notify(notificationId, builder.build());
    }
}
