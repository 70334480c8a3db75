/*
 * Records the device screen into an MP4 file on behalf of a Unity client and reports results back
 * to it through Unity messages. A caller binds, gets the service through the binder and passes the
 * screen-capture permission result to onActivityResult. That result flows through
 * initializeRecording to initRecorder, which prepares a MediaRecorder on a temporary file, and
 * then to createVirtualDisplay, which mirrors the screen into the recorder's input surface.
 * stopRecording tears this down in the order recorder, virtual display, projection.
 * saveCurrentVideoFile then moves the temporary file to a unique name, and deleteCurrentVideoFile
 * discards it.
 */
package com.alvolor.hcframework.screenrecording;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.alvolor.hcframework.notification.NotificationUtils;
import com.alvolor.hcframework.utils.PermissionHelper;
import com.alvolor.hcframework.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared mutable state (recorder, projection, display, current file and the two flags) is touched
 * from the main-looper handler, from bound callers and from the save thread, with no locking in
 * this class.
 */
public class ScreenRecordingService extends Service {

    private static final String TAG = "HCFramework";

    private static final String VIDEO_FOLDER_NAME = "Movies";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    private final IBinder binder = new ScreenRecorderBinder();
    private MediaProjectionManager mProjectionManager;
    private MediaProjectionCallback mMediaProjectionCallback;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    private Surface mSurface;
    /**
     * Temporary file the current recorder writes to; it is replaced each time initRecorder runs
     * and deleted by resetRecorder, deleteCurrentVideoFile or a failed stop.
     */
    private File mCurrentVideoFile;

