package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat row: a client or server message of one kind (text, photo, video, system notice,
 * ask-rating, survey). id is the server's time of the message (0 until the server has it);
 * clientRequestId is the local time the client created it. Kept on the device as JSON (toJson).
 */
public class ChatMessage {
    public enum SenderType { Client, Server }

    public static final String TEXT = "text", PHOTO = "photo", VIDEO = "video",
            SYSTEM_NOTICE = "systemNotice", ASK_RATING = "askRating", CHAT_SURVEY = "chatSurvey";

    /** The agent (or app) a server message comes from. */
    public static class Sender {
        public final String name;
        public Sender(String name) { this.name = name; }
        public String getName() { return name; }
    }

    public long dbId;
    public long id;
    public long clientRequestId;
    public String type = TEXT;
    public SenderType senderType = SenderType.Client;
    public Sender sender = new Sender("");
    public String text = "";
    public String imageUrl = "";
    /** The photo itself as a data URI ("data:image/png;base64,..."), once sent or loaded. */
    public String imageData = "";
    public String mediaType = "";
    public String videoUrl = "";
    /** Upload progress text ("42.5%") while a client attachment is on its way. */
    public String progressText = "";
    /** Ask-rating: 1 open, 2 store opened. Survey: 0 open, 2 submitted. */
    public int state;
    public int rating;
    public transient AttachmentHelper attachment;

    /** Parses the server's message object; the same form (plus local fields) is kept on the device. */
    public static ChatMessage fromJson(JSONObject o) {
        ChatMessage m = new ChatMessage();
        m.id = o.optLong("timestamp");
        m.clientRequestId = o.optLong("sid");
        m.type = o.optString("type", TEXT);
        m.senderType = "client".equals(o.optString("senderType")) ? SenderType.Client : SenderType.Server;
        m.sender = new Sender(o.optString("senderName"));
        m.text = o.optString("message");
        m.imageUrl = o.optString("imageUrl");
        m.imageData = o.optString("imageData");
        m.videoUrl = o.optString("videoUrl");
        m.mediaType = o.optString("mediaType");
        m.progressText = o.optString("progress");
        m.state = o.optInt("state", ASK_RATING.equals(m.type) ? 1 : 0);
        m.rating = o.optInt("chatSurvey");
        return m;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("timestamp", id).put("sid", clientRequestId).put("type", type)
                    .put("senderType", senderType == SenderType.Client ? "client" : "agent")
                    .put("senderName", sender.getName()).put("message", text).put("imageUrl", imageUrl)
                    .put("imageData", imageData).put("videoUrl", videoUrl).put("mediaType", mediaType)
                    .put("progress", progressText).put("state", state).put("chatSurvey", rating);
        } catch (JSONException ignored) {
        }
        return o;
    }

    public long getId() { return id; }
    public long getClientRequestId() { return clientRequestId; }
    /** Server time once known, else the local creation time; the list is kept in this order. */
    public long getTimestamp() { return id != 0 ? id : clientRequestId; }
    public SenderType getSenderType() { return senderType; }
    public Sender getSender() { return sender; }
    public String getText() { return text; }
    public String getImageData() { return imageData; }
    public String getVideoUrl() { return videoUrl; }
    public AttachmentHelper getAttachment() { return attachment; }

    public boolean isText() { return TEXT.equals(type); }
    public boolean isPhoto() { return PHOTO.equals(type); }
    public boolean isVideo() { return VIDEO.equals(type); }
    public boolean isSystemNotice() { return SYSTEM_NOTICE.equals(type); }
    public boolean isAskRating() { return ASK_RATING.equals(type); }
    public boolean isChatSurvey() { return CHAT_SURVEY.equals(type); }

    /** A client message the server has not confirmed yet. */
    public boolean isUnsent() { return senderType == SenderType.Client && id == 0; }

    /** An unconfirmed photo or video: its row shows the upload state and the remove button. */
    public boolean hasActions() { return isUnsent() && (isPhoto() || isVideo()); }

    public void setProgressText(String progressText) { this.progressText = progressText; }

    /** The upload progress while the message is on its way, else its date and time. */
    public String getTimeText() {
        if (hasActions() && progressText != null && !progressText.isEmpty()) return progressText;
        return LocalizationManager.getInstance().formatDate(getTimestamp());
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getRating() { return rating; }
    /** The survey value sent to the server (chatSurvey): the chosen stars. */
    public int getSurveyId() { return rating; }

    public void setRating(int rating) {
        this.rating = rating;
        ChatManager.getInstance().saveMessage(this);
    }

    public boolean isSurveyDone() { return state == 2; }

    public void startSubmitting() {
        state = 2;
        ChatManager.getInstance().saveMessage(this);
    }
}
