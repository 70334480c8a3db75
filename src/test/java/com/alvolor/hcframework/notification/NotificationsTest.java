/*
 * Covers local notifications scheduled through AlarmManager, the notifications posted when those
 * alarms fire, and Firebase push payloads. A test fires an alarm by sending its PendingIntent and
 * running the main looper. A tap is replayed from a notification's content intent, either into the
 * running activity with newIntent or by sending the intent.
 */
package com.alvolor.hcframework.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.HcTestBase;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends HcTestBase {

    /**
     * Shadow of the system AlarmManager, listing what the plugin scheduled.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Shadow of the platform NotificationManager, not the framework class of the same simple name.
     */
    private ShadowNotificationManager posted() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The host fires the alarm: its broadcast reaches the receiver the manifest registers. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Checks that the alarm targets LocalNotificationReceiver before sending it, so a wrong
        // component fails here rather than as a missing notification.
        assertEquals(LocalNotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localNotificationFiresAndItsTapIsSeen() throws Exception {
        launch();
        LocalNotificationPlugin.registerChannels();
        // Allows exact alarms, so the alarm is scheduled with an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Due in 60 seconds, which the assert below checks in milliseconds with 5 seconds of
        // slack.
        LocalNotificationPlugin.add(60, "Energy full", "Come back and play", "energy", 0);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 55_000);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        fire(alarm);

        // The first local notification after a reset is posted under id 100.
        Notification n = posted().getNotification(100);
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID, n.getChannelId());

        // The tap opens the game with the notification's launch intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Delivers the tap intent to the running activity, as a tap while the game is open would.
        game.newIntent(tap);
        assertTrue(NotificationUtils.isTapLocalNotification());
        assertEquals("energy", NotificationUtils.getTapNotificationTag());
    }

    @Test
    public void badgeCancelAndCancelAll() throws Exception {
        launch();
        LocalNotificationPlugin.registerChannels();
        // registerChannels creates exactly two channels.
        assertEquals(2, posted().getNotificationChannels().size());
        LocalNotificationPlugin.add(10, "a", "b", "t1", 0);
        LocalNotificationPlugin.add(20, "c", "d", "t2", 3600);
        LocalNotificationPlugin.addBadge(5, "3", 0);
        assertEquals(3, alarms().getScheduledAlarms().size());
        // The stored counter reads 101 after the two plain adds; the badge does not advance it.
        assertEquals(101, UserDefaults.getInt("hcframework_local_notification_current_id"));

        // The badge is due after 5 seconds, ahead of the alarms at 10 and 20.
        fire(alarms().getNextScheduledAlarm()); // the badge, first due
        // The badge is posted under id 9999 on the silent channel.
        assertEquals("silent_channel", posted().getNotification(9999).getChannelId());
        LocalNotificationPlugin.cancelBadge();
        assertNull(posted().getNotification(9999));
        // cancelBadge removes the posted badge and its alarm, leaving 2 alarms.
        assertEquals(2, alarms().getScheduledAlarms().size());

        LocalNotificationPlugin.cancel(100);
        // The remaining alarm is the one added with 3600: the repeat is in seconds, so the
        // interval is 3600 × 1000 = 3,600,000 ms.
        assertEquals(3600_000L, alarms().getNextScheduledAlarm().interval);
        LocalNotificationPlugin.cancelAll();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // cancelAll puts the stored counter back to 0, yet the next add stores 101.
        assertEquals(0, UserDefaults.getInt("hcframework_local_notification_current_id"));
        LocalNotificationPlugin.add(10, "a", "b", "t3", 0);
        assertEquals(101, UserDefaults.getInt("hcframework_local_notification_current_id"));
        set(LocalNotificationPlugin.class, "currentId", 0); // a new process goes on after 101
        LocalNotificationPlugin.add(10, "a", "b", "t4", 0);
        // Both t3 and t4 stay scheduled, so t4's new id does not replace t3's alarm.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(102, UserDefaults.getInt("hcframework_local_notification_current_id"));
    }

    @Test
    public void pushIsShownAndItsTapReachesUnity() throws Exception {
        launch();
        Map<String, String> data = new HashMap<>();
        data.put("id", "7");
        data.put("title", "Sale");
        data.put("message", "Gems -50%");
        data.put("type", "shop");
        data.put("value", "gems");
        // The "id" value becomes the notification id, so this push is posted as 7.
        HCFramework.handleFirebaseMessage(app, data);

        Notification n = posted().getNotification(7);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationUtils.DEFAULT_NOTIFICATION_CHANNEL_ID, n.getChannelId());

        assertEquals(NotificationClickHandler.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the content intent runs the click handler, which starts the activity asserted
        // below.
        n.contentIntent.send(); // the tap
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.alvolor.unity.BulletKnightUnityPlayerActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The click is held until the notification system is enabled, then delivered with its id
        // and with type and value as CustomData.
        assertTrue(com.unity3d.player.UnityPlayer.sentMessages.isEmpty());
        NotificationManager.EnableSystem();
        assertEquals("NotificationController.OnNotificationReceived({\"ID\":7,\"CustomData\":"
                + "\"{\\\"Type\\\":\\\"shop\\\",\\\"Value\\\":\\\"gems\\\"}\"})", lastMessage());
    }

    @Test
    public void supportAndLocalPayloadsAreNotShown() {
        launch();
        Map<String, String> data = new HashMap<>();
        data.put("title", "x");
        data.put("hc", "{}");
        // A payload with an "hc" key, or with an "ll" key, posts nothing.
        HCFramework.handleFirebaseMessage(app, data);
        data.remove("hc");
        data.put("ll", "{\"ca\":5}");
        HCFramework.handleFirebaseMessage(app, data);
        assertEquals(0, posted().size());

        data.remove("ll");
        data.put("id", "x1"); // not a number: id 0
        HCFramework.handleFirebaseMessage(app, data);
        assertNotNull(posted().getNotification(0));
        // 2000000000 fits in an int, so it is used as the id unchanged.
        data.put("id", "2000000000");
        HCFramework.handleFirebaseMessage(app, data);
        assertNotNull(posted().getNotification(2000000000));
    }
}
