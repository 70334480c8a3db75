/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to
 * LocalNotificationReceiver. add gives each alarm its own request code from a counter kept in
 * UserDefaults. addBadge always reuses SILENT_ID, so a new badge alarm replaces the previous one.
 * Title, content, tag, request code and channel type travel as intent extras. One-shot alarms are
 * exact when the platform permits it and inexact otherwise, and repeating alarms are always
 * inexact. cancelAll walks the stored ID range, clears shown notifications and resets the counter,
 * while registerChannels creates the Default and Badge channels.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.Utilities;

import java.lang.reflect.Method;

public class LocalNotificationPlugin
{
    private static final String TAG = "HCFramework";
    private static final String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";

    /**
     * DEFAULT_ID is the lowest request code add hands out and the start of the range cancelAll
     * clears; SILENT_ID is the fixed request code for badge alarms.
     */
    static final int DEFAULT_ID = 100;
    static final int SILENT_ID = 9999;
    /**
     * Zero means the counter has not been loaded from UserDefaults in this process yet.
     */
    private static int currentId;
    /**
     * Reflected AlarmManager.canScheduleExactAlarms, looked up once and reused.
     */
    private static Method canScheduleExactAlarms;

    public static void add(int seconds, String title, String content, String tag, int repeatInterval)
    {
        try
        {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context == null)
            {
                return;
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null)
            {
                return;
            }

            // The first add in this process uses the ID after the stored last one, or DEFAULT_ID
            // (100) when none is stored. Each later add uses the next ID, so alarms never share a
            // request code and never replace each other, across process restarts too.
            if (currentId == 0)
            {
                currentId = Math.max(DEFAULT_ID, UserDefaults.getInt(PREFERENCES_CURRENT_ID) + 1);
            }
            else currentId++;

            Intent intent = new Intent(context, LocalNotificationReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("tag", tag);
            intent.putExtra("requestCode", currentId);
            // The channel is sent as the enum's ordinal, not its name.
            intent.putExtra("channelType", NotificationUtils.ChannelType.Default.ordinal());

            // Intent equality ignores extras, so the request code is what keeps each alarm's
            // PendingIntent distinct; FLAG_UPDATE_CURRENT makes a reused code take the new extras.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, currentId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The 1000L multiplier forces long arithmetic so large delays don't overflow int, e.g.
            // 3600 seconds gives now plus 3,600,000 ms.
            long triggerTime = System.currentTimeMillis() + seconds * 1000L;
            // A zero or negative interval means fire once.
            if (repeatInterval <= 0)
            {
                // Without exact-alarm permission, set() is used and the system may deliver the
                // alarm later than triggerTime.
                if (canScheduleExactAlarms(alarmManager))
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                }
                else alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            }
            else
            {
                // Seconds to milliseconds, e.g. 86400 becomes 86,400,000 for a daily repeat.
                long repeatTime = repeatInterval * 1000L;
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, repeatTime, alarmIntent);
            }

            // Saved only after scheduling succeeds, so the next process continues from the last ID
            // actually used.
            UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
            UserDefaults.synchronize();
        }
        catch (Exception e)
        {
            // Any failure abandons this schedule and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Shows the badge number as the title with empty content, on the Badge channel.
     */
    public static void addBadge(int seconds, String number, int repeatInterval)
    {
        try
        {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context == null) return;

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, LocalNotificationReceiver.class);
            intent.putExtra("title", number);
            intent.putExtra("content", "");
            intent.putExtra("tag", "Badge");
            intent.putExtra("requestCode", SILENT_ID);
            intent.putExtra("channelType", NotificationUtils.ChannelType.Badge.ordinal());

            // Because the request code and intent target are always the same, this yields the same
            // PendingIntent, and AlarmManager replaces any earlier badge alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SILENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long triggerTime = System.currentTimeMillis() + seconds * 1000L;
            if (repeatInterval <= 0)
            {
                if (canScheduleExactAlarms(alarmManager))
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                }
                else alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            }
            else
            {
                long repeatTime = repeatInterval * 1000L;
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, repeatTime, alarmIntent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Below Android 12 (S) exact alarms need no permission, so true is returned; any reflection
     * failure returns false, which falls back to inexact scheduling.
     */
    private static boolean canScheduleExactAlarms(AlarmManager alarmManager)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;

        try
        {
            if (canScheduleExactAlarms == null) canScheduleExactAlarms = AlarmManager.class.getMethod("canScheduleExactAlarms");

            return (Boolean)canScheduleExactAlarms.invoke(alarmManager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds a PendingIntent with the same target and request code; extras don't take part in
     * matching, so it finds the scheduled alarm. Also removes a shown notification whose id equals
     * requestCode.
     */
    public static void cancel(int requestCode)
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
        {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        {
            return;
        }

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(requestCode);
    }

    /**
     * Cancels every code from DEFAULT_ID up to the stored last ID, e.g. a stored 103 cancels 100
     * to 103; a stored 0 skips the loop. The badge's SILENT_ID lies outside this range.
     */
    public static void cancelAll()
    {
        int lastId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
        for (int i = DEFAULT_ID; i <= lastId; i++)
            cancel(i);

        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        notificationManager.cancelAll();

        // The counter is reset only when both the context and NotificationManager are available,
        // because the earlier returns skip these lines.
        currentId = DEFAULT_ID;
        UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
        UserDefaults.synchronize();
    }

    public static void cancelBadge()
    {
        cancel(SILENT_ID);
    }

    /**
     * Creates both channels that add and addBadge post to.
     */
    public static void registerChannels()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Default);
        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Badge);
    }
}
