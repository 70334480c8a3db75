/*
 * Gathers notification helpers used by both the posting and the launch paths: creating and naming
 * channels for the three channel types, building and posting notifications, the launch
 * PendingIntent, the small icon lookup, and how the app was last opened from a notification. The
 * static channel and build methods need no instance. The tap flags and tag live on the one
 * instance reached through getInstance; handleTapNotification in NotificationManager writes them
 * through the static setters and callers read them back through the static getters. Channels only
 * matter from API 26, so each builder branches on the SDK level.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationUtils
{
    private static final String TAG = "HCFramework";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_channel";
    private static final String SILENT_NOTIFICATION_CHANNEL_ID = "silent_channel";
    private static final String SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID = "screen_recording_channel";

    private static final CharSequence DEFAULT_CHANNEL_NAME = "Default Notification Channel";
    private static final CharSequence SILENT_CHANNEL_NAME = "Silent Notification Channel";
    private static final CharSequence SCREEN_RECORDING_CHANNEL_NAME = "Screen Recording Notification Channel";

    /**
     * Tap state from the latest launch, overwritten on each handleTapNotification call; false and
     * null until the first.
     */
    private boolean isTapLocalNotification;
    private boolean isTapPush;
    private String tapNotificationTag;

    //Singleton
    public static class SingletonHolder
    {
        /**
         * The JVM initializes the holder class on first access, so the instance is created lazily
         * and only once, without locking.
         */
        private final static NotificationUtils s_Instance = new NotificationUtils();

        public static NotificationUtils getInstance()
        {
            return s_Instance;
        }

        private SingletonHolder() {}
    }

    //Singleton
    public static NotificationUtils getInstance()
    {
        return NotificationUtils.SingletonHolder.getInstance();
    }


    public enum ChannelType
    {
        Default,
        Badge,
        ScreenRecording
    }

    public static void createNotificationChannel(
            android.app.NotificationManager notificationManager,
            ChannelType channelType)
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;    // not needed for api before 26

        switch (channelType)
        {
            // Badge maps to the silent channel: minimal importance, shown as a badge, hidden on
            // the lock screen.
            case Badge:
                NotificationChannel silentChannel
                        = new NotificationChannel(
                                SILENT_NOTIFICATION_CHANNEL_ID,
                                SILENT_CHANNEL_NAME,
                                android.app.NotificationManager.IMPORTANCE_MIN);
                silentChannel.setDescription(SILENT_CHANNEL_NAME.toString());
                silentChannel.setShowBadge(true);
                silentChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                // Re-creating an existing channel id does not reset the importance the user chose,
                // so repeated calls before posting keep user settings.
                notificationManager.createNotificationChannel(silentChannel);
                break;
            case Default:
                NotificationChannel defaultChannel
                        = new NotificationChannel(
                        DEFAULT_NOTIFICATION_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME,
                        android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(defaultChannel);
            // ScreenRecording reaches this branch and creates no channel; Default falls through
            // here after creating its channel.
            default:
                break;
        }
    }

    /**
     * Returns the id createNotificationChannel used for the type; Default and any unmatched type
     * give the default channel id.
     */
    public static String getChannelId(ChannelType channelType)
    {
        switch (channelType)
        {
            case Badge:
                return SILENT_NOTIFICATION_CHANNEL_ID;
            case ScreenRecording:
                return SCREEN_RECORDING_NOTIFICATION_CHANNEL_ID;
            default:
                return DEFAULT_NOTIFICATION_CHANNEL_ID;
        }
    }

    /**
     * Mirrors getChannelId, returning display names instead of ids.
     */
    public static CharSequence getChannelName(ChannelType channelType)
    {
        switch (channelType)
        {
            case Badge:
                return SILENT_CHANNEL_NAME;
            case ScreenRecording:
                return SCREEN_RECORDING_CHANNEL_NAME;
            default:
                return DEFAULT_CHANNEL_NAME;
        }
    }

    /**
     * Builds an Activity PendingIntent that reopens the app through its launcher intent, carrying
     * appLaunchType and tag for handleTapNotification to read. Returns null when there is no
     * context, the package cannot be resolved, or the package has no launch activity.
     */
    public PendingIntent getNotificationPendingIntent(
            Context context,
            String appLaunchType,
            String tag,
            int requestCode)
    {
        if (context == null)
        {
            Log.e(TAG, "getNotificationPendingIntent: context = null");
            return null;
        }

        String packageName = null;
        try {
            // The name comes from the PackageInfo of the app's own package; a lookup failure is
            // logged and then returns null below.
            packageName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .packageName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Log.e(TAG, "getPackageName error=" + ex.getMessage());
        }
        if(packageName == null) return null;

        Intent appIntent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if(appIntent == null) return null;

        appIntent.putExtra("appLaunchType", appLaunchType);
        appIntent.putExtra("tag", tag);
        // setFlags replaces any flags on the launch intent; SINGLE_TOP delivers to an instance
        // already on top instead of starting another.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the same
        // requestCode; an explicit mutability flag is required from API 31.
        return PendingIntent.getActivity(
                context,
                requestCode,
                appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    public static android.app.Notification getNotification(Context context, String title, String message, PendingIntent contentIntent, NotificationUtils.ChannelType channelType)
    {
        // Returns null below API 26, since the channel-id constructor of Notification.Builder
        // needs it; buildNotification calls this only from API 26.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return null;
        if(context == null) return null;

        String channelId = NotificationUtils.getChannelId(channelType);
        int smallIcon = getSmallIcon(context);
        android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Badge notifications stay on one line; other types expand to show the whole message.
        if(channelType != NotificationUtils.ChannelType.Badge)
        {
            notificationBuilder.setStyle(new android.app.Notification.BigTextStyle()
                    .bigText(message));
        }
        return notificationBuilder.build();
    }

    public static void buildNotification(Context context, String title, String message, PendingIntent contentIntent, int id, NotificationUtils.ChannelType channelType)
    {
        if(context == null)
        {
            Log.e(TAG, "buildNotification: context = null");
            return;
        }

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the channel sets importance. Below it the compat builder ignores the channel
        // id, and PRIORITY_HIGH sets importance instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            android.app.Notification notification = NotificationUtils.getNotification(context, title, message, contentIntent, channelType);
            // When the system service is null the notification is built but not posted.
            if(notificationManager != null)
            {
                notificationManager.notify(id, notification);
            }
        }
        else
        {
            String channelId = NotificationUtils.getChannelId(channelType);
            int smallIcon = getSmallIcon(context);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true);
            if(channelType != NotificationUtils.ChannelType.Badge)
            {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            if(notificationManager != null)
            {
                notificationManager.notify(id, notificationBuilder.build());
            }
        }
    }

    public static int getSmallIcon(Context context)
    {
        if(context == null)
        {
            Log.e(TAG, "getSmallIcon: context = null");
            return 0;
        }
        // getIdentifier returns 0 when the app package has no drawable named notification_icon,
        // the same value returned for a null context.
        return context.getResources().getIdentifier(
                "notification_icon",
                "drawable",
                context.getPackageName());
    }

    /**
     * These static accessors go through the singleton, so callers never hold the instance.
     */
    public static boolean isTapLocalNotification()
    {
        return NotificationUtils.getInstance().isTapLocalNotification;
    }

    public static boolean isTapPushNotification()
    {
        return NotificationUtils.getInstance().isTapPush;
    }

    public static void setIsTapLocalNotification(boolean isTap)
    {
        NotificationUtils.getInstance().isTapLocalNotification = isTap;
    }

    public static void setIsTapPushNotification(boolean isTap)
    {
        NotificationUtils.getInstance().isTapPush  = isTap;
    }

    public static void setTapNotificationTag(String tag)
    {
        NotificationUtils.getInstance().tapNotificationTag = tag;
    }

    public static String getTapNotificationTag()
    {
	return NotificationUtils.getInstance().tapNotificationTag;
    }
}
