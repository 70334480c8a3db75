/*
 * Takes the game's launcher activity through set-up, then checks the side effects: Unity's current
 * activity is this instance, the framework has a context, and the support kit is initialised. It
 * finishes by running pause, stop and destroy, so teardown runs as well.
 */
package com.alvolor.unity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.helpchatter.Helpchatter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BulletKnightUnityPlayerActivityTest {

    @Test
    public void launcherLifecycleReachesFrameworkAndSupportKit() {
        ActivityController<BulletKnightUnityPlayerActivity> controller =
                Robolectric.buildActivity(BulletKnightUnityPlayerActivity.class).setup();
        BulletKnightUnityPlayerActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(HCFramework.getInstance().getContext());
        assertTrue(Helpchatter.getInstance().isInit());

        controller.pause().stop().destroy();
    }
}
