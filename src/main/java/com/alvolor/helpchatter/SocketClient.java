/*
 * Keeps one socket.io connection for the chat, identified by bundle id, device id and user name,
 * and sends messages, typing, background state and media over it. connect builds and opens the
 * socket, so setListeners and every send need it to have run first; most sends also need the
 * public connected flag to be true, which this class only ever clears. Each payload gets a hash
 * from LocalizationManager.signParams over the fields already put. Media at or above a
 * memory-dependent chunk size goes up in chunks: each server ack with receiveNext true sends the
 * next chunk on the UI thread, and any other ack goes to the caller's Ack.
 */
package com.alvolor.helpchatter;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    public final String socketInfoEvent = "socketInfo";
    public final String typingEvent = "typing";

    public final String backgroundStateEvent = "deviceBackgroundState";

    /**
     * Static, so the typing throttle is shared by every instance; 0 means nothing has been sent
     * yet.
     */
    public static long lastTypingTime;

    /**
     * Identity fields copied into every outgoing payload; set by init, and deviceId can be reread
     * with refreshDeviceId.
     */
    public String bundleId;
    public String deviceId;
    public String userName;

    /**
     * Kept so disconnect can detach exactly the listeners that were attached.
     */
    public Emitter.Listener connectListener;
    public Emitter.Listener messageListener;
    public Emitter.Listener typingListener;
    public Emitter.Listener disconnectListener;
    public Emitter.Listener reconnectListener;

    /**
     * Gates typing, background state, message and media sends; disconnect resets it to false.
     */
    public boolean connected = false;
    public Socket socket;

    /**
     * An empty value makes connect use its built-in default address.
     */
    public String serverUrl = "";

    public SocketClient() {
    }

    public static SocketClient getInstance() {
        return SocketClient.SingletonHolder.INSTANCE;
    }

    public void refreshDeviceId() {
        deviceId = Helpchatter.getUDID();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Creates a socket that connects to the server (or to the configured server url)
     * and registers the connect listener.
     */
    public void connect(Emitter.Listener connectListener){
        this.connectListener = connectListener;

        try {
            IO.Options options = new IO.Options();
            // Reconnects up to 30 times, 10 s apart, with a 15 s connection timeout, and uses only
            // the websocket transport.
            options.reconnection = true;
            options.reconnectionAttempts = 30;
            options.reconnectionDelay = 10000L;
            options.timeout = 15000L;
            options.transports = new String[]{"websocket"};

            // A new socket replaces the field on each call; if creation throws, the error is
            // logged and the field keeps its previous value.
            socket = IO.socket(serverUrl.isEmpty() ? "https://www.messaging-server.example" : serverUrl, options);
            socket.on("connect", connectListener);
            socket.open();
        } catch (Exception e) {
            Helpchatter.getInstance().logError("SocketIoHelper.connect: error=" + e);
        }
    }

    public void init(String bundleId, String userName) {
        this.bundleId = bundleId;
        this.userName = userName;
        this.deviceId = Helpchatter.getUDID();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Sends the bundle id, device id and user name to the server.
     */
    public void sendSocketInfo(){
        JSONObject params = new JSONObject();
        // A JSONException here is only logged, so the emit below still goes out with whatever
        // fields were put.
        try {
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            String signature = LocalizationManager.getInstance().signParams(params);
            params.put("hash", signature);
        }catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendSocketInfo: error=" + e);
        }

        // Unlike the other sends, this emit does not check connected; emit errors are logged only
        // while connected.
        try {
            if (socket != null)
                socket.emit(socketInfoEvent, params);
        }catch (Exception e){
            if(connected)
                Helpchatter.getInstance().logError("SocketIoHelper.sendSocketInfo: emit error=" + e);
        }
    }

    /**
     * Registers the listeners for messages, typing and connection changes.
     */
    public void setListeners(Emitter.Listener messageListener, Emitter.Listener typingListener,
                             Emitter.Listener disconnectListener, Emitter.Listener reconnectListener){

        this.messageListener = messageListener;
        this.typingListener = typingListener;
        this.disconnectListener = disconnectListener;
        this.reconnectListener = reconnectListener;
        // socket is only set by connect; called earlier, socket.on throws and the catch only logs
        // it, leaving the listeners stored but unattached.
        try {
            socket.on("message", this.messageListener);
            socket.on("typing", this.typingListener);
            socket.on("disconnect", this.disconnectListener);
            socket.on("reconnect", this.reconnectListener);
        }catch (Exception e) {
            Helpchatter.getInstance().logError("SocketIoHelper.setListener: error=" + e);
        }
    }

    /**
     * notify typing = sends typing at most once every 2 seconds
     * send typing = sends a typing event to the server
     */
    public void notifyTyping(){
        // Throttled by the time of the last attempt: after a call at time T, one at T+1500 ms is
        // skipped and one at T+2001 ms is sent. The time is updated even if sendTyping then drops
        // the event for lack of a connection.
        if(lastTypingTime == 0 || System.currentTimeMillis() - lastTypingTime > 2000) {
            lastTypingTime = System.currentTimeMillis();
            sendTyping();
        }
    }

    public void sendTyping(){
        JSONObject params = new JSONObject();
        try {
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            String signature = LocalizationManager.getInstance().signParams(params);
            params.put("hash", signature);
        }catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendTyping: error=" + e);
        }

        try {
            // Typing is dropped without any log when there is no socket or no connection.
            if (socket != null && connected)
                socket.emit(typingEvent, params);
        }catch (Exception e){
            Helpchatter.getInstance().logError("SocketIoHelper.sendTyping: emit error=" + e);
        }
    }

    /**
     * Sends a message depending on its type.
     * Images and videos are sent as binary data, other messages as plain text.
     */
    public void sendRequest(ChatMessage message, SendCallback callback, Ack ackCb){
        long clientReqId = message.getClientRequestId();

        // Photos without an attached helper are rebuilt from the message; a video with none is
        // passed on as null, and sendVideo logs and drops it.
        if(message.isPhoto()) {   //message type is image
            AttachmentHelper image = message.getAttachment();
            if(image == null) {
                image = AttachmentHelper.fromMessage(message);
            }
            sendImage(clientReqId, image, callback, ackCb);
        }
        else if(message.isVideo()) { //message type is video
            sendVideo(clientReqId, message.getAttachment(), callback, ackCb);
        }

        else{
            sendMessage(clientReqId, message.getText(), ackCb);
        }
    }

    /**
     * Sends an image or video:
     * small attachments are sent in one message, larger ones chunk by chunk.
     */

    public void sendImage(long clientReqId, AttachmentHelper attachment, SendCallback callback, Ack ackCallback){
        if( attachment == null){
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: streamData=null");
            return;
        }

        // Set before any read so readNextChunk in both branches below uses this size.
        final int chunkSize = getChunkSize(true);
        attachment.setChunkSize(chunkSize);

        JSONObject params = new JSONObject();
        // Only a JSONException is caught, so a partial params object can still be sent.
        try {
            params.put("sid", clientReqId);
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("message", "(photo)");
            params.put("imageType", attachment.mediaType);
        }catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: error=" + e);
        }

        if(socket == null){
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: socket=null");
            return;
        }

        if(!connected) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendImage: isConnected=false");
            return;
        }

        // Strictly smaller goes as one message: at the MID tier (32 KB) a 20 KB image is sent
        // whole, while 32 KB or more is chunked. The hash is computed before the binary field is
        // added, so it covers only the text fields.
        if(attachment.totalSize < chunkSize){
            try{
                String signature = LocalizationManager.getInstance().signParams(params);
                params.put("hash", signature);
                params.put("binaryImage", attachment.readNextChunk());
                socket.emit("message", params, ackCallback);
            }catch (Exception e){
                Helpchatter.getInstance().logError("SocketIoHelper.sendImage: emit error=" + e.getMessage());
            }
            return;
        }

        // The chunked path reports progress through callback and passes ackCallback on to receive
        // the server's final ack.
        sendBinaryDataByProgress(params, attachment, "binaryImage", callback, ackCallback);
    }

    public void sendVideo(long clientReqId, AttachmentHelper attachment, SendCallback callback, Ack ackCallback){
        if( attachment == null){
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: streamData=null");
            return;
        }

        final int chunkSize = getChunkSize(false);
        attachment.setChunkSize(chunkSize);

        JSONObject params = new JSONObject();

        try {
            params.put("sid", clientReqId);
            params.put("bundleId", bundleId);
            params.put("deviceId", deviceId);
            params.put("userName", userName);
            params.put("message", "(video)");
            params.put("videoType", attachment.mediaType);
        }catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: error=" + e);
        }

        if(socket == null){
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: socket=null");
            return;
        }

        if(!connected) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: isConnected=false");
            return;
        }

        // Same split as sendImage with the video chunk size: at the MID tier (48 KB) a 40 KB video
        // goes in one message.
        if(attachment.totalSize < chunkSize){
            try{
                String signature = LocalizationManager.getInstance().signParams(params);
                params.put("hash", signature);
                params.put("binaryVideo", attachment.readNextChunk());
                socket.emit("message", params, ackCallback);
            }catch (Exception e){
                Helpchatter.getInstance().logError("SocketIoHelper.sendVideo: emit error=" + e);
            }
            return;
        }

        sendBinaryDataByProgress(params, attachment, "binaryVideo", callback, ackCallback);
    }

    /**
     * Sends whether the device is in the background (true / false).
     */
    public void sendBackgroundState(boolean background){
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("bundleId", bundleId);
            sendObj.put("deviceId", deviceId);
            sendObj.put("userName", userName);
            sendObj.put("isBackground", background);
            String signature = LocalizationManager.getInstance().signParams(sendObj);
            sendObj.put("hash", signature);
        }catch (JSONException e) {
            Helpchatter.getInstance().logError("SocketIoHelper.sendBackgroundState: error=" + e);
        }

        // Dropped without any log when there is no socket or no connection.
        try {
            if (socket != null)
                if (connected)
                    socket.emit(backgroundStateEvent, sendObj);
        }catch (Exception e){
            Helpchatter.getInstance().logError("SocketIoHelper.sendBackgroundState: emit error=" + e);
        }
    }

    public void sendMessage(long sid, String message, Ack ackCallback){
        JSONObject data = new JSONObject();
        try {
            data.put("sid", sid);
            data.put("bundleId", bundleId);
            data.put("deviceId", deviceId);
            data.put("userName", userName);
            data.put("message", message);

            // The signature covers sid, the identity fields and the message text.
            String signature = LocalizationManager.getInstance().signParams(data);
            data.put("hash", signature);

        }catch (JSONException e){
            Helpchatter.getInstance().logError("SocketIoHelper.sendMessage: error=" + e);
        }

        try{
            if(socket != null)
                if(connected)
                    socket.emit("message", data, ackCallback);
        }catch (Exception e){
            Helpchatter.getInstance().logError("SocketIoHelper.sendMessage: emit error=" + e);
        }
    }

    /**
     * One step of the chunk loop: send the next chunk, then onBinaryAck decides whether to
     * continue. baseParams is reused across steps, so sendNextChunk must strip the per-chunk
     * fields first.
     */
    public final void sendBinaryDataByProgress(JSONObject baseParams, AttachmentHelper attachment, String fieldName, SendCallback callback, Ack ackCallback){
        try {
            // With no socket or no connection nothing is sent, and no ack will ever reach
            // ackCallback.
            if (socket != null && connected) {

                if (callback != null)
                    if (!callback.isSending()) {
                        return;   // Cancel
                    }

                // null means no data is left to read, which ends the loop without calling
                // ackCallback.
                byte[] bytes = attachment.readNextChunk();

                if(bytes == null){
                    return;
                }

                // progressState is put before signing so the hash covers it, and the binary field
                // after, so the chunk bytes are not part of the signed input.
                baseParams.put("progressState", attachment.progressState);
                String signature = LocalizationManager.getInstance().signParams(baseParams);
                baseParams.put("hash", signature);
                baseParams.put(fieldName, bytes);

                if(callback != null) {
                    // A progress of 0.425 gives 42.5%, written with the default locale's decimal
                    // separator.
                    String progress = String.format(Locale.getDefault(), "%.1f%%", attachment.progress * 100.0f);
                    // progressState 3 is reported as server processing; every other state as
                    // uploading.
                    boolean isProcessing = attachment.progressState == 3;
                    MessageStatus msgStatus = isProcessing ? MessageStatus.SERVER_PROCESSING : MessageStatus.UPLOADING;
                    callback.onStatusChanged(progress, msgStatus);
                    // Checked again so a cancel made inside onStatusChanged stops this chunk before it
                    // is emitted.
                    if (!callback.isSending()) {
                        return;   // Cancel
                    }
                }

                // Each chunk's ack goes to onBinaryAck, which decides whether to send more.
                socket.emit("message", new JSONObject[]{baseParams}, args -> {
                    onBinaryAck(baseParams, fieldName, attachment, callback, ackCallback, args);
                });
            }
        }catch (Exception e){
            Helpchatter.getInstance().logError("SocketIoHelper.sendBinaryDataByProgress: emit error=" + e);
        }
    }

    public final void onBinaryAck(JSONObject baseParams, String fieldName, AttachmentHelper attachment, SendCallback callback, Ack realCallback, Object[] args) {
        if(socket != null && connected) {
            // The first ack argument is cast to a JSONObject; acks arriving after a disconnect are
            // ignored.
            JSONObject reply = (JSONObject) args[0];
            try {
                // A reply without receiveNext, or with it false, ends the upload and hands the raw
                // ack arguments to the caller's callback.
                if (reply.has("receiveNext") && reply.getBoolean("receiveNext")) {
                    // The next chunk is sent on the current activity's UI thread rather than the
                    // thread that delivered the ack.
                    Runnable task = () -> {
                        sendNextChunk(baseParams, fieldName, attachment, callback, realCallback);
                    };
                    if(HelpchatterActivity.getCurrentActivity() != null) {
                        HelpchatterActivity.getCurrentActivity().runOnUiThread(task);
                    }else {
                        // No activity to continue on, the upload is cancelled
                        Helpchatter.getInstance().debugLog("SocketIoHelper.sendBinaryDataByProgress: activity=null, cancel upload");
                    }
                } else {
                    realCallback.call(args);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void sendNextChunk(JSONObject baseParams, String binaryField, AttachmentHelper attachment, SendCallback callback, Ack realCallback){
        // Stripped so the next round starts from the text fields only: the new chunk replaces the
        // old bytes, and a fresh hash is computed over the updated progressState.
        baseParams.remove(binaryField);
        baseParams.remove("hash");
        sendBinaryDataByProgress(baseParams, attachment, binaryField, callback, realCallback);
    }

    /**
     * Disconnects the socket and removes the socket listeners.
     */
    public void disconnect(){
        // Cleared first so acks and sends that arrive during teardown stop.
        connected = false;
        if(socket != null) {
            // The disconnect listener stays attached here and is removed only after close, so it
            // still receives the event that close raises.
            socket.off("connect", connectListener);
            socket.off("message", messageListener);
            socket.off("typing", typingListener);
            socket.off("reconnect", reconnectListener);
            // socket.io runs close() on its event thread, so it is run there and waited for: the
            // disconnect event is handled before disconnect() returns.
            Socket closing = socket;
            CountDownLatch closed = new CountDownLatch(1);
            // The task closes the local copy, because the field is set to null once this method
            // stops waiting.
            EventThread.exec(() -> {
                try {
                    closing.close();
                    closing.off("disconnect", disconnectListener);
                } finally {
                    closed.countDown();
                }
            });
            try {
                closed.await();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the field is cleared without waiting for
                // close to finish.
                Thread.currentThread().interrupt();
            }
            socket = null;
        }
    }

    public enum MemoryTier { LOW, MID, HIGH }
    public final MemoryTier detectMemoryTier() {
        // Both figures are in whole megabytes; free memory comes from LocalizationManager.
        long maxMemMB    = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        long freeMemMB   = LocalizationManager.getInstance().getFreeMemory() / (1024 * 1024);

        // For example, 512 MB max with 20 MB free gives LOW, 192 MB max with 50 MB free gives MID,
        // and 256 MB max with 100 MB free gives HIGH.
        boolean canUpgrade = (maxMemMB > 128) && (freeMemMB > 24);
        if (!canUpgrade) {
            return MemoryTier.LOW;
        } else if (maxMemMB >= 256 && freeMemMB >= 96) {
            return MemoryTier.HIGH;
        } else {
            return MemoryTier.MID;
        }
    }

    /**
     * Images use 16, 32 or 64 KB and videos 24, 48 or 96 KB for the LOW, MID and HIGH tiers.
     */
    public final int getChunkSize(boolean isImage) {
        int size;
        MemoryTier tier = detectMemoryTier();

        if (isImage) {
            if (tier == MemoryTier.HIGH) {
                size = 64 * 1024;
            } else if (tier == MemoryTier.MID) {
                size = 32 * 1024;
            } else {
                size = 16 * 1024;
            }
        } else {
            if (tier == MemoryTier.HIGH) {
                size = 96 * 1024;
            } else if (tier == MemoryTier.MID) {
                size = 48 * 1024;
            } else {
                size = 24 * 1024;
            }
        }

        // Clamps the result to the range 8 KB to 128 KB.
        if (size < 8 * 1024) {
            return 8 * 1024;
        } else if (size > 128 * 1024) {
            return 128 * 1024;
        } else {
            return size;
        }
    }

    /**
     * The JVM initializes this holder on first access from getInstance, so the single instance is
     * created lazily and only once.
     */
    public static class SingletonHolder {
        public static final SocketClient INSTANCE = new SocketClient();
    }
}
