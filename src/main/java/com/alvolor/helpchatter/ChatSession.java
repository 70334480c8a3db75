package com.alvolor.helpchatter;

/**
 * The chat closed for a shake screenshot: the typed draft is kept, the shake is waited for and
 * the chat screen closes so the game shows. The session lasts until a later chat screen closes.
 */
public class ChatSession {
    private static boolean waiting;

    public static void open(HelpchatterActivity chat) {
        waiting = true;
        Helpchatter.setChatInputText(chat.inputField.getText().toString());
        ScreenshotManager.getInstance().listen(chat.getApplicationContext());
        chat.finish();
    }

    /** A chat screen went away: the one that opened the session leaves it waiting, any other ends it. */
    public static void release() {
        if (waiting) waiting = false;
        else ScreenshotManager.getInstance().stop();
    }
}
