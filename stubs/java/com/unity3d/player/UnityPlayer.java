// Stand-in for the Unity engine's UnityPlayer (the host that loads this code is not rebuilt here).
// It keeps the current activity and logs each message sent to the game, so that a run can read
// what reached Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, as "object.method(message)", oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        Log.i("Unity", line);
        System.out.println("Unity <- " + line);
    }
}
