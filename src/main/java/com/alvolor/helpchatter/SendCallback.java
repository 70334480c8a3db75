package com.alvolor.helpchatter;

/** Follows a chunked upload: progress text and status per chunk, and whether to go on. */
public interface SendCallback {
    void onStatusChanged(String progressText, MessageStatus status);

    boolean isSending();
}
