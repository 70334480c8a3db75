/*
 * Drives screen recording for Unity through a bound ScreenRecordingService, kept in a singleton.
 * init must supply a context first, or starting does nothing. startRecording ends any earlier
 * binding, then starts and binds the service. On connection an existing media projection is reused
 * or the capture prompt is shown, and the activity must forward its result to onActivityResult,
 * which tells Unity the outcome and passes the grant to the service. Pause, resume, stop, save and
 * delete act only while bound; save, delete, a denied prompt and onDestroy end the service and
 * unbind.
 */
package com.alvolor.hcframework.screenrecording;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

public class ScreenRecordingHandler {
    private static final String TAG = "HCFramework";
    private static final String BASE = "com.alvolor.hcframework.screenrecording.ScreenRecordingHandler";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final int PERMISSION_CODE = 1;

    /**
     * Set by init; starting, binding and unbinding all go through it.
     */
    private Context applicationContext;
    private ScreenRecordingService screenRecordingService;
    /**
     * True from onServiceConnected until endRecordingService or a disconnect; canUseRecording
     * checks it before any call on screenRecordingService.
     */
    private boolean mBound = false;

    private final ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ScreenRecordingService.ScreenRecorderBinder binder = (ScreenRecordingService.ScreenRecorderBinder) service;
            screenRecordingService = binder.getService();
            mBound = true;

            // A projection that already exists is reused. Otherwise the Unity activity shows the
            // capture prompt. The answer arrives in onActivityResult with PERMISSION_CODE.
            if (screenRecordingService.getMediaProjection() != null)
            {
                screenRecordingService.shareScreen();
            }
            else
            {
                Utilities.getInstance().getUnityActivity().startActivityForResult(screenRecordingService.getProjectionManager().createScreenCaptureIntent(), PERMISSION_CODE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Runs when the service's process stops unexpectedly, not on unbind, so
            // endRecordingService also clears mBound itself.
            screenRecordingService = null;
            mBound = false;
        }
    };

    //Singleton
    public static class SingletonHolder
    {
        private final static ScreenRecordingHandler s_Instance = new ScreenRecordingHandler();

        public static ScreenRecordingHandler getInstance()
        {
            return s_Instance;
        }

        private SingletonHolder() {}
    }

    //Singleton
    public static ScreenRecordingHandler getInstance()
    {
        return ScreenRecordingHandler.SingletonHolder.getInstance();
    }

    public ScreenRecordingHandler readResolve()
    {
        return getInstance();
    }

    public void init(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns false below API 26 or while unbound instead of asking the service.
     */
    public boolean isRecording()
    {
        if (!canUseRecording())
        {
            return false;
        }
        return screenRecordingService.isRecording();
    }

    /**
     * Sends "true" or "false" to the OnScreenStartRecordingPromptEnabled method of the Unity
     * receiver.
     */
    private void sendRecordingPermissionUnityMessage(boolean success)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                "OnScreenStartRecordingPromptEnabled",
                success ? "true" : "false");
    }

    private void bindToScreenRecordingServiceAndStartRecording()
    {
        if (applicationContext == null)
        {
            return;
        }

        Intent intent = new Intent(applicationContext, ScreenRecordingService.class);

        // From API 26 an app must use startForegroundService to start a service from the
        // background; starting as well as binding lets the service outlive the binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            applicationContext.startForegroundService(intent);
        }
        else
        {
            applicationContext.startService(intent);
        }
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on the
        // main thread, after this returns.
        applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes belong to other features and are ignored.
        if (requestCode != PERMISSION_CODE)
        {
            return;
        }

        // A denied or cancelled prompt informs Unity and tears down the started service.
        if (resultCode != Activity.RESULT_OK)
        {
            Log.e(TAG,"Screen Cast Permission Denied");
            sendRecordingPermissionUnityMessage(false);
            endRecordingService();
            return;
        }
        // If the binding was lost while the prompt was open, the grant is not passed on and Unity
        // receives no message.
        if (mBound)
        {
            sendRecordingPermissionUnityMessage(true);
            screenRecordingService.onActivityResult(resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first result is checked, so each request must ask for a single permission; an
        // empty array, as on a cancelled request, counts as denied.
        boolean hasPermission = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        // 113: audio recording request, 112: storage request, 114: notification request
        if (requestCode == PermissionHelper.REQUEST_NOTIFICATION)
        {
            PermissionHelper.notificationPermissionGranted(hasPermission);
        }
        else if (requestCode == PermissionHelper.REQUEST_AUDIO_RECORD)
        {
            PermissionHelper.audioRecordingPermissionGranted(hasPermission);
        }
        else if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE)
        {
            PermissionHelper.storagePermissionGranted(hasPermission);
        }
    }

    /**
     * Needs API 26 and a context from init; unlike canUseRecording it needs no binding, because
     * starting creates one.
     */
    public boolean canStartRecording()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }
        return applicationContext != null;
    }

    public static boolean isDeviceCapableOfVideoRecording()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public boolean canUseRecording()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return false;
        }
        return applicationContext != null && mBound;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void pauseRecording()
    {
        if (!canUseRecording())
        {
            return;
        }
        screenRecordingService.pauseScreenRecording();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void resumeRecording()
    {
        if (!canUseRecording())
        {
            return;
        }
        screenRecordingService.resumeScreenRecording();
    }

    public void startRecording()
    {
        if (!canStartRecording())
        {
            return;
        }
        // Ending first drops any earlier binding, so each start gets a fresh connection callback
        // and a fresh prompt or projection reuse.
        endRecordingService();
        bindToScreenRecordingServiceAndStartRecording();
    }

    public void stopRecording()
    {
        if (!canUseRecording())
        {
            return;
        }
        // Stopping keeps the binding, so saveRecording or deleteCurrentVideo can still reach the
        // service afterwards.
        screenRecordingService.stopRecording(true);
    }

    public void saveRecording(String outputPath)
    {
        if (!canUseRecording())
        {
            return;
        }
        // The file is saved before ending the service, because endRecordingService releases the
        // binding the save goes through.
        screenRecordingService.saveCurrentVideoFile(applicationContext, outputPath);
        endRecordingService();
    }

    public void deleteCurrentVideo()
    {
        if (!canUseRecording())
        {
            return;
        }
        screenRecordingService.deleteCurrentVideoFile();
        endRecordingService();
    }

    public void onDestroy()
    {
        endRecordingService();
    }

    private void endRecordingService()
    {
        if (!mBound)
        {
            return;
        }
        // The service is told to end while screenRecordingService is still set; mBound is cleared
        // here because unbinding does not call onServiceDisconnected.
        screenRecordingService.endService();
        applicationContext.unbindService(connection);
        mBound = false;
    }
}