    private int mScreenDensity;
    private final int DEFAULT_SCREEN_WIDTH = 720;
    private final int DEFAULT_SCREEN_HEIGHT = 1280;
    /**
     * True only after prepare() succeeded; stopMediaRecorder and resetRecorder clear it so the
     * next start builds a fresh recorder.
     */
    private boolean isInitialized = false;
    private boolean isRecording;
    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
    /**
     * Once set after a getSurface failure, it switches the size getters to 720x1280 and is never
     * cleared in this class.
     */
    private boolean surfaceFromCodecFailed;

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs when the projection ends from outside, such as the user revoking capture, so
            // the recorder is finalized before its display and projection are released.
            if (isRecording) {
                stopMediaRecorder();
                Log.v(TAG, "Recording Stopped");
            }
            stopScreenSharing();
            stopMediaProjection();
            Log.i(TAG, "MediaProjection Stopped");
        }
    }

    public class ScreenRecorderBinder extends Binder {

        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    private boolean shouldSaveToMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    
    private boolean isUsingForeground() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    private void createNotificationChannel() {
        if (!isUsingForeground()) return;

        final String channelId = NotificationUtils.getChannelId(NotificationUtils.ChannelType.ScreenRecording);
        final CharSequence channelName = NotificationUtils.getChannelName(NotificationUtils.ChannelType.ScreenRecording);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                importance
        );

        // register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Calling startForeground again with the same id 10 replaces the visible notification, which
     * is how the "Started"/"Stopped" text is changed.
     */
    private void updateForegroundNotification(String text) {
        if (!isUsingForeground()) return;

        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        PendingIntent contentIntent = NotificationUtils.getInstance().getNotificationPendingIntent(context, "screen_recording", "", 50);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.ScreenRecording);
        startForeground(10, NotificationUtils.getNotification(context, "Screen Recording", text, contentIntent, NotificationUtils.ChannelType.ScreenRecording));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onActivityResult(int resultCode, Intent data) {
        initializeRecording(resultCode, data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 nothing is set up, so the projection manager, callback and screen metrics
        // stay at their defaults.
        if (!isUsingForeground()) return;

        createNotificationChannel();
        updateForegroundNotification("Recording Started");

        mProjectionManager = (MediaProjectionManager) getSystemService
                (MEDIA_PROJECTION_SERVICE);

        mMediaProjectionCallback = new MediaProjectionCallback();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(display);
        // Density and real (full, including system bars) size are captured once here and later
        // sized into both the encoder and the virtual display.
        setScreenDensity(display.densityDpi);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        setScreenDimensions(screenSize.x, screenSize.y);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system will not recreate the service after killing it, so a lost
        // recording is not resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Passing true also tells Unity the finished file's path, but only if that file still exists;
     * a stop that failed and deleted it sends nothing.
     */
    public void stopRecording(boolean sendAvailableMessage) {
        if (!isRecording) {
            return;
        }

        stopMediaRecorder();
        stopScreenSharing();
        stopMediaProjection();

        updateForegroundNotification("Recording Stopped");

        if (!sendAvailableMessage) {
            return;
        }

        if (mCurrentVideoFile == null || !mCurrentVideoFile.exists()) {
            return;
        }

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingVideoAvailable", mCurrentVideoFile.getAbsolutePath());
    }

    public void endService() {
        if (isUsingForeground()) {
            stopForeground(true);
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Passes false so Unity is not told about a video during teardown.
        stopRecording(false);
        endService();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Under TRIM_MEMORY_RUNNING_LOW the recording is finalized and offered to Unity before the
        // service ends, rather than risk losing it.
        if (level == TRIM_MEMORY_RUNNING_LOW) {
            stopRecording(true);
            endService();
        }
    }

    private void initRecorder() {

        if (!isUsingForeground())
        {
            return;
        }

        // A new temporary file is made on every call, even when an existing recorder is kept and
        // the block below is skipped.
        mCurrentVideoFile = getVideoFile();
        if (mCurrentVideoFile == null) {
            return;
        }

        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();

            // Audio source and encoder are set only with microphone permission, giving a
            // video-only MP4 otherwise; MediaRecorder needs sources set before the output format.
            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (PermissionHelper.isAudioRecordingPermissionAllowed()) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mMediaRecorder.setVideoSize(getScreenWidth(), getScreenHeight());
            mMediaRecorder.setVideoFrameRate(30);
            if (isUsingForeground()) {
                mMediaRecorder.setOutputFile(mCurrentVideoFile);
            }
            else {
                mMediaRecorder.setOutputFile(mCurrentVideoFile.getAbsolutePath());
            }
            // 5120 * 1000 = 5,120,000 bits per second for the H.264 stream.
            mMediaRecorder.setVideoEncodingBitRate(5120 * 1000);

            if (prepareRecorder()) {
                isInitialized = true;
            }
        }
    }

    private boolean prepareRecorder() {
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Work is posted to a main-looper Handler, so setup runs on the main thread whatever thread
     * called; the message itself carries nothing.
     */
    private void initializeRecording(final int resultCode, final @Nullable Intent data) {

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!isUsingForeground()) return;


                if (!isInitialized) {
                    initRecorder();
                }
                if (mMediaRecorder == null) {
                    return;
                }
                try {
                    mSurface = mMediaRecorder.getSurface();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(e);
                    // Retry once with the default screen size
                    if (!surfaceFromCodecFailed) {
                        surfaceFromCodecFailed = true;
                        // resetRecorder releases the recorder and deletes its file, so the
                        // recursive call rebuilds both at the 720x1280 fallback size.
                        resetRecorder();
                        initializeRecording(resultCode, data);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // A null intent (from shareScreen) skips obtaining a projection and relies on one
                // already held; without one createVirtualDisplay returns null and setup stops.
                if (data != null) {
                    try {
                        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // The virtual display must exist and feed the surface before start(), otherwise
                // the recorder has no frames.
                mVirtualDisplay = createVirtualDisplay();

                if (mVirtualDisplay == null) {
                    return;
                }

                try {
                    mMediaRecorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    handleError(e);
                    // A failed start releases recorder, display and projection and deletes the
                    // file, leaving nothing to stop later.
                    resetRecorder();
                    stopScreenSharing();
                    stopMediaProjection();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                isRecording = true;

                // With a permission result the notification already read "Recording Started" from
                // onCreate, so it is refreshed only for the shareScreen path.
                if (data == null) {
                    updateForegroundNotification("Recording Started");
                }
            }
        };
        handler.obtainMessage().sendToTarget();
    }

    public void shareScreen() {
        initializeRecording(0, null);
    }

    private void setScreenDimensions(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    private void setScreenDensity(int screenDensity) {
        mScreenDensity = screenDensity;
    }

    /**
     * Unregistering before stop() keeps this service's own stop from triggering
     * MediaProjectionCallback.onStop.
     */
    private void stopMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    private void stopMediaRecorder() {
        // Clearing isRecording first makes repeat calls (from stopRecording and onStop) no-ops.
        if (!isRecording) {
            return;
        }
        isRecording = false;
        isInitialized = false;
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // such as stopping right after start; that file is unusable and is deleted.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                handleError(e);
                deleteCurrentVideoFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // reset() returns the recorder to its idle state; stopScreenSharing then releases it.
            mMediaRecorder.reset();
        }
    }

    private void stopScreenSharing() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        // Nulling the recorder makes the next initRecorder build and configure a new one.
        mMediaRecorder = null;
        mVirtualDisplay = null;
    }

    /**
     * Returns null unless the recorder, its surface and a projection all exist; AUTO_MIRROR copies
     * the default display into mSurface at the same size given to the encoder.
     */
    private VirtualDisplay createVirtualDisplay() {
        if (mMediaRecorder == null || mSurface == null || mMediaProjection == null) {
            return null;
        }
        return mMediaProjection.createVirtualDisplay(
                "HCFramework_ScreenRecording",
                getScreenWidth(),
                getScreenHeight(),
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface,
                null,
                null
        );
    }

    public MediaProjectionManager getProjectionManager() {
        return mProjectionManager;
    }
    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    // PAUSE RECORDING
    public void pauseScreenRecording() {
        // Ignored unless a prepared recorder is actively recording; MediaRecorder.pause needs API
        // 24, hence the TargetApi marking on the Unity wrapper.
        if (!isInitialized || !isRecording || mMediaRecorder == null) {
            return;
        }

        try {
            mMediaRecorder.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            // A failed pause or resume ends the recording without notifying Unity and discards the
            // file, which also stops the service.
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    // RESUME RECORDING
    public void resumeScreenRecording() {
        if (!isInitialized || !isRecording || mMediaRecorder == null) {
            return;
        }

        try {
            mMediaRecorder.resume();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handleError(e);
            stopRecording(false);
            deleteCurrentVideoFile();
        }
    }

    public boolean addVideoToGallery(File videoFile, String fileName) {

        ContentValues values = new ContentValues(3);

        // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds; for example
        // 1,700,000,000,123 ms gives 1,700,000,000 s.
        long currentTimeInSeconds = System.currentTimeMillis() / 1000;

        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTimeInSeconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentTimeInSeconds);
        // DATA records the source file's absolute path in the new MediaStore row.
        values.put(MediaStore.MediaColumns.DATA, videoFile.getAbsolutePath());

        try {
            // Create the MediaStore record, then copy the video data into it
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // Both streams close automatically; the file is copied into the MediaStore entry in
            // 4096-byte chunks until read returns -1.
            try (InputStream input = new FileInputStream(videoFile);
                 OutputStream output = getContentResolver().openOutputStream(uri)) {

                if (output != null) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1)
                        output.write(buffer, 0, read);

                    output.flush();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "exception while writing video: ", e);
        }

        return false;
    }

    public void saveCurrentVideoFile(final Context context, final String fileName) {

        // Runs off the calling thread so the file move does not block it; results reach Unity only
        // through messages.
        Thread saveThread = new Thread(() -> {
            if (mCurrentVideoFile == null) {
                return;
            }
            if (!mCurrentVideoFile.exists()) {
                return;
            }
            try {
                final String movieFolderPath = getVideoFileDirectoryLocation();
                if (movieFolderPath == null) {
                    return;
                }

                // Picks the first free name, e.g. with "clip.mp4" and "clip(1).mp4" already
                // present the loop settles on "clip(2).mp4".
                File newFile = new File(movieFolderPath + File.separator + fileName + ".mp4");
                int i = 1;

                while (newFile.exists()) {
                    newFile = new File(movieFolderPath + File.separator + fileName + "(" + i + ").mp4");
                    i++;
                }

                // renameTo moves the temporary file into place without copying data; on success
                // the old path no longer exists.
                boolean isSaved = mCurrentVideoFile.renameTo(newFile);

                if (!isSaved) {
                    handleError("Failed to save file: " + fileName);
                    return;
                }

                // Notify the Unity receiver that the video was saved
                Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
                        "OnScreenRecordingVideoSaved",
                        newFile.getAbsolutePath()
                );

                // Delete the temporary video file
                mCurrentVideoFile.delete();

                // A successful save ends the service, so the next recording needs a new bind.
                endService();

            } catch (SecurityException e) {
                e.printStackTrace();
                handleError(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                handleError(e);
            }
        });
        saveThread.start();
    }

    public void deleteCurrentVideoFile() {
        if (mCurrentVideoFile == null) {
            return;
        }
        if (!mCurrentVideoFile.exists()) {
            return;
        }
        boolean wasDeleted = mCurrentVideoFile.delete();
        Log.i(TAG, "ScreenRecording.deleteCurrentVideoFile: result=" + wasDeleted);
        // The service stops only when a file was actually present; with no file the method returns
        // earlier and the service keeps running.
        stopSelf();
    }

    public File getVideoFile() {
        File tempFile = null;
        final String movieFolderPath = getVideoFileDirectoryLocation();
        if (movieFolderPath == null) {
            return null;
        }
        File movieFolder = new File(movieFolderPath);
        if (!movieFolder.exists()) {
            // mkdir creates only the last folder level, so this relies on the parent app-files
            // directory already existing.
            boolean wasCreated = movieFolder.mkdir();
            if (!wasCreated) {
                Log.e(TAG ,"Failed to create Movies directory");
                return null;
            }
        }

        try {
            // createTempFile adds a unique part between "ScreenRecording" and ".mp4"; on failure
            // the error goes to Unity and null is returned.
            tempFile = File.createTempFile("ScreenRecording", ".mp4", movieFolder);
        } catch (IOException e) {
            handleError(e);
        }

        return tempFile;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVideoFileDirectoryLocation() {

        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }

        String state = Environment.getExternalStorageState();

        // From API 29 the mounted-state check is skipped and the app-specific folder is used
        // directly.
        if (!shouldSaveToMediaStore() && !Environment.MEDIA_MOUNTED.equals(state)) {
            Log.e(TAG, "Failed to get External Storage");
            handleError("Failed to access external storage");
            return null;
        }

        // The app's own external files directory plus "/Movies".
        final String movieFolder = context.getExternalFilesDir("").getAbsolutePath() + File.separator + VIDEO_FOLDER_NAME;

        Log.d(TAG, "ScreenRecording.getVideoFileDirectoryLocation: directory="+movieFolder);

        return movieFolder;
    }

    private int getScreenWidth() {
        // Once the codec surface has failed, both getters return the 720x1280 defaults instead of
        // the measured screen size.
        return surfaceFromCodecFailed ? DEFAULT_SCREEN_WIDTH : mScreenWidth;
    }
    private int getScreenHeight() {
        return surfaceFromCodecFailed ? DEFAULT_SCREEN_HEIGHT : mScreenHeight;
    }

    private void handleError(Exception exception) {
        // Every error, whether exception or text, reaches Unity as an OnScreenRecordingError
        // message on the receiver object.
        handleError(exception.getLocalizedMessage());
    }
    private void handleError(String message) {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnScreenRecordingError", message);
    }
    private void resetRecorder() {
        // Clearing isInitialized forces initRecorder to rebuild the recorder on the next
        // initializeRecording.
        isInitialized = false;

        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCurrentVideoFile != null) {
            if (mCurrentVideoFile.exists()) {
                try {
                    mCurrentVideoFile.delete();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
