// Stand-in for the Unity engine's start of the game (the host is not rebuilt here): under
// Robolectric it launches the game's main activity, takes it through create, resume, pause and
// destroy, and prints every message that reached Unity. Run it with the README's start command.
package com.unity3d.player;

import com.alvolor.unity.BulletKnightUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() {
        ActivityController<BulletKnightUnityPlayerActivity> game =
                Robolectric.buildActivity(BulletKnightUnityPlayerActivity.class);
        System.out.println("Unity host: create");
        game.create().start();
        System.out.println("Unity host: resume");
        game.postCreate(null).resume();
        System.out.println("Unity host: pause");
        game.pause().stop();
        System.out.println("Unity host: destroy");
        game.destroy();
        System.out.println("Unity host: messages that reached Unity: " + UnityPlayer.sentMessages.size());
        for (String message : UnityPlayer.sentMessages) System.out.println("  " + message);
    }
}
