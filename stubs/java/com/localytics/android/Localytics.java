// Stand-in for the Localytics analytics SDK (not served here). There is no upload: what the app
// records is kept in the SDK's local store, the preferences file "com.localytics.android" (events as
// a JSON array under "events", push registration id, custom dimensions). The opt-out is kept for the
// process and may be set before integration; opted out, events are dropped. Push open/receive events
// are tagged only for Localytics pushes (extra "ll").
package com.localytics.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class Localytics {
    private static SharedPreferences store;
    private static boolean optedOut;

    private Localytics() {}

    private static SharedPreferences store() {
        if (store == null) throw new IllegalStateException("Localytics is not integrated.");
        return store;
    }

    public static void autoIntegrate(Application application) {
        store = application.getSharedPreferences("com.localytics.android", Context.MODE_PRIVATE);
    }

    public static void setTestModeEnabled(boolean enabled) { store().edit().putBoolean("test_mode", enabled).apply(); }

    public static void setLoggingEnabled(boolean enabled) { store().edit().putBoolean("logging", enabled).apply(); }

    /** Asks the push service for a token; there is none here, so only the request is kept. */
    public static void registerPush() { store().edit().putBoolean("push_registration_requested", true).apply(); }

    public static void setPushRegistrationId(String registrationId) { store().edit().putString("push_registration_id", registrationId).apply(); }

    public static void setCustomDimension(int dimension, String value) { store().edit().putString("custom_dimension_" + dimension, value).apply(); }

    public static void setOptedOut(boolean optedOut) { Localytics.optedOut = optedOut; }

    public static void tagEvent(String eventName) { tagEvent(eventName, null); }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        SharedPreferences store = store();
        if (optedOut) return;
        try {
            JSONArray events = new JSONArray(store.getString("events", "[]"));
            JSONObject event = new JSONObject().put("name", eventName);
            if (attributes != null) event.put("attributes", new JSONObject(attributes));
            store.edit().putString("events", events.put(event).toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void handlePushNotificationOpened(Intent intent) {
        if (intent.getExtras() != null) tagPush("Localytics Push Opened", intent.getExtras());
    }

    public static void tagPushReceivedEvent(Bundle data) { tagPush("Localytics Push Received", data); }

    private static void tagPush(String name, Bundle data) {
        String campaign = data == null ? null : data.getString("ll");
        if (campaign == null) return;
        try {
            JSONObject ll = new JSONObject(campaign);
            tagEvent(name, Map.of("Campaign ID", ll.optString("ca"), "Creative ID", ll.optString("cr")));
        } catch (JSONException e) {
            tagEvent(name, Map.of("Campaign", campaign));
        }
    }
}
