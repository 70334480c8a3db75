/*
 * Bridges Google's User Messaging Platform consent flow to a Unity receiver object, reporting
 * outcomes as the messages OnConsentLoaded, OnConsentShown, OnConsentReceived and OnConsentFailed.
 * A single instance holds the ConsentInformation obtained from the application context when it is
 * first created, and the methods that use it log and give up when it is null. The expected order
 * is requestConsent to refresh consent info, then showConsent to display the form if one is
 * needed, and later showConsentRevocation for the privacy options form. Form display is posted to
 * the main looper, while the fetch methods read stored consent values from SharedPreferences
 * directly.
 */
package com.alvolor.hcframework.cmp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.alvolor.hcframework.utils.Utilities;

public class CmpPlugin {

    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String TAG = "HCFramework";

    /**
     * Set once in the constructor; if the application context is null at that moment the field
     * stays null for the life of the process, because the instance is never rebuilt.
     */
    private ConsentInformation consentInformation;


    /**
     * Returns false both when consent info was never obtained and when the SDK says ads may not be
     * requested, so the result alone does not tell these apart.
     */
    public static boolean canRequestAds() {
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.canRequestAds: consentInformation = null");
            return false;
        }
        return getInstance().consentInformation.canRequestAds();
    }

    private static void consentFailed(String error) {
        Log.d(TAG, "CmpPlugin: Consent Failed. error=" + error);
        // Unity receives only the numeric error code as text; the message is only logged.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentFailed", error);
    }

    private static void consentLoaded(int consentStatus) {
        Log.d(TAG, "CmpPlugin: Consent Loaded. consentStatus=" + consentStatus);
        // The status int is sent as its decimal string, for example 2 becomes "2", so the Unity
        // side has to parse it back.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentLoaded", String.valueOf(consentStatus));
    }


    private static void consentGathered() {
        Log.d(TAG, "CmpPlugin: Consent Gathered.");
        // Sends an empty payload; the message name alone carries the outcome.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentReceived", "");
    }

    private static void consentShown() {
        Log.d(TAG, "CmpPlugin: Consent Shown.");
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnConsentShown", "");
    }

    public static String fetchAdditionalConsent() 
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.fetchAdditionalConsent: context = null");
            return "";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when the key is absent, so an empty result covers both no
        // context and no stored value.
        String additionalConsent = sp.getString("IABTCF_AddtlConsent", "");
        Log.d(TAG,"UmpPlugin: Check Additional Consent = " + additionalConsent);
        return additionalConsent;
    }

    public static String fetchConsent() 
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.fetchConsent: context = null");
            return "";
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the IAB TCF purpose-consents value from the app's default preferences, with the
        // same empty-string fallback as fetchAdditionalConsent.
        String consent = sp.getString("IABTCF_PurposeConsents", "");
        Log.d(TAG,"CmpPlugin: Check Consent = " + consent); 
        return consent;
    }

    public static int getCachedConsentStatus() 
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "CmpPlugin.getCachedConsentStatus: context = null");
            return ConsentInformation.ConsentStatus.UNKNOWN;
        }

        // Reads the status straight from this preferences file rather than through
        // consentInformation, so it works even when that field is null, and gives UNKNOWN when
        // nothing is stored.
        String SHARED_PREFERENCES_NAME = "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__";
        String KEY_CONSENT_STATUS = "consent_status";

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sp.getInt(KEY_CONSENT_STATUS, ConsentInformation.ConsentStatus.UNKNOWN);
    }

    public static CmpPlugin getInstance() {
        return SingletonHolder.getInstance();
    }


    public static class SingletonHolder {
        private static final CmpPlugin s_Instance = new CmpPlugin();

        public static CmpPlugin getInstance() {
            return s_Instance;
        }

        private SingletonHolder() {}
    }


    /**
     * Called only from the constructor, so it runs once; Utilities must already return a context
     * at the first getInstance call for consent info to exist.
     */
    private void initialize() 
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(context);
        }
    }


    public static boolean isPrivacyOptionsRequired() {
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.isPrivacyOptionsRequired: consentInformation = null");
            return false;

        }
        
        ConsentInformation.PrivacyOptionsRequirementStatus eStatus = getInstance().consentInformation.getPrivacyOptionsRequirementStatus();
        // Only REQUIRED counts; any other status gives false, and then showConsentRevocation
        // returns without showing anything.
        return (eStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
    }


    public static void loadAndShowConsentFormIfRequired() {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "CmpPlugin.loadAndShowConsentFormIfRequired: unityActivity = null");
            return;
        }
        
        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.loadAndShowConsentFormIfRequired: consentInformation = null");
            return;
        }

        // OnConsentShown is sent before the form call and only when the current status is
        // REQUIRED, so it announces the form rather than confirming it appeared.
        if (getInstance().consentInformation.getConsentStatus()  == ConsentInformation.ConsentStatus.REQUIRED) {
            consentShown();
        }

        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(@Nullable FormError formError) {
                // On error Unity gets OnConsentFailed and no OnConsentReceived; otherwise
                // OnConsentReceived follows the dismissal.
                if (formError != null) {
                    // Consent has not been gathered.
                    int errorCode = formError.getErrorCode();
                    String errorMessage = formError.getMessage();
                    Log.w(TAG, String.format("%s: %s", "CmpPlugin Error: " + errorCode, errorMessage));
                    
                    // Call error method
                    consentFailed(String.valueOf(errorCode));
                    return;
                }

                consentGathered();
            }
        });
    }


    public static void requestConsent() {
        Log.d(TAG, "CmpPlugin: Starting request.");

        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "CmpPlugin.requestConsent: unityActivity = null");
            return;
        }

        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.requestConsent: consentInformation = null");
            return;
        }

        // Marks the user as not under the age of consent on every request; the parameters carry
        // nothing else.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        getInstance().consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // Reads the status after the update has refreshed it, so OnConsentLoaded
                        // carries the new value.
                        int cachedStatus = getInstance().consentInformation.getConsentStatus();
                        consentLoaded(cachedStatus);
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        int errorCode = error.getErrorCode();
                        String errorMessage = error.getMessage();
                        Log.w(TAG, String.format("CmpPlugin: ErrorCode=%s, Message=%s", errorCode, errorMessage));
                        consentFailed(String.valueOf(errorCode));
                    }
                });
    }

    public static void resetConsent() {
        Log.d(TAG, "CmpPlugin: Reset Consent.");

        if (getInstance().consentInformation == null) {
            Log.e(TAG, "CmpPlugin.resetConsent: consentInformation = null");
            return;
        }
        // The field itself is kept, so later calls keep using the same ConsentInformation after
        // the reset.
        getInstance().consentInformation.reset();
    }


    private static void runOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs on a later loop pass
        // instead of inline and the caller returns first.
        new Handler(Looper.getMainLooper()).post(runnable);
    }


    public static void showConsent() {
        runOnUiThread(CmpPlugin::loadAndShowConsentFormIfRequired);
    }


    public static void showConsentRevocation() {

        // The requirement is checked on the calling thread before posting, so a false result
        // returns without touching the UI thread.
        if (!isPrivacyOptionsRequired()) {
            Log.d(TAG, "CmpPlugin: Privacy Option not required.");
            return;
        }

        Log.d(TAG, "CmpPlugin: Start showing consent revocation.");


        runOnUiThread(() -> showPrivacyOptionsFormRequest());
    }


    private static void showPrivacyOptionsFormRequest() {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) {
            Log.e(TAG, "CmpPlugin.showPrivacyOptionsFormRequest: unityActivity = null");
            return;
        }

        ConsentForm.OnConsentFormDismissedListener onDismiss = (FormError formError) -> 
        {
            if (formError != null) {
                Log.d(TAG, "showPrivacyOptionsFormRequest: formError=" + formError);	
                consentFailed(String.valueOf(formError.getErrorCode() ));
                return;
            }
        
            // On a clean dismissal Unity receives OnConsentShown and then OnConsentReceived, both
            // after the form has closed.
            consentShown();
            consentGathered();
        };

        UserMessagingPlatform.showPrivacyOptionsForm(activity, onDismiss);
    }

    private CmpPlugin() {
        initialize();
    }

}
