// Stand-in for the Bigo ads SDK (not served here): keeps each consent flag in the SDK's
// preferences file "bigo_ads_consent", keyed by the option's name, where its ad requests read them.
package sg.bigo.ads;

import android.content.Context;

public final class BigoAdSdk {
    private BigoAdSdk() {}

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        context.getSharedPreferences("bigo_ads_consent", Context.MODE_PRIVATE).edit().putBoolean(option.name(), consent).apply();
    }
}
