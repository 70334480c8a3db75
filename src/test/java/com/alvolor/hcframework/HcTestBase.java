/*
 * Resets the framework's static and singleton fields by reflection and clears the recorded Unity
 * messages around every test. Subclasses call launch() to build and resume the host activity, then
 * read the framework's output through lastMessage(). set() and get() reach private fields, static
 * or not.
 */
package com.alvolor.hcframework;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.localnotificationplugin.LocalNotificationPlugin;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.unity.HCFrameworkUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Runs every test as a fresh game launch: the framework's process-wide state is put back to a new
 * process before and after each test (Robolectric keeps static fields between tests).
 */
public abstract class HcTestBase {
    /**
     * Refreshed from RuntimeEnvironment in newProcess, so it is always the current test's
     * application.
     */
    protected Application app;
    /**
     * Null until launch() runs, so tests that never launch must not use it or activity.
     */
    protected ActivityController<HCFrameworkUnityPlayerActivity> game;
    protected HCFrameworkUnityPlayerActivity activity;

    /**
     * The steps only assign fields and clear collections, so the run after a test leaves the same
     * state as the run before the next one. Each name must be a field declared on exactly that
     * class, or getDeclaredField throws and the test fails before its body runs.
     */
    @Before
    @After // leaves no state behind for the tests that follow
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(HCFramework.getInstance(), "isActivityCreated", false);
        set(HCFramework.getInstance(), "isScreenRecordingEnabled", false);
        set(UserDefaults.class, "PREFERENCES", null);
        set(UserDefaults.class, "EDITOR", null);
        set(LocalNotificationPlugin.class, "currentId", 0);
        set(NotificationManager.class, "enabled", false);
        set(NotificationManager.class, "localNotificationIntents", new ArrayList<Intent>());
        set(KaCrashLogger.getInstance(), "queuedLogs", new ArrayList<String>());
        set(KaCrashLogger.getInstance(), "loggedCrashCount", 0);
        set(NetworkChangeHandler.getInstance(), "onReconnectedListener", null);
        set(NetworkChangeHandler.getInstance(), "connectedStatus", false);
        ((java.util.Set<?>) get(NetworkChangeHandler.getInstance(), "availableNetworks")).clear();
        ((java.util.Map<?, ?>) get(FileProvider.class, "sCache")).clear(); // roots of the last test's app
        // Emptied last, so lastMessage() sees only what the coming test sends.
        UnityPlayer.sentMessages.clear();
    }

    /** The host launches the Unity activity with this intent and takes it to resumed. */
    protected void launch(Intent intent) {
        // setup() drives create, start, resume and visible in one call; the given intent is what
        // the activity reads from getIntent().
        game = Robolectric.buildActivity(HCFrameworkUnityPlayerActivity.class, intent).setup();
        activity = game.get();
    }

    protected void launch() {
        launch(new Intent(app, HCFrameworkUnityPlayerActivity.class));
    }

    /**
     * A Class argument means a static field of that class; any other object means an instance
     * field of its runtime class. Inherited fields are not found and throw NoSuchFieldException.
     */
    protected static void set(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Static fields ignore the receiver, so null is passed for them.
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * Same lookup rules as set(), but returns the current value.
     */
    protected static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    protected static String lastMessage() {
        // Returns null when nothing has been sent, so an assertEquals against a message fails
        // instead of throwing.
        return UnityPlayer.sentMessages.isEmpty() ? null
                : UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }
}
