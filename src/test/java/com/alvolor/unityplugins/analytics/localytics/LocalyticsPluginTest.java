/*
 * Tests the Localytics plug-in's static bridge to the SDK by reading what the SDK keeps in its
 * com.localytics.android shared preferences: registration id, custom dimensions and a JSON list of
 * tagged events. newProcess clears the static fields of both classes but leaves the preferences on
 * disk, so a single test can run several sessions. Each test starts with newProcess followed by
 * autoIntegrate on the application.
 */
package com.alvolor.unityplugins.analytics.localytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest {
    private Application app;
    private SharedPreferences sdk;

    /** A new process: the plug-in's and the SDK's static state is gone, the stored files stay. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(LocalyticsPlugin.class, "mIsInitilized", false);
        ReflectionHelpers.setStaticField(LocalyticsPlugin.class, "CONTEXT", null);
        ReflectionHelpers.setStaticField(LocalyticsPlugin.class, "preferences", null);
        ReflectionHelpers.setStaticField(Localytics.class, "store", null);
        ReflectionHelpers.setStaticField(Localytics.class, "optedOut", false);
    }

    @Before
    public void integrate() {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        LocalyticsPlugin.autoIntegrate(app);
        sdk = app.getSharedPreferences("com.localytics.android", Context.MODE_PRIVATE);
    }

    /**
     * Events are stored as one JSON array under events, and a store with none reads as [].
     */
    private JSONArray events() throws Exception { return new JSONArray(sdk.getString("events", "[]")); }

    private static Bundle push() {
        Bundle bundle = new Bundle();
        // The ll entry carries campaign id 42, which the opened event later reports as Campaign
        // ID.
        bundle.putString("ll", "{\"ca\":\"42\",\"cr\":\"7\"}");
        return bundle;
    }

    @Test
    public void callsReachTheSdkAndAnOpenedPushIsTagged() throws Exception {
        LocalyticsPlugin.setPushRegistrationId("fcm-token");
        assertEquals("fcm-token", sdk.getString("push_registration_id", null));
        // Passing null through setPushRegistraionId leaves push_registration_requested set to
        // true.
        LocalyticsPlugin.setPushRegistraionId(null);
        assertTrue(sdk.getBoolean("push_registration_requested", false));
        LocalyticsPlugin.setCustomDimension(2, "gold");
        assertEquals("gold", sdk.getString("custom_dimension_2", null));

        LocalyticsPlugin.tagEvent("Level Up");
        // Attribute values are stored as text, so the number 3 reads back as "3".
        LocalyticsPlugin.tagEvent("Shop", "{\"item\":\"sword\",\"price\":3}");
        LocalyticsPlugin.tagEvent("Broken", "not json"); // dropped
        LocalyticsPlugin.tagPushReceivedEvent(push());
        JSONArray events = events();
        // The invalid JSON call added nothing, so there are three events, with the push-received
        // one last.
        assertEquals(3, events.length());
        assertEquals("Level Up", events.getJSONObject(0).getString("name"));
        assertEquals("3", events.getJSONObject(1).getJSONObject("attributes").getString("price"));
        assertEquals("Localytics Push Received", events.getJSONObject(2).getString("name"));

        PendingIntent tap = LocalyticsPlugin.getPushTrackingIntent(5, push());
        // The tap intent is immutable and points at the SDK's PushTrackingActivity.
        assertTrue("targetSdk 34 needs a mutability flag", shadowOf(tap).isImmutable());
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(PushTrackingActivity.class.getName(), intent.getComponent().getClassName());
        // Feeding the saved intent back as the opened push adds exactly one event, and the null
        // call adds none.
        LocalyticsPlugin.handlePushNotificationOpened(intent); // the tapped push's intent
        LocalyticsPlugin.handlePushNotificationOpened(null); // ignored
        events = events();
        assertEquals(4, events.length());
        assertEquals("Localytics Push Opened", events.getJSONObject(3).getString("name"));
        assertEquals("42", events.getJSONObject(3).getJSONObject("attributes").getString("Campaign ID"));
    }

    @Test
    public void optOutStopsTrackingUntilOptInInALaterSession() throws Exception {
        LocalyticsPlugin.setOptOut();
        LocalyticsPlugin.tagEvent("Hidden");
        // After opting out, the event is not recorded and getPushTrackingIntent returns null.
        assertNull(LocalyticsPlugin.getPushTrackingIntent(1, null));

        // Because the opt-out survives in preferences, the second session's event is also not
        // recorded. The opt-in stored afterwards lets the third session track again.
        newProcess(); // session 2: the stored opt-out skips integration
        LocalyticsPlugin.autoIntegrate(app);
        LocalyticsPlugin.tagEvent("Hidden");
        LocalyticsPlugin.setOptIn();

        newProcess(); // session 3
        LocalyticsPlugin.autoIntegrate(app);
        LocalyticsPlugin.tagEvent("Shown");
        // Only the single event from session 3 is stored: neither Hidden event was ever recorded.
        assertEquals(1, events().length());
        assertEquals("Shown", events().getJSONObject(0).getString("name"));
    }
}
