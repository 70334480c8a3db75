/*
 * Launches the Unity host activity under Robolectric and checks that start-up wires the framework
 * singletons to the test's application and activity. It also checks that later lifecycle callbacks
 * reach the framework: new intent, resume, permission result and activity result. Each outcome is
 * read from a static getter or from the last message UnityPlayer recorded in sentMessages.
 */
package com.alvolor.hcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.unity.HCFrameworkUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HCFrameworkStartTest extends HcTestBase {

    @Test
    public void launchInitialisesThePlugins() throws Exception {
        // The launch intent carries the local-notification launch type and the tag "daily", which
        // must surface through NotificationUtils once the activity is up.
        launch(new Intent(app, HCFrameworkUnityPlayerActivity.class)
                .putExtra("appLaunchType", "local_notification").putExtra("tag", "daily"));

        // assertSame checks identity, so each singleton must hold the very Application and
        // activity Robolectric created, not a copy or wrapper.
        assertSame(app, HCFramework.getInstance().getContext());
        assertSame(app, Utilities.getInstance().getApplicationContext());
        assertSame(activity, Utilities.getInstance().getUnityActivity());
        assertTrue(NotificationUtils.isTapLocalNotification());
        assertEquals("daily", NotificationUtils.getTapNotificationTag());
    }

    @Test
    public void activityLifecycleIsForwarded() {
        launch();
        // onNewIntent: a push tap
        game.newIntent(new Intent().putExtra("hc", "{}"));
        // An intent carrying an "hc" extra is treated as a push tap, not as a local one.
        assertTrue(NotificationUtils.isTapPushNotification());
        assertFalse(NotificationUtils.isTapLocalNotification());

        // onResume: queued notification clicks reach Unity once the system is enabled
        NotificationManager.onClick(new Intent().putExtra("id", "3"));
        NotificationManager.EnableSystem();
        NotificationManager.onClick(new Intent().putExtra("id", "4").putExtra("type", "t").putExtra("value", "v"));
        game.pause().resume();
        // Only the last message is checked: the id-4 click arrives as JSON whose CustomData is
        // itself an escaped JSON string of its type and value. Whether the earlier id-3 click was
        // also delivered is not checked here.
        assertEquals("NotificationController.OnNotificationReceived({\"ID\":4,\"CustomData\":\"{\\\"Type\\\":\\\"t\\\",\\\"Value\\\":\\\"v\\\"}\"})",
                lastMessage());

        // onRequestPermissionsResult and onActivityResult
        activity.onRequestPermissionsResult(113, new String[]{"android.permission.RECORD_AUDIO"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Request code 113 with RECORD_AUDIO granted is reported to Unity as true.
        assertEquals("HCFrameworkReceiver.OnAudioRecordingPermissionGranted(true)", lastMessage());
        // Request code 784 with result code 0 and no data still reports Completed true, with an
        // empty Method.
        activity.onActivityResult(784, 0, null);
        assertEquals("HCFrameworkReceiver.OnShareVideoComplete({\"Method\":\"\",\"Completed\":true})", lastMessage());
        // Walks the activity to destroyed so its teardown runs inside the test; static state is
        // reset afterwards by the base class.
        game.pause().stop().destroy();
    }
}
