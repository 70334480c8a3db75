package com.alvolor.helpchatter;

/** Knows whether a chat screen exists (from its creation to its destruction). */
public class ChatTracker {
    private static final ChatTracker INSTANCE = new ChatTracker();
    private volatile boolean running;

    public static ChatTracker getInstance() { return INSTANCE; }

    public void start() { running = true; }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }
}
