/*
 * Robolectric tests that drive the chat singletons (ChatManager, SocketClient, AttachmentHelper,
 * MessageAdapter) directly and check the rules the chat screen relies on. Most tests feed
 * server-shaped JSON through ChatManager, reopen the list with onChatOpened, and compare the shown
 * list, message states or freshly bound adapter rows with expected values. The socket test
 * connects to the test server and polls flags that ack callbacks set, so it must clear the current
 * activity and disconnect in a finally block. The photo test forces SDK_INT down to Android 9 and
 * puts it back to 35 afterwards, so later tests run at the normal level.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The rules the chat jobs rest on: ordering and paging, chunks and acks, failed and resent states, survey and rating state, photo saving below Android 10. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatTestBase {
    /**
     * The same ChatManager instance that the base class's shown() reads, so messages added here
     * appear in shown().
     */
    private final ChatManager chats = ChatManager.getInstance();

    /**
     * Builds an incoming agent message in the server's JSON shape; the timestamp is both its sort
     * key and, as the first test shows, what a later copy is matched on to update it in place.
     */
    private static JSONObject agent(long time, String text) throws Exception {
        return new JSONObject().put("timestamp", time).put("senderType", "agent").put("senderName", "Alice").put("message", text);
    }

    /**
     * Reduces messages to their texts so a whole list order can be checked in one assertEquals.
     */
    private static List<String> texts(List<ChatMessage> list) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : list) texts.add(m.getText());
        return texts;
    }

    /**
     * Writes size random bytes to a cache file named after the size and returns a helper that has
     * read and prepared it as a video. Seeding Random with size makes the bytes repeatable, and
     * separate names keep calls with different sizes apart. Both steps are asserted here, so a bad
     * read fails at this point rather than later in a chunk test.
     */
    private AttachmentHelper video(int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(game.getCacheDir(), "v" + size + ".mp4");
        Files.write(file.toPath(), bytes);
        AttachmentHelper helper = AttachmentHelper.forVideo();
        assertTrue(helper.readInfo(Uri.fromFile(file), game.getContentResolver()));
        assertTrue(helper.prepareVideo(Uri.fromFile(file), game.getContentResolver()));
        return helper;
    }

    // ---------------------------------------------------------------- ordering and paging

    @Test
    public void repeatsUpdateInPlaceOlderOnesGoOnTopAndUnsentOnesDoNotCountAsSeen() throws Exception {
        chats.onChatOpened();
        chats.addDownloadedMessage(agent(2000, "b"), () -> { });
        chats.addDownloadedMessage(agent(1500, "a"), () -> { });
        // Same timestamp as "b", so the incoming copy replaces its text instead of adding a row.
        chats.addIncomingMessage(agent(2000, "b edited"), () -> { });
        // Unlike addIncomingMessage, insertOldMessage with a timestamp already present keeps the
        // existing "a" text.
        chats.insertOldMessage(agent(1500, "a again"), () -> { });
        // An older timestamp than any shown goes to the top of the list.
        chats.insertOldMessage(agent(1000, "oldest"), () -> { });
        // An unsent message with a larger timestamp, 9999, is listed last.
        chats.createMessage(9999, "unsent", null);
        assertEquals(Arrays.asList("oldest", "a", "b edited", "unsent"), texts(shown()));
        // getLastTimestamp skips the unsent 9999 and reports the newest server message, 2000.
        assertEquals(2000, chats.getLastTimestamp());
        // Reopening the chat gives the same four rows in the same order.
        chats.onChatOpened();
        assertEquals(Arrays.asList("oldest", "a", "b edited", "unsent"), texts(shown()));
    }

    // ---------------------------------------------------------------- chunks and acks

    @Test
    public void attachmentsAreReadInChunksWithProgressAndCheckedBeforeSending() throws Exception {
        AttachmentHelper helper = video(100);
        assertEquals("video/mp4", helper.mediaType);
        // With 40-byte chunks a 100-byte file reads as 40, 40 and 20 bytes; progress is bytes read
        // over the total (40/100 = 0.4, 80/100 = 0.8, 100/100 = 1.0).
        helper.setChunkSize(40);
        List<String> steps = new ArrayList<>();
        // The loop ends when readNextChunk returns null after the last byte.
        for (byte[] chunk; (chunk = helper.readNextChunk()) != null; ) steps.add(chunk.length + "/" + helper.progressState + "/" + helper.progress);
        assertEquals(Arrays.asList("40/1/0.4", "40/2/0.8", "20/3/1.0"), steps);
        helper.setChunkSize(1000); // a resend starts again from the first byte
        assertEquals(100, helper.readNextChunk().length);
        // progressState reaches 3 on the chunk that ends the file, whether that is the third chunk
        // or the only one.
        assertEquals(3, helper.progressState);

        // validate passes while the media type is the video type the helper was made for.
        assertTrue(helper.validate(game));
        helper.mediaType = "image/png"; // an image picked where a video was asked for
        assertFalse(helper.validate(game));
        // A failed validate also shows the picker error toast.
        assertEquals(game.getString(R.string.hc_picker_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chunksGoOneAckAtATimeUntilTheFinalAckAndStopWhenSendingEnds() throws Exception {
        SocketClient socket = SocketClient.getInstance();
        // The connect callback sets connected, and nothing is sent until the test has seen that
        // flag.
        socket.connect(args -> socket.connected = true);
        await(() -> socket.connected);
        // Set for the whole test and cleared in finally, so no later test inherits it.
        HelpchatterActivity.currentActivity = game;
        try {
            List<String> statuses = new ArrayList<>();
            // One-element arrays let the callbacks store results that the test thread then polls.
            Object[] ack = new Object[1];
            // isSending returns this flag, so setting it false stops a send between chunks.
            boolean[] sending = {true};
            SendCallback callback = new SendCallback() {
                @Override
                public void onStatusChanged(String progressText, MessageStatus status) {
                    statuses.add(progressText + " " + status);
                }

                @Override
                public boolean isSending() {
                    return sending[0];
                }
            };
            // 250,000 bytes is large enough to produce at least three status updates, which the
            // next assert checks.
            AttachmentHelper whole = video(250_000);
            socket.sendVideo(11, whole, callback, args -> ack[0] = args[0]);
            await(() -> ack[0] != null);
            assertTrue(statuses.size() >= 3);
            assertTrue(statuses.get(0).endsWith("UPLOADING"));
            // The last update reports 100.0% with SERVER_PROCESSING, once every chunk has gone up.
            assertEquals("100.0% SERVER_PROCESSING", statuses.get(statuses.size() - 1));
            String url = ((JSONObject) ack[0]).getString("video");
            // The server joined the chunks back into the whole file: the URL in the ack serves all
            // 250,000 bytes.
            assertEquals(250_000, server.mediaBytes(url).length);

            statuses.clear();
            ack[0] = null;
            // A different size gives video() a separate file, and the first status update turns
            // sending off.
            socket.sendVideo(12, video(250_001), new SendCallback() {
                @Override
                public void onStatusChanged(String progressText, MessageStatus status) {
                    callback.onStatusChanged(progressText, status);
                    sending[0] = false; // the message was removed while its first chunk went up
                }

                @Override
                public boolean isSending() {
                    return sending[0];
                }
            }, args -> ack[0] = args[0]);
            Object[] text = new Object[1];
            socket.sendMessage(13, "after", args -> text[0] = args[0]); // the server takes one connection's events in order
            // Once the text's ack is back, the server has handled all earlier events from this
            // connection, so the checks below cannot be beaten by a late chunk.
            await(() -> text[0] != null);
            // No chunk request for message 12 reached the server, only the one status update
            // before the stop was reported, and no ack came.
            assertFalse(server.requests().stream().anyMatch(r -> r.contains("sid=12,") && r.contains("progressState")));
            assertEquals(1, statuses.size());
            assertNull(ack[0]);
        } finally {
            HelpchatterActivity.currentActivity = null;
            socket.disconnect();
        }
    }

    // ---------------------------------------------------------------- failed and resent states

    @Test
    public void unsentMessagesAreFoundOldestFirstAndOnlyAttachmentsShowActionsAndProgress() throws Exception {
        chats.onChatOpened();
        ChatMessage text = chats.createMessage(100, "hi", null);
        AttachmentHelper clip = video(10);
        ChatMessage video = chats.createMessage(200, "(video)", clip);
        // A plain text message is unsent but has no actions; only the attachment message offers
        // them.
        assertTrue(text.isUnsent() && !text.hasActions());
        assertTrue(video.hasActions());
        // getFailedMessage gives the oldest unsent message: the text at 100, not the video at 200.
        assertSame(text, chats.getFailedMessage());

        // While the video uploads, its progress text takes the place of its time text.
        video.setProgressText("42.5%");
        assertEquals("42.5%", video.getTimeText());
        // markSent gives the video server timestamp 5000 and its URL, which removes its actions
        // and the progress text.
        chats.markSent(video, 5000, "http://media/1.mp4");
        assertEquals("http://media/1.mp4", video.getVideoUrl());
        assertFalse(video.hasActions());
        assertFalse(video.getTimeText().contains("%"));

        HelpchatterActivity screen = new HelpchatterActivity();
        // A resend reply carrying an error returns false and leaves the text as the failed
        // message.
        assertFalse(screen.handleResendResult(text, new JSONObject().put("error", "invalid hash")));
        assertSame(text, chats.getFailedMessage());
        // A reply with a timestamp returns true and marks the text sent at 6000, so no unsent
        // message is left.
        assertTrue(screen.handleResendResult(text, new JSONObject().put("timestamp", 6000)));
        assertNull(chats.getFailedMessage());
        chats.onChatOpened();
        // Ids now equal the server timestamps, so the resent text, once first at 100, sorts after
        // the video.
        assertEquals(Arrays.asList(5000L, 6000L), Arrays.asList(shown().get(0).getId(), shown().get(1).getId()));
        assertEquals("hi", shown().get(1).getText());
        MessageAdapter adapter = new MessageAdapter(game, null, shown());
        adapter.removeMessage(shown().get(1)); // as removeMessageAsync does it
        assertEquals(1, adapter.getItemCount());
    }

    // ---------------------------------------------------------------- survey and rating state

    private RecyclerView.ViewHolder bound(MessageAdapter adapter, int position) {
        // Creates and binds a holder for one position with a bare FrameLayout as parent and no
        // RecyclerView; each call returns a new holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(game), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void surveyRowFollowsTheRatingAndIsFrozenOnceSubmitted() throws Exception {
        chats.onChatOpened();
        chats.addDownloadedMessage(new JSONObject().put("timestamp", 10).put("senderType", "system").put("type", "chatSurvey"), () -> { });
        ChatMessage survey = shown().get(0);
        MessageAdapter adapter = new MessageAdapter(game, null, shown());
        int[][] expected = { // rating -> visibility of description, first button, store panel; filled stars
                {2, View.VISIBLE, View.VISIBLE, View.GONE, 2}, {4, View.VISIBLE, View.GONE, View.GONE, 4},
                {5, View.VISIBLE, View.GONE, View.VISIBLE, 5}, {8, View.GONE, View.GONE, View.GONE, 0}};
        // Read the table as: rating 2 shows the description and first button, 4 only the
        // description, 5 also the panel, and 8, beyond five stars, hides all three and fills no
        // star.
        for (int[] e : expected) {
            survey.setRating(e[0]);
            // A fresh bind for each rating, so the row reflects only the current rating.
            MessageAdapter.ChatSurveyHolder row = (MessageAdapter.ChatSurveyHolder) bound(adapter, 0);
            assertEquals(e[1], row.descText.getVisibility());
            assertEquals(e[2], row.firstButton.getVisibility());
            assertEquals(e[3], row.surveyLayout.getVisibility());
            int filled = 0;
            for (android.widget.ImageButton star : row.ratingButtons) {
                // Stars are counted by the drawable resource they were created from.
                if (shadowOf(star.getDrawable()).getCreatedFromResId() == DrawableIds.starFilled) filled++;
            }
            assertEquals(e[4], filled);
        }
        survey.setRating(3);
        // startSubmitting freezes the survey at rating 3.
        survey.startSubmitting();
        MessageAdapter.ChatSurveyHolder row = (MessageAdapter.ChatSurveyHolder) bound(adapter, 0);
        row.submitRating(survey, 1); // a listener left from an earlier bind
        // The stale listener's rating of 1 is ignored, and the fifth star is disabled.
        assertEquals(3, survey.getRating());
        assertFalse(row.ratingButtons.get(4).isEnabled());
        // After a reopen the survey is reported done and keeps rating 3.
        chats.onChatOpened();
        assertTrue(shown().get(0).isSurveyDone());
        assertEquals(3, shown().get(0).getRating());
        // A newer open survey at timestamp 20 takes adapter position 1.
        chats.addDownloadedMessage(new JSONObject().put("timestamp", 20).put("senderType", "system").put("type", "chatSurvey"), () -> { });
        adapter.bindViewHolder(row, 1); // the frozen survey's row reused for an open one
        // Binding re-enables the stars, so a reused holder does not carry the frozen state over.
        assertTrue(row.ratingButtons.get(4).isEnabled());
    }

    @Test
    public void askRatingTagsTheRatingEventOnlyTheFirstTime() throws Exception {
        chats.onChatOpened();
        chats.addDownloadedMessage(new JSONObject().put("timestamp", 10).put("senderType", "system").put("type", "askRating"), () -> { });
        // A new askRating message starts in state 1.
        assertEquals(1, shown().get(0).getState());
        MessageAdapter adapter = new MessageAdapter(game, null, shown());
        MessageAdapter.AskRatingMessageHolder row = (MessageAdapter.AskRatingMessageHolder) bound(adapter, 0);
        row.buttonView.performClick();
        // A second bind of the same message, so the two clicks come from different holders.
        row = (MessageAdapter.AskRatingMessageHolder) bound(adapter, 0);
        row.buttonView.performClick();
        // The sentinel is sent after both clicks, and waiting for it gives their events time to
        // reach the server before counting.
        ServerApiHelper.getInstance().tagEvent("sentinel", "{}");
        await(() -> server.events(udid()).stream().anyMatch(e -> "sentinel".equals(e.get("eventName"))));
        // Two clicks tag exactly one _default_rating event.
        assertEquals(1, server.events(udid()).stream().filter(e -> "_default_rating".equals(e.get("eventName"))).count());
        chats.onChatOpened();
        // After the clicks the message is in state 2, and it still is after a reopen.
        assertEquals(2, shown().get(0).getState());
    }

    // ---------------------------------------------------------------- photo saving below Android 10

    @Test
    public void belowAndroid10SavingAsksThroughTheDescriptionScreen() {
        ChatMessage message = new ChatMessage();
        message.id = 43;
        // A data URI holding the base class's 8x8 test PNG.
        message.imageData = "data:image/png;base64," + android.util.Base64.encodeToString(png(), android.util.Base64.NO_WRAP);
        // The photo screen is given its message through this static field, set before the screen
        // is built.
        PhotoViewActivity.currentPhoto = message;
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Forces Android 9 so saving takes the path below Android 10; the finally block puts 35
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            photo.toggleControls();
            photo.saveButton.performClick();
            // Saving first starts the permission description screen for a result, with request
            // code 30.
            ShadowActivity.IntentForResult ask = shadowOf(photo).getNextStartedActivityForResult();
            assertEquals(30, ask.requestCode);
            PermissionDescriptionActivity description = Robolectric.buildActivity(PermissionDescriptionActivity.class, ask.intent).setup().get();
            // The description screen shows the save-photos title for this request.
            assertEquals("Save photos", ((android.widget.TextView) description.findViewById(ViewIds.titleText)).getText().toString());
            // Its settings button asks for the permission under request code 113.
            description.findViewById(ViewIds.settingsButton).performClick();
            assertEquals(113, shadowOf(description).getLastRequestedPermission().requestCode);

            // Robolectric does not answer a permission request by itself, so the grant is made and
            // the result delivered by hand.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            description.onRequestPermissionsResult(113, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            // After a grant the description screen finishes with RESULT_OK.
            assertTrue(description.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(description).getResultCode());
            // Handing that result back to the photo screen is what performs the save.
            shadowOf(photo).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(description).getResultIntent());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The photo lands in the public DCIM folder, named by its message id, 43, with the png
        // extension.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "43.png");
        assertTrue(saved.length() > 0);
        assertEquals(photo.getString(R.string.hc_save_photo_success), ShadowToast.getTextOfLatestToast());
    }
}
