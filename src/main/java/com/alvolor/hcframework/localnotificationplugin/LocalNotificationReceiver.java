/*
 * Turns one alarm's extras into a posted notification. The request code and channel type are read
 * first. The channel is created when the notification manager is available. NotificationUtils then
 * builds the notification with a tap intent that carries the same request code.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.notification.NotificationUtils;

/**
 * Receives the alarms set by LocalNotificationPlugin and posts the notification under the alarm's
 * request code. Tapping it opens the app with appLaunchType "local_notification" and the tag.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An alarm with no request code falls back to LocalNotificationPlugin.DEFAULT_ID.
        int requestCode = intent.getIntExtra("requestCode", LocalNotificationPlugin.DEFAULT_ID);
        // The channel type arrives as its enum ordinal, so reordering the ChannelType constants
        // changes which channel a pending alarm maps to; with no extra, Default is used.
        NotificationUtils.ChannelType channelType = NotificationUtils.ChannelType.values()[
                intent.getIntExtra("channelType", NotificationUtils.ChannelType.Default.ordinal())];

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is set up before the notification is built, so the notification posts into a
        // channel that already exists.
        if (notificationManager != null)
            NotificationUtils.createNotificationChannel(notificationManager, channelType);

        // The request code goes both into the tap intent and into the builder, tying the
        // notification and its tap to the alarm that raised it.
        NotificationUtils.buildNotification(context,
                intent.getStringExtra("title"),
                intent.getStringExtra("content"),
                NotificationUtils.getInstance().getNotificationPendingIntent(context, "local_notification",
                        intent.getStringExtra("tag"), requestCode),
                requestCode,
                channelType);
    }
}
