// Stand-in for Google UMP, the consent SDK (not served here). Consent is required where the
// device's region is in the EEA, the UK or Switzerland (the real SDK asks a server, by IP); a request
// made with no network fails with INTERNET_ERROR (2). The form is a plain dialog with "Consent" and
// "Do not consent"; the choice is kept in the SDK's own preferences
// (__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__, consent_status) and written as IAB TCF keys
// (IABTCF_gdprApplies, IABTCF_PurposeConsents, IABTCF_AddtlConsent) to the default preferences.
// Answers come later on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public final class UserMessagingPlatform {
    private static final List<String> CONSENT_REGIONS = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH");
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_OPTIONS = "privacy_options_requirement";
    private static Info info;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new Info();
        info.context = context.getApplicationContext();
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Info state = (Info) getConsentInformation(activity);
        if (state.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            showForm(activity, state, listener);
        } else {
            later(() -> listener.onConsentFormDismissed(null));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Info state = (Info) getConsentInformation(activity);
        if (state.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, state, listener);
        } else {
            later(() -> listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required.")));
        }
    }

    private static void showForm(Activity activity, Info state, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy choices")
                .setMessage("We and our partners use data to personalise ads and measure their performance.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> { state.choose(true); listener.onConsentFormDismissed(null); })
                .setNegativeButton("Do not consent", (dialog, which) -> { state.choose(false); listener.onConsentFormDismissed(null); })
                .show();
    }

    private static void later(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    private static final class Info implements ConsentInformation {
        Context context;

        private SharedPreferences own() { return context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE); }

        private SharedPreferences tcf() { return PreferenceManager.getDefaultSharedPreferences(context); }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            context = activity.getApplicationContext();
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                later(() -> onFailure.onConsentInfoUpdateFailure(new FormError(2, "No internet connection.")));
                return;
            }
            boolean required = !params.tagForUnderAgeOfConsent
                    && CONSENT_REGIONS.contains(activity.getResources().getConfiguration().getLocales().get(0).getCountry());
            int status = !required ? ConsentStatus.NOT_REQUIRED
                    : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
            own().edit().putInt(KEY_STATUS, status)
                    .putString(KEY_OPTIONS, (required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name()).apply();
            tcf().edit().putInt("IABTCF_gdprApplies", required ? 1 : 0).apply();
            later(onSuccess::onConsentInfoUpdateSuccess);
        }

        /**
         * Both choices end as OBTAINED, as in the real SDK, but this stub writes only fixed
         * purpose and additional-consent strings, with no IABTCF_TCString or other TCF keys that
         * the real SDK stores once the form is answered.
         */
        void choose(boolean consent) {
            own().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
            tcf().edit().putString("IABTCF_PurposeConsents", consent ? "11111111111" : "00000000000")
                    .putString("IABTCF_AddtlConsent", consent ? "2~89.2072.2253~dv." : "2~~dv.89.2072.2253").apply();
        }

        @Override
        public int getConsentStatus() { return own().getInt(KEY_STATUS, ConsentStatus.UNKNOWN); }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.valueOf(own().getString(KEY_OPTIONS, PrivacyOptionsRequirementStatus.UNKNOWN.name()));
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
            own().edit().clear().apply();
            tcf().edit().remove("IABTCF_gdprApplies").remove("IABTCF_PurposeConsents").remove("IABTCF_AddtlConsent").apply();
        }
    }
}
