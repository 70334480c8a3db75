package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Chat tests: the chat screen opened the way the game opens it, against the test's server. */
public abstract class ChatTestBase extends KitTestBase {
    protected ActivityController<HelpchatterActivity> controller;
    protected HelpchatterActivity chat;

    /** Each test is a fresh install: its own device id, so the server holds no history for it. */
    @Before
    public void freshDevice() {
        ReflectionHelpers.setField(Helpchatter.getInstance(), "udid", UUID.randomUUID().toString());
        ServerApiHelper.getInstance().onUpdateProfileId();
        SocketClient.getInstance().refreshDeviceId();
        ScreenshotManager.clearScreenshot();
    }

    @After
    public void closeChat() {
        if (controller != null && !chat.isDestroyed()) controller.pause().stop().destroy();
        controller = null;
    }

    /** Helpchatter.openConversation(), then the started screen until its load chain has finished. */
    protected HelpchatterActivity openChat() {
        Helpchatter.openConversation();
        return launch(nextStarted());
    }

    protected HelpchatterActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        chat = controller.get();
        await(() -> chat.isFinishing() || chat.loadingBar.getVisibility() == View.GONE);
        return chat;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static List<ChatMessage> shown() {
        return ChatManager.getInstance().messages;
    }

    protected static ChatMessage last() {
        return shown().get(shown().size() - 1);
    }

    /** The bound row at an adapter position (laid out on a 480x800 list). */
    protected RecyclerView.ViewHolder row(int position) {
        RecyclerView list = chat.messageList;
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    protected static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts a server message on the device, as an earlier run would have kept it. */
    protected static void keep(Map<String, Object> serverMessage) {
        ChatManager.getInstance().addDownloadedMessage(new JSONObject(serverMessage), () -> { });
    }
}
