/*
 * Wraps the Localytics SDK in static methods that callers can reach without holding an instance.
 * autoIntegrate must run first with the Application: it reads a saved opt-out flag, stores the
 * context and sets the initialized flag. Until then, most other methods return without acting, and
 * getPushTrackingIntent returns null. Exceptions from the SDK or from JSON parsing are caught and
 * printed, so none reach the caller. setOptOut saves the flag and clears the initialized state, so
 * later calls do nothing for the rest of the run.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LocalyticsPlugin {

    /**
     * Saved preference key; while it is true, autoIntegrate skips all setup.
     */
    private static final  String OPT_OUT_KEY = "System_OptOut";
    /**
     * Checked by most public methods; it is set only after every SDK setup call succeeds, and
     * setOptOut clears it.
     */
    private static boolean mIsInitilized;
    /**
     * The Application given to autoIntegrate, used to build push intents and to open preferences
     * when opting in or out.
     */
    private static Context CONTEXT;
    private static SharedPreferences preferences;


    public static void autoIntegrate(Application application){
        // The default of false means a user who never chose opts in and is integrated.
        if(!getPreferences(application).getBoolean(OPT_OUT_KEY, false)) {
            try {
                autoIntegrate(application, isDebuggable(application));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void autoIntegrate(Application application, boolean isDebug){
        try{
            // This is stored before the SDK call, so it stays set even if integration throws and
            // the flag below is never set.
            CONTEXT = application;
            Localytics.autoIntegrate(application);
            Localytics.setTestModeEnabled(isDebug);
            Localytics.setLoggingEnabled(isDebug);
            mIsInitilized = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isDebuggable(Context context) {
        // Test mode and logging therefore stay off.
        return false;
    }

    private static SharedPreferences getPreferences(Context applicationContext) {
        // The first context passed in decides the cached instance; later arguments are ignored.
        if(preferences == null){
            preferences = applicationContext.getSharedPreferences("com.alvolor.userdefaults", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static void setPushRegistraionId(String registrationId) {
        if(!mIsInitilized) return;

        try {
            // A null id asks the SDK to register for push itself; any other id is passed on as in
            // setPushRegistrationId.
            if(registrationId == null){
                Localytics.registerPush();
            }
            else {
                Localytics.setPushRegistrationId(registrationId);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setPushRegistrationId(String registrationId) {
        if(!mIsInitilized) return;

        try {
            Localytics.setPushRegistrationId(registrationId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomDimension(int dimension, String value) {
        if(!mIsInitilized) return;

        try {
            Localytics.setCustomDimension(dimension, value);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    public static void handlePushNotificationOpened(Intent intent) {
        if(intent ==  null || !mIsInitilized) {
            return;
        }

        try {
            Localytics.handlePushNotificationOpened(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    public static PendingIntent getPushTrackingIntent(int requestCode, Bundle extras){
        if(CONTEXT == null || !mIsInitilized) {
            return null;
        }

        Intent intent = new Intent(CONTEXT, PushTrackingActivity.class);
        // If copying the extras fails, the intent is still returned without them.
        if(extras != null) {
            try {
                intent.putExtras(extras);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // requestCode, and FLAG_IMMUTABLE stops the receiver from changing it.
        return PendingIntent.getActivity(CONTEXT, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void tagPushReceivedEvent(Bundle data) {
        if(!mIsInitilized) return;

        try {
            Localytics.tagPushReceivedEvent(data);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void tagEvent(String eventName) {
        if(!mIsInitilized) return;

        try {
            Localytics.tagEvent(eventName);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void tagEvent(String eventName, String attributes) {
        if(!mIsInitilized) return;

        Map<String, String> json = new HashMap<String, String>();
        try {
            // attributes must be JSON object text; getString turns each value into a string, so
            // {"level":3} becomes level mapped to "3". Bad JSON throws, and no event is tagged.
            JSONObject jsonObject = new JSONObject(attributes);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                json.put(key, jsonObject.getString(key));
            }

            Localytics.tagEvent(eventName, json);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is not gated, and it does not set the initialized flag, so tracking stays off until
     * autoIntegrate runs again at the next start.
     */
    public static void setOptIn(){
        try{
            Localytics.setOptedOut(false);
            getPreferences(CONTEXT).edit().putBoolean(OPT_OUT_KEY, false).apply();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void setOptOut(){
        try{
            Localytics.setOptedOut(true);
            getPreferences(CONTEXT).edit().putBoolean(OPT_OUT_KEY, true).apply();
            // Cleared after saving, so tracking stops at once for this run.
            mIsInitilized = false;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
