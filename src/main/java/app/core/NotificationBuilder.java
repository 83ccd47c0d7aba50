/*
 * Builds the base notification for requests. On Android 8.0 and later it first registers a
 * high-importance channel. It then returns a builder already carrying the title, colour, icon,
 * visibility and alert settings. Callers add the content and post the notification.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;

public class NotificationBuilder {
    /**
     * Channel ID shared by the channel and by every builder; changing it creates a separate
     * channel, and the old one stays in system settings.
     */
    private static String channelId = "notification.channel.request";

    /**
     * Create the request notification
     *
     * @return NotificationCompat.Builder that can be used to send a notification.
     */
    public static NotificationCompat.Builder buildNotification() {
        Context context = LoginTCApplication.getContext();
        // Create the notification channel for android API 26 and beyond
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists is allowed and only refreshes its name
            // and description, so running this on every call is fine.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getString(R.string.notification_channel_description));
            notificationChannel.setLightColor(context.getResources().getColor(R.color.logintc_blue, context.getTheme()));
            // Private visibility hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return new NotificationCompat.Builder(context, channelId)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getResources().getString(R.string.notification_title))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(context.getResources().getColor(R.color.logintc_blue))
                .setSmallIcon(R.drawable.ic_stat_logintc_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }
}
