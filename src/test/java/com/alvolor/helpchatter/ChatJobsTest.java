/*
 * Runs each chat feature end to end. The game opens HelpchatterActivity, which talks to the test
 * server from ChatTestBase over requests and a socket.io socket. Each test drives the screen's
 * views and checks both what the chat shows and what the server recorded for this device's udid.
 * Asynchronous results are awaited by condition, and socket.io's event thread is drained when a
 * check must follow work already queued there. The tests cover sending and receiving, history
 * paging, resending, rating and surveys, background state, closing, push opens, photo and video
 * uploads, screenshots taken by shaking the device, photo viewing and video playback.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.alvolor.hcframework.ui.VideoViewActivity;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.github.chrisbanes.photoview.PhotoView;
import com.unity3d.player.UnityPlayer;

import io.socket.thread.EventThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** One test a job, each from its start: the chat opened as the game opens it, the test's server behind it. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {

    private static Map<String, Object> lastStored() {
        // Messages the server stored for this device, oldest first. Taking the last one throws
        // when none is stored.
        List<Map<String, Object>> all = server.messages(udid());
        return all.get(all.size() - 1);
    }

    /** A picker answers the button's request with the given file. */
    private void pick(int button, File file) {
        // The button starts a chooser for result. Answering it with RESULT_OK and the file's URI
        // as data is what a picker returns.
        chat.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Writes into the app's cache folder, so the chat can read the file through a file URI.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void openingRunsTheLoadChainAndGreets() {
        openChat();
        // Exactly one socket is bound for this device after opening.
        assertEquals(1, server.boundSockets(udid()));
        assertEquals("Game", Helpchatter.getInstance().getAppName());
        // A new chat shows only the welcome message, which is why the empty view is hidden.
        assertEquals(1, shown().size());
        assertEquals(chat.getString(R.string.hc_welcome_message), shown().get(0).getText());
        assertEquals(View.GONE, chat.emptyView.getVisibility());
        // the first open after a start: the set-up's app info allows photos and videos
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.imageButtonFrame).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.videoButtonFrame).getVisibility());
    }

    @Test
    public void sendingTextGetsTheServersTimeAndBlankInputIsDropped() {
        openChat();
        View send = chat.findViewById(ViewIds.sendButtonFrame);
        // Whitespace-only input is cleared and sends nothing, leaving the single welcome row.
        chat.inputField.setText("  \n ");
        send.performClick();
        assertEquals("", chat.inputField.getText().toString());
        assertEquals(1, shown().size());

        chat.inputField.setText("Where is my sword?");
        send.performClick();
        ChatMessage sent = last();
        assertEquals("Where is my sword?", sent.getText());
        // The id stays 0 until the server's answer arrives. It then equals the server's timestamp,
        // and the client request id was sent as sid.
        await(() -> sent.getId() != 0);
        assertEquals(1, server.messages(udid()).size());
        assertEquals("Where is my sword?", lastStored().get("message"));
        assertEquals(lastStored().get("timestamp"), sent.getId());
        assertEquals(sent.getClientRequestId(), ((Number) lastStored().get("sid")).longValue());
        // A sent text row uses the link-aware holder.
        assertTrue(row(shown().size() - 1) instanceof MessageAdapter.LinkTextHolder);
    }

    @Test
    public void agentTypingThenReplyShowUp() throws Exception {
        openChat();
        server.agentTyping(udid(), "Alice");
        await(() -> chat.typingIndicator.getVisibility() == View.VISIBLE);
        // The indicator text is the agent name, then the team, then one to three animated dots
        // padded with non-breaking spaces.
        assertTrue(chat.typingIndicator.getText().toString().matches("Alice \\| Support Team is typing\\.{1,3}\u00a0*"));

        server.agentReply(udid(), "Here it is");
        server.agentReply(udid(), "And the shield");
        // Both replies are handled, each queueing the typing stop, before the screen's thread runs.
        for (int i = 0; i < 500 && !"And the shield".equals(last().getText()); i++) Thread.sleep(10);
        // Drains the event thread so the typing stops queued by both replies have run before the
        // indicator is checked.
        drainSocketEvents();
        await(() -> "And the shield".equals(last().getText()) && chat.typingIndicator.getVisibility() == View.GONE);
        // The second-to-last row is the first reply.
        MessageAdapter.ServerTextHolder row = (MessageAdapter.ServerTextHolder) row(shown().size() - 2);
        assertEquals("Alice | Support Team", row.agentTextView.getText().toString());
        assertEquals("Here it is", row.contentTextView.getText().toString());
    }

    @Test
    public void longPressCopiesALink() {
        openChat();
        server.agentReply(udid(), "See https://help.example/sword and https://help.example/shield, then reply");
        await(() -> last().getText().startsWith("See"));
        MessageAdapter.ServerTextHolder row = (MessageAdapter.ServerTextHolder) row(shown().size() - 1);
        // The row fills a fresh context menu with one copy item for each link in its text.
        ContextMenuBuilder menu = new ContextMenuBuilder(chat);
        row.onCreateContextMenu(menu, row.itemView, null);
        assertEquals(2, menu.size());
        // Items are numbered from 1 in text order, so item 2 holds the second link.
        assertEquals("Copy link 2", menu.getItem(1).getTitle().toString());
        menu.performItemAction(menu.getItem(1), 0);
        ClipboardManager clipboard = chat.getSystemService(ClipboardManager.class);
        assertEquals("https://help.example/shield", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void olderMessagesComeFromTheDeviceTenAtATimeThenFromTheServer() {
        // The server now holds agent replies m1 to m30, oldest first.
        for (int i = 1; i <= 30; i++) server.agentReply(udid(), "m" + i);
        // This device kept the newest 25 from an earlier run.
        for (Map<String, Object> m : server.messages(udid()).subList(5, 30)) keep(m);
        openChat();
        ChatManager chats = ChatManager.getInstance();
        // Each fetch lowers the hidden count by ten, never below zero. Pull-to-refresh stays
        // disabled until nothing is hidden.
        while (chats.getHiddenMessageCount() > 0) {
            int hidden = chats.getHiddenMessageCount();
            assertFalse(chat.refreshLayout.isEnabled());
            chat.fetchOlderMessages(); // what reaching the top of the list does
            await(() -> chats.getHiddenMessageCount() == Math.max(0, hidden - 10));
        }
        await(() -> chat.refreshLayout.isEnabled());
        assertEquals(25, shown().size());
        // The oldest message on the device is m6, because m1 to m5 were never kept.
        assertEquals("m6", shown().get(0).getText());

        chat.onRefresh(); // the pull-to-refresh listener
        // Refresh loads the five messages held only on the server, m1 to m5, giving m1 to m30 in
        // order.
        await(() -> shown().size() == 30 && !chat.refreshLayout.isRefreshing());
        for (int i = 0; i < 30; i++) assertEquals("m" + (i + 1), shown().get(i).getText());
    }

    @Test
    public void aMessageLeftUnsentIsResentOnOpening() {
        // An earlier run kept a message the server never confirmed.
        ChatManager.getInstance().createMessage(System.currentTimeMillis(), "sent while offline", null);
        openChat();
        // The resend marks the row as sent and gives it the server's timestamp as its id. Only one
        // copy reaches the server.
        await(() -> !shown().isEmpty() && !shown().get(0).isUnsent());
        assertEquals("sent while offline", shown().get(0).getText());
        assertEquals(lastStored().get("timestamp"), shown().get(0).getId());
        assertEquals(1, server.messages(udid()).size());
        // No failed message is left after the resend.
        assertNull(ChatManager.getInstance().getFailedMessage());
    }

    @Test
    public void askRatingRowOpensTheStoreOnce() {
        openChat();
        server.postAskRating(udid());
        await(() -> last().isAskRating());
        MessageAdapter.AskRatingMessageHolder row = (MessageAdapter.AskRatingMessageHolder) row(shown().size() - 1);
        assertEquals("Enjoying Game? Please rate us in the store!", row.contentTextView.getText().toString());
        row.buttonView.performClick();
        // The click moves the message to state 2 and opens the store page for the app's package.
        assertEquals(2, last().getState());
        assertEquals("market://details?id=com.alvolor.bulletknight", nextStarted().getDataString());
        await(() -> server.events(udid()).size() == 1);
        // The click also sends the server one event, named _default_rating.
        assertEquals("_default_rating", server.events(udid()).get(0).get("eventName"));
    }

    @Test
    public void surveyStarsReachTheServerAndSubmitEndsIt() {
        openChat();
        server.postSurvey(udid());
        await(() -> last().isChatSurvey());
        int at = shown().size() - 1;
        MessageAdapter.ChatSurveyHolder row = (MessageAdapter.ChatSurveyHolder) row(at);
        // The fifth button sends a rating of 5 before any submit.
        row.ratingButtons.get(4).performClick();
        await(() -> Integer.valueOf(5).equals(lastStored().get("chatSurvey")));
        // The holder is read again after the update, in case the row was rebound.
        row = (MessageAdapter.ChatSurveyHolder) row(at);
        assertEquals(View.VISIBLE, row.surveyLayout.getVisibility());
        row.storeButton.performClick();
        assertEquals("market://details?id=com.alvolor.bulletknight", nextStarted().getDataString());

        row.submitButton.performClick();
        assertTrue(last().isSurveyDone());
        // Two ratingConversation requests are expected for this device, one for the stars and one
        // for the submit.
        await(() -> server.requests().stream().filter(r -> r.contains("ratingConversation") && r.contains(udid())).count() == 2);
        // After submit, the rating buttons are disabled.
        await(() -> !((MessageAdapter.ChatSurveyHolder) row(at)).ratingButtons.get(0).isEnabled());
    }

    @Test
    public void pauseAndResumeReportTheBackgroundState() {
        openChat();
        controller.pause();
        // Pausing reports the chat as in the background, and resuming reports it as back in the
        // foreground.
        await(() -> Boolean.TRUE.equals(server.backgroundState(udid())));
        controller.resume();
        await(() -> Boolean.FALSE.equals(server.backgroundState(udid())));
    }

    /** Returns once socket.io's event thread has run everything queued on it so far. */
    private static void drainSocketEvents() throws InterruptedException {
        // The event thread runs its queue one task at a time, so this task counts down only after
        // every earlier event has run. The wait is capped at 5 s.
        CountDownLatch drained = new CountDownLatch(1);
        EventThread.exec(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void closingTheChatHandlesTheSocketDisconnectBeforeItEnds() throws Exception {
        openChat();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any thread are collected, so one thrown on the event thread
        // fails the test instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            EventThread.exec(() -> SystemClock.sleep(300)); // socket.io's event thread is busy as the chat closes
            ShadowLog.clear();
            controller.pause().stop().destroy();
            // The disconnect was handled and logged during destroy, while the event thread was
            // still busy.
            assertTrue(ShadowLog.getLogsForTag("Helpchatter").stream().anyMatch(log -> log.msg.startsWith("socket onDisconnect")));
            drainSocketEvents();
            // After draining, no thread has thrown.
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            // Restores the previous handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aPushClickOpensTheChatAndCountsTheOpen() {
        Bundle click = new Bundle();
        click.putString("bundleId", "com.alvolor.bulletknight");
        // A click bundle naming this game's package makes the plugin start the chat.
        HelpchatterPlugin.onCreate(game, new Intent().putExtra("hcClick", click));
        launch(nextStarted());
        assertFalse(chat.isFinishing());
        // The server counts the open exactly once.
        await(() -> server.pushOpens(udid()) == 1);
        assertEquals(1, server.boundSockets(udid()));

        Bundle other = new Bundle();
        other.putString("bundleId", "com.other.game");
        Intent foreign = new Intent(game, HelpchatterActivity.class).putExtra("hcClick", other);
        // A click for another package makes the chat finish during create.
        assertTrue(Robolectric.buildActivity(HelpchatterActivity.class, foreign).create().get().isFinishing());
    }

    @Test
    public void aPickedPhotoGoesWholeAndAVideoInChunks() throws Exception {
        openChat();
        byte[] photo = png();
        pick(ViewIds.imageButton, file("pick.png", photo));
        await(() -> last().isPhoto() && last().getId() != 0 && !chat.sending); // the ack sets the id, then clears sending
        assertEquals("photo", lastStored().get("type"));
        assertArrayEquals(photo, server.mediaBytes((String) lastStored().get("imageUrl")));
        // A photo is sent in one piece, so no progress request goes out.
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("progressState")));

        // 300,000 random bytes from a fixed seed, so the upload is repeatable and large enough to
        // go in several chunks.
        byte[] video = new byte[300_000];
        new Random(7).nextBytes(video);
        pick(ViewIds.videoButton, file("clip.mp4", video));
        ChatMessage sending = last();
        assertTrue(sending.isVideo());
        await(() -> sending.getId() != 0 && !chat.sending);
        assertArrayEquals(video, server.mediaBytes((String) lastStored().get("videoUrl")));
        assertEquals(lastStored().get("videoUrl"), sending.getVideoUrl());
        // At least one progress request with state 2 is made during the upload.
        assertTrue(server.requests().stream().filter(r -> r.contains("progressState=2")).count() >= 1);
        assertEquals(1f, sending.getAttachment().progress, 0f);
        // When the upload finishes, progress is 1 and the state is 3.
        assertEquals(3, sending.getAttachment().progressState);
        assertFalse(sending.hasActions());
    }

    @Test
    public void aShakeAfterTheScreenshotButtonSendsTheGameScreen() {
        // The screenshot is taken of the game, so it must be the current Unity activity.
        UnityPlayer.currentActivity = game;
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow SensorManager is given an accelerometer before the chat opens, so the chat
        // has one to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        openChat();
        chat.inputField.setText("half typed");
        chat.findViewById(ViewIds.screenshotButtonFrame).performClick();
        // The screenshot button closes the chat, keeping the half-typed text, and leaves it
        // waiting for a shake.
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();

        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, 3, 0, new float[]{1f, 2f, 9.8f}));
        // A reading of gravity alone is not a shake, so no screenshot is taken.
        assertNull(ScreenshotManager.screenshot);
        // A strong reading counts as a shake: the game screen is captured and the chat is started
        // again.
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, 3, 0, new float[]{25f, 12f, 9.8f}));
        launch(nextStarted());
        assertEquals("half typed", chat.inputField.getText().toString());
        await(() -> !server.messages(udid()).isEmpty());
        assertEquals("photo", lastStored().get("type"));
        assertNull(ScreenshotManager.screenshot);
        // The screenshot is cleared once sent, and the shake listener is removed.
        assertFalse(shadowOf(sensors).hasListener(ScreenshotManager.getInstance()));
    }

    /**
     * Sends a down and an up 50 ms apart, starting the given number of ms from now. Two calls 100
     * ms apart make a double tap.
     */
    private static void tap(View view, long after) {
        long at = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void aPhotoZoomsAndSaves() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, Object> kept = new HashMap<>();
        kept.put("timestamp", 42L);
        kept.put("senderType", "client");
        kept.put("type", "photo");
        kept.put("message", "(photo)");
        // The kept photo carries its image inline as a base64 PNG data URL.
        kept.put("imageData", "data:image/png;base64," + android.util.Base64.encodeToString(png(), android.util.Base64.NO_WRAP));
        keep(kept);
        openChat();
        ((MessageAdapter.ClientPhotoHolder) row(0)).imageButton.performClick();
        Intent viewer = nextStarted();
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup().get();
        PhotoView view = photo.findViewById(ViewIds.photoView);
        // The decoded bitmap is 8 px wide, which is the width of the PNG from png().
        assertEquals(8, photo.bitmap.getWidth());

        tap(view, 0);
        tap(view, 100);
        // The double tap zooms to the medium scale.
        assertEquals(view.getMediumScale(), view.getScale(), 0.001f);
        // Idling for a second lets the double-tap window pass, so the next tap counts as a single
        // tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(view, 0); // a single tap shows the controls
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, photo.saveButton.getVisibility());
        File saved = new File(photo.getCacheDir(), "saved.png");
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"); // the row the insert makes
        // Output for that row goes into a cache file, so the test can check that bytes were
        // written.
        shadowOf(photo.getContentResolver()).registerOutputStream(row, new FileOutputStream(saved));
        photo.saveButton.performClick();
        // A successful save shows the success toast.
        assertEquals(photo.getString(R.string.hc_save_photo_success), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aChatVideoPlaysInTheVideoScreen() {
        Map<String, Object> kept = new HashMap<>();
        kept.put("timestamp", 44L);
        kept.put("senderType", "agent");
        kept.put("senderName", "Alice");
        kept.put("type", "video");
        kept.put("message", "(video)");
        kept.put("videoUrl", server.baseUrl() + "/media/1.mp4");
        keep(kept);
        openChat();
        MessageAdapter.ServerVideoHolder row = (MessageAdapter.ServerVideoHolder) row(0);
        // The row holds one URL, the video's own.
        assertEquals(List.of(server.baseUrl() + "/media/1.mp4"), row.urls);
        row.imageButton.performClick();
        assertEquals(VideoViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Tapping the row passes its URL to VideoViewActivity through the activity's static field.
        assertEquals(server.baseUrl() + "/media/1.mp4", VideoViewActivity.videoUrl);
    }
}
