/*
 * Maps four privacy regimes to Bigo ConsentOptions values and passes each consent flag to the SDK
 * along with Unity's current activity.
 */
package com.alvolor.unityplugins.ads;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

public class BigoConsentPlugin {
    private static final String TAG = "BigoConsentPlugin";

    public static void setCcpaConsent(boolean consent) {
        setUserConsent(ConsentOptions.CCPA, consent, "CCPA");
    }

    public static void setCoppaConsent(boolean consent) {
        setUserConsent(ConsentOptions.COPPA, consent, "COPPA");
    }

    public static void setGdprConsent(boolean consent) {
        setUserConsent(ConsentOptions.GDPR, consent, "GDPR");
    }

    public static void setLgpdConsent(boolean consent) {
        setUserConsent(ConsentOptions.LGPD, consent, "LGPD");
    }

    /**
     * The name parameter is used only in the warning text.
     */
    private static void setUserConsent(ConsentOptions option, boolean consent, String name) {
        try {
            BigoAdSdk.setUserConsent(UnityPlayer.currentActivity, option, consent);
        } catch (Throwable t) {
            Log.w(TAG, "Bigo Ads SDK not installed, skipping " + name + " consent");
        }
    }
}
