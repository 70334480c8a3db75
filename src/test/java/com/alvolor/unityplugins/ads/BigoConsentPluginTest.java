/*
 * Checks that each of the four consent setters writes its flag as a boolean into the
 * bigo_ads_consent preferences of Unity's current activity.
 */
package com.alvolor.unityplugins.ads;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BigoConsentPluginTest {
    @Test
    public void fourFlagsReachTheAdSdk() {
        UnityPlayer.currentActivity = null;
        BigoConsentPlugin.setGdprConsent(true); // no Unity activity yet: logged, not thrown
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        SharedPreferences sdk = activity.getSharedPreferences("bigo_ads_consent", Context.MODE_PRIVATE);
        // The call made with no current activity must neither throw nor write anything, so GDPR is
        // still absent once an activity exists.
        assertFalse(sdk.contains("GDPR"));

        BigoConsentPlugin.setGdprConsent(true);
        BigoConsentPlugin.setCcpaConsent(false);
        BigoConsentPlugin.setCoppaConsent(false);
        BigoConsentPlugin.setLgpdConsent(true);
        assertTrue(sdk.getBoolean("GDPR", false));
        assertFalse(sdk.getBoolean("CCPA", true));
        assertFalse(sdk.getBoolean("COPPA", true));
        assertTrue(sdk.getBoolean("LGPD", false));
    }
}
