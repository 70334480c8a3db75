package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.alvolor.supportserver.SupportServer;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Each test: the support service replacement on 127.0.0.1, the kit set up as the game does it. */
public abstract class KitTestBase {
    protected static SupportServer server;
    protected Activity game;

    @Before
    public void setUpKit() throws Exception {
        if (server == null) server = SupportServer.start(0);
        FaqCache.getInstance().faqItems.clear();
        FaqCache.getInstance().searchQuery = "";
        FaqMainActivity.isFetchingFaqs = false;
        resetKit();
        ServerApiHelper.getInstance().setCustomServerUrl(server.apiUrl());
        SocketClient.getInstance().setServerUrl(server.socketUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HelpchatterPlugin.onCreate(game, new Intent());
        await(() -> Helpchatter.getInstance().canSendingImage()); // the set-up has learnt the service's app info
    }

    /** Robolectric gives each test a new application: the kit's singletons let go of the last one's. */
    public static void resetKit() {
        ReflectionHelpers.setField(Helpchatter.getInstance(), "init", false);
        for (String flag : new String[]{"canSendingImage", "canSendingVideo", "canSavePhoto"}) {
            ReflectionHelpers.setField(Helpchatter.getInstance(), flag, false);
        }
        SQLiteOpenHelper store = ReflectionHelpers.getField(ChatManager.getInstance(), "store");
        if (store != null) store.close();
        ReflectionHelpers.setField(ChatManager.getInstance(), "store", null);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper (where answers are delivered) until done, for at most 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends one request through the given call and waits for its answer: {success, data}. */
    protected static Object[] call(java.util.function.Consumer<ServerApiHelper.ResponseCallback> request) {
        Object[] answer = new Object[2];
        request.accept((success, data) -> {
            answer[0] = success;
            answer[1] = data;
        });
        await(() -> answer[0] != null);
        return answer;
    }

    protected static String udid() {
        return Helpchatter.getUDID();
    }
}
