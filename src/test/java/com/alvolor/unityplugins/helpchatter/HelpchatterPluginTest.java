/*
 * Starts the game's launcher activity under Robolectric and checks how the Helpchatter plug-in
 * sets up the support kit and reacts to the game's lifecycle. Before each test the kit's
 * singletons are reset through KitTestBase.resetKit, because Robolectric gives every test a new
 * application. The first test looks only at local state and started activities. The second runs
 * its own local support server and watches the device's background state as the server sees it
 * over the socket.
 */
package com.alvolor.unityplugins.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.KitTestBase;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.SocketClient;
import com.alvolor.supportserver.SupportServer;
import com.alvolor.unity.BulletKnightUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class HelpchatterPluginTest {
    @Before
    public void resetKit() {
        KitTestBase.resetKit();
    }

    @Test
    public void gameStartSetsUpTheKitAndAPushClickOpensTheChat() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, and the getServerUrl assertion shows the kit's set-up
        // keeps it.
        ServerApiHelper.getInstance().setCustomServerUrl("http://127.0.0.1:9/api");
        Bundle click = new Bundle();
        click.putString("bundleId", app.getPackageName());
        // An hcClick bundle naming this app's package on the launch intent is how a tapped support
        // push reaches the game.
        Intent launch = new Intent(app, BulletKnightUnityPlayerActivity.class).putExtra("hcClick", click);
        ActivityController<BulletKnightUnityPlayerActivity> game =
                Robolectric.buildActivity(BulletKnightUnityPlayerActivity.class, launch).setup();

        Helpchatter kit = Helpchatter.getInstance();
        assertTrue(kit.isInit());
        assertEquals(app.getPackageName(), kit.getBundleId());
        assertEquals("hc-app-key-2c8e54", Helpchatter.getAppKey());
        assertEquals("http://127.0.0.1:9/api", ServerApiHelper.getInstance().getServerUrl());
        assertEquals(Helpchatter.getUDID(), UserDefaults.getString("hcUDID"));
        assertEquals(app.getPackageName(), SocketClient.getInstance().bundleId);

        // Launching with hcClick makes the plug-in start HelpchatterActivity and pass the click
        // bundle on to it.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getBundleExtra("hcClick"));

        game.newIntent(new Intent(launch).putExtra("hcClick", click)); // a click while the game runs
        assertEquals(HelpchatterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A pause and resume without a click must not open the chat again, so the queue of started
        // activities is empty.
        game.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        game.pause().stop().destroy();
    }

    @Test
    public void pauseAndResumeTellTheServiceTheBackgroundState() throws Exception {
        // This test uses a server of its own, which is stopped in finally even when an await times
        // out.
        SupportServer server = SupportServer.start(0);
        try {
            ServerApiHelper.getInstance().setCustomServerUrl(server.apiUrl());
            SocketClient.getInstance().setServerUrl(server.socketUrl());
            ActivityController<BulletKnightUnityPlayerActivity> game =
                    Robolectric.buildActivity(BulletKnightUnityPlayerActivity.class).setup();
            Helpchatter.openConversation();
            // The chat activity is built by hand from the intent that openConversation queued. The
            // test then waits until the server has one socket bound for this device.
            ActivityController<HelpchatterActivity> chat = Robolectric.buildActivity(HelpchatterActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            String udid = Helpchatter.getUDID();
            KitTestBase.await(() -> server.boundSockets(udid) == 1);

            // Pausing the game, not the chat, is what the server sees as background true, and
            // resuming it turns that back to false.
            game.pause();
            KitTestBase.await(() -> Boolean.TRUE.equals(server.backgroundState(udid)));
            game.resume();
            KitTestBase.await(() -> Boolean.FALSE.equals(server.backgroundState(udid)));
            // The chat is destroyed before the game, the reverse of the order they were created
            // in.
            chat.pause().stop().destroy();
            game.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
