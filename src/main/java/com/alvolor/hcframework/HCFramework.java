/*
 * Gathers the host app's lifecycle callbacks into one process-wide object and forwards each to the
 * feature modules it sets up. onCreateApplication records the app start time, and onCreateActivity
 * keeps the application context and initializes preferences, utilities, crash logging, screen
 * recording, notification-tap handling and vibration, each only on its first call. Later pause,
 * resume, destroy, result and permission callbacks are relayed to purchases, screen recording,
 * sharing and notifications. The creation flags, the screen-recording flag and the context all
 * live on the single instance, so every static method reads and writes the same state.
 */
package com.alvolor.hcframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.crashlogger.KaCrashLogger;
import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.hcframework.notification.KaFirebaseMessagingService;
import com.alvolor.hcframework.notification.NotificationManager;
import com.alvolor.hcframework.screenrecording.ScreenRecordingHandler;
import com.alvolor.hcframework.utils.ShareUtils;
import com.alvolor.hcframework.utils.Utilities;
import com.alvolor.hcframework.vibration.VibrationPlugin;

import java.util.Map;

public class HCFramework
{
    /**
     * Holder idiom: s_Instance is built when this nested class is first used, and JVM class
     * initialization makes that happen once even under concurrent first calls.
     */
    public static class SingletonHolder
    {
        private static final HCFramework s_Instance = new HCFramework();

        public static HCFramework getInstance()
        {
            return s_Instance;
        }

        private SingletonHolder() {}
    }
    public static HCFramework getInstance()
    {
        return SingletonHolder.getInstance();
    }

    private static final String TAG = "HCFramework";

    /**
     * Null until the first onCreateActivity call, so getContext returns null before then.
     */
    private Context applicationContext;
    private boolean isApplicationCreated = false;
    private boolean isActivityCreated = false;
    public boolean isScreenRecordingEnabled = false;

    public Context getContext() {
        return applicationContext;
    }

    // Enables screen recording
    public static void enableScreenRecording(boolean isEnable)
    {
        // Passing false turns the gating off again, and the flag only affects lifecycle calls made
        // after it is set.
        getInstance().isScreenRecordingEnabled = isEnable;
    }

    public static void onCreateApplication(Application application)
    {
        // Repeated calls are ignored, so the recorded creation time stays that of the first call.
        if (getInstance().isApplicationCreated) return;

        Utilities.getInstance().setAppCreateTime();

        getInstance().isApplicationCreated = true;
    }

    public static void onCreateActivity(Context ctx, Intent intent) 
    {
        // Only the first activity creation initializes; a later one returns here without passing
        // its intent to handleTapNotification.
        if (getInstance().isActivityCreated) return;

        // Store our applicationContext
        getInstance().applicationContext = ctx.getApplicationContext();

        // Intialization
        UserDefaults.init(getInstance().applicationContext);
        Utilities.getInstance().init(getInstance().applicationContext);
        KaCrashLogger.getInstance().init(getInstance().applicationContext);
        ScreenRecordingHandler.getInstance().init(getInstance().applicationContext);
        NotificationManager.handleTapNotification(intent);
        VibrationPlugin.getInstance().init();

        // Set only after every init call returns, so if one of them throws, the next
        // onCreateActivity runs the whole sequence again.
        getInstance().isActivityCreated = true;
    }

    public static void onNewIntent(Activity activity, Intent intent) 
    {
        NotificationManager.handleTapNotification(intent);
    }

    public static void handleFirebaseMessage(Context context,  Map<String, String> data) 
    {
        KaFirebaseMessagingService.handleFirebaseMessage(context, data);
    }

    public static void onActivityDestroy()
    {
        IapPlugin.onActivityDestroy();
        // The recording handler is reached only while the flag is set, but IapPlugin here and
        // NotificationManager on resume are called every time; onCreateActivity and
        // onRequestPermissionsResult reach the handler regardless of the flag.
        if (getInstance().isScreenRecordingEnabled) 
            ScreenRecordingHandler.getInstance().onDestroy();
    }

    public static void onActivityPause()
    {
        if (getInstance().isScreenRecordingEnabled) 
            ScreenRecordingHandler.getInstance().pauseRecording();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (getInstance().isScreenRecordingEnabled) 
             ScreenRecordingHandler.getInstance().onActivityResult(requestCode, resultCode, data);

         // Runs whether or not screen recording is enabled, after the recording handler has seen
         // the result.
         ShareUtils.onActivityResult(requestCode, data);
    }

    public static void onActivityResume()
    {
        IapPlugin.onActivityResume();
        if (getInstance().isScreenRecordingEnabled) 
            ScreenRecordingHandler.getInstance().resumeRecording();
        NotificationManager.onActivityResume();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        ScreenRecordingHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
