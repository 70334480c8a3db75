package com.alvolor.helpchatter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chat's messages, oldest first. {@code messages} is the list the screen shows; older
 * messages kept on the device stay hidden until revealed ten at a time. Every message is kept in
 * a small SQLite table (one JSON row per message) so the chat survives restarts.
 */
public class ChatManager {
    private static final int PAGE = 10;
    private static final ChatManager INSTANCE = new ChatManager();

    public final List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<ChatMessage> hidden = new ArrayList<>();
    private Store store;

    public static ChatManager getInstance() { return INSTANCE; }

    /** Loads the kept messages: the newest page is shown, the rest hidden. */
    public synchronized void onChatOpened() {
        List<ChatMessage> all = store().loadAll();
        all.sort(Comparator.comparingLong(ChatMessage::getTimestamp));
        int split = Math.max(0, all.size() - PAGE);
        hidden.clear();
        hidden.addAll(all.subList(0, split));
        messages.clear();
        messages.addAll(all.subList(split, all.size()));
    }

    public void onChatClosed() { }

    public int getMessageCount() { return messages.size(); }

    public synchronized int getHiddenMessageCount() { return hidden.size(); }

    public boolean isChatEmpty() { return messages.isEmpty(); }

    public boolean isLastMessage(ChatMessage msg) {
        synchronized (messages) {
            return !messages.isEmpty() && messages.get(messages.size() - 1) == msg;
        }
    }

    /** Newest time the server gave any kept message, 0 if none. */
    public synchronized long getLastTimestamp() {
        long last = 0;
        for (ChatMessage m : all()) last = Math.max(last, m.getId());
        return last;
    }

    /** A new outgoing client message, shown at the bottom and kept. */
    public ChatMessage createMessage(long time, String text, AttachmentHelper attachment) {
        ChatMessage msg = new ChatMessage();
        msg.clientRequestId = time;
        msg.text = text;
        if (attachment != null) {
            msg.attachment = attachment;
            msg.type = attachment.video ? ChatMessage.VIDEO : ChatMessage.PHOTO;
            msg.mediaType = attachment.mediaType;
            if (!attachment.video) msg.imageData = attachment.toDataUri();
        }
        messages.add(msg);
        saveMessage(msg);
        if (HelpchatterActivity.getCurrentActivity() instanceof HelpchatterActivity) {
            ((HelpchatterActivity) HelpchatterActivity.getCurrentActivity()).onMessageAddedAsync(msg);
        }
        return msg;
    }

    /** A message pushed by the server; one already held (same time) is updated in place. */
    public void addIncomingMessage(JSONObject data, CompletionCallback callback) {
        addDownloadedMessage(data, callback);
    }

    /** A message from the new-messages download, placed in time order; repeats update in place. */
    public void addDownloadedMessage(JSONObject data, CompletionCallback callback) {
        ChatMessage msg = ChatMessage.fromJson(data);
        synchronized (this) {
            ChatMessage held = findById(msg.id);
            if (held != null) {
                msg.dbId = held.dbId;
                msg.attachment = held.attachment;
                if (msg.imageData.isEmpty()) msg.imageData = held.imageData;
                replace(held, msg);
            } else {
                int i = messages.size();
                while (i > 0 && messages.get(i - 1).getTimestamp() > msg.getTimestamp()) i--;
                messages.add(i, msg);
            }
            saveMessage(msg);
        }
        callback.onComplete();
    }

    /** A message from the older-messages download, put at the top unless already held. */
    public void insertOldMessage(JSONObject data, CompletionCallback callback) {
        ChatMessage msg = ChatMessage.fromJson(data);
        synchronized (this) {
            if (findById(msg.id) == null) {
                messages.add(0, msg);
                saveMessage(msg);
            }
        }
        callback.onComplete();
    }

    /** Moves up to {@code count} of the newest hidden messages onto the top of the list. */
    public void loadOlderMessages(int count, CompletionCallback callback) {
        synchronized (this) {
            int from = Math.max(0, hidden.size() - count);
            List<ChatMessage> page = new ArrayList<>(hidden.subList(from, hidden.size()));
            hidden.subList(from, hidden.size()).clear();
            messages.addAll(0, page);
        }
        callback.onComplete();
    }

    /** The oldest client message the server has not confirmed, or null. */
    public synchronized ChatMessage getFailedMessage() {
        for (ChatMessage m : all()) {
            if (m.isUnsent()) return m;
        }
        return null;
    }

    /** The first row of an empty chat: a greeting from the app, kept like any other message. */
    public void addWelcomeMessage(Context context) {
        ChatMessage msg = new ChatMessage();
        msg.senderType = ChatMessage.SenderType.Server;
        msg.sender = new ChatMessage.Sender(Helpchatter.getInstance().getAppName());
        msg.text = context.getString(R.string.hc_welcome_message);
        msg.id = System.currentTimeMillis();
        messages.add(msg);
        saveMessage(msg);
    }

    public void markSent(ChatMessage msg, long timestamp, String videoUrl) {
        msg.id = timestamp;
        msg.videoUrl = videoUrl;
        msg.progressText = "";
        saveMessage(msg);
    }

    public void markResent(ChatMessage msg, long timestamp) {
        msg.id = timestamp;
        msg.progressText = "";
        saveMessage(msg);
    }

    public void saveMessage(ChatMessage msg) {
        store().save(msg);
    }

    public synchronized void deleteMessage(ChatMessage msg) {
        messages.remove(msg);
        hidden.remove(msg);
        store().delete(msg);
    }

    private List<ChatMessage> all() {
        List<ChatMessage> all = new ArrayList<>(hidden);
        all.addAll(messages);
        return all;
    }

    private ChatMessage findById(long id) {
        if (id == 0) return null;
        for (ChatMessage m : all()) {
            if (m.id == id) return m;
        }
        return null;
    }

    private void replace(ChatMessage held, ChatMessage msg) {
        int i = messages.indexOf(held);
        if (i >= 0) messages.set(i, msg);
        else hidden.set(hidden.indexOf(held), msg);
    }

    private synchronized Store store() {
        if (store == null) store = new Store(Helpchatter.getContext().getApplicationContext());
        return store;
    }

    /** One table, one JSON row per message; values always go in as parameters. */
    static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, "hc_chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        synchronized void save(ChatMessage msg) {
            ContentValues values = new ContentValues();
            if (msg.dbId == 0) {
                values.put("json", "{}");
                msg.dbId = getWritableDatabase().insert("messages", null, values);
                values.clear();
            }
            values.put("json", msg.toJson().toString());
            getWritableDatabase().update("messages", values, "_id = ?", new String[]{String.valueOf(msg.dbId)});
        }

        synchronized void delete(ChatMessage msg) {
            getWritableDatabase().delete("messages", "_id = ?", new String[]{String.valueOf(msg.dbId)});
        }

        synchronized List<ChatMessage> loadAll() {
            List<ChatMessage> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query("messages", new String[]{"_id", "json"}, null, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    try {
                        ChatMessage m = ChatMessage.fromJson(new JSONObject(c.getString(1)));
                        m.dbId = c.getLong(0);
                        list.add(m);
                    } catch (JSONException e) {
                        Helpchatter.getInstance().logError("ChatManager.load: error=" + e);
                    }
                }
            }
            return list;
        }
    }
}
