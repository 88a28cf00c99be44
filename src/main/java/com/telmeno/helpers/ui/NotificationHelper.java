/*
 * Builds notifications and the channel they use. createNotificationChannel registers a
 * low-importance channel from string resources on API 26 and up, and returns null below it.
 * buildNotification takes that channel and uses the platform builder with the channel id on API 26
 * and up, or NotificationCompat below. Both paths set the same title, text, icon, tap intent,
 * auto-cancel, ongoing flag and optional action buttons.
 */
package com.telmeno.helpers.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.telmeno.R;

import java.util.List;

public class NotificationHelper {
    /**
     * Holds the icon, label and intent for one action button. Its private fields can be reached
     * only from code inside NotificationHelper.
     */
    public static class NotificationAction {
        private String title;
        private int icon;
        private PendingIntent pendingIntent;
    }

    public static Notification buildNotification(Context context,
                                                 final String title,
                                                 final String message,
                                                 final int smallIcon,
                                                 NotificationChannel notificationChannel,
                                                 boolean withSound,
                                                 boolean autocancel,
                                                 boolean ongoing,
                                                 PendingIntent pendingIntent,
                                                 List<NotificationAction> actionList)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, notificationChannel must be non-null because its id is read
            // directly. withSound is not applied on this path, so sound follows the channel's
            // settings.
            Notification.Builder notificationBuilder = new Notification.Builder(context, notificationChannel.getId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(autocancel)
                    .setOngoing(ongoing);

            if (actionList != null) {
                for (NotificationAction action: actionList) {
                    notificationBuilder.addAction(new Notification.Action.Builder(action.icon, action.title, action.pendingIntent).build());
                }
            }
            return notificationBuilder.build();
        }

        // Below API 26 the channel argument is not read, so the null returned by
        // createNotificationChannel at those levels is accepted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autocancel)
                .setOngoing(ongoing);

        // Below API 26 sound is set on each notification, using the default notification sound
        // only when withSound is true.
        if (withSound) {
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        if (actionList != null) {
            // A null actionList adds no buttons. Otherwise each entry becomes one button, in list
            // order.
            for (NotificationAction action: actionList) {
                notificationBuilder.addAction(new NotificationCompat.Action.Builder(action.icon, action.title, action.pendingIntent).build());
            }
        }
        return notificationBuilder.build();
    }

    public static NotificationChannel createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id, name and description come from string resources, so every call refers to the
            // same channel id.
            notificationChannel = new NotificationChannel(
                    context.getString(R.string.pst_notification_channel_id),
                    context.getString(R.string.pst_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(context.getString(R.string.pst_notification_channel_description));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // This is null below API 26, where buildNotification does not read it.
        return notificationChannel;
    }

}
