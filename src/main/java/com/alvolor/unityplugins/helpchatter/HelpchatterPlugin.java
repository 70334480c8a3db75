package com.alvolor.unityplugins.helpchatter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.alvolor.helpchatter.SocketClient;

/**
 * The game activity's link to the support kit: sets the kit up when the game starts, opens the chat
 * for a push click (an intent carrying the "hcClick" bundle) and tells the service whether the app
 * is in the background.
 */
public final class HelpchatterPlugin {
    private HelpchatterPlugin() {}

    public static void onCreate(Activity activity, Intent intent) {
        Helpchatter.getInstance().init(activity);
        openFromClick(activity, intent);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        openFromClick(activity, intent);
    }

    public static void onPause() {
        if (Helpchatter.getInstance().isInit()) SocketClient.getInstance().sendBackgroundState(true);
    }

    public static void onResume(Intent intent) {
        if (Helpchatter.getInstance().isInit()) SocketClient.getInstance().sendBackgroundState(false);
    }

    /** Hands the click on to the chat screen, which checks it. */
    private static void openFromClick(Activity activity, Intent intent) {
        Bundle click = intent == null ? null : intent.getBundleExtra("hcClick");
        if (click == null) return;
        activity.startActivity(new Intent(activity, HelpchatterActivity.class).putExtra("hcClick", click));
    }
}
