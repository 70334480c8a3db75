package com.alvolor.helpchatter;

/** Called once a chat step (add, insert, send) has finished. */
public interface CompletionCallback {
    void onComplete();
}
