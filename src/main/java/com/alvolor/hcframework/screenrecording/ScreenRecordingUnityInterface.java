package com.alvolor.hcframework.screenrecording;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Unity interface class for screen recording.
 *
 */
public class ScreenRecordingUnityInterface {

    /**
     * Begins screen recording
     */
    public static void startRecording() {
        // Static entry points called from Unity. Each one forwards to
        // ScreenRecordingHandler.getInstance().
        ScreenRecordingHandler.getInstance().startRecording();
    }

    /**
     * Stops screen recording
     */
    public static void stopRecording() {
        ScreenRecordingHandler.getInstance().stopRecording();
    }

    /**
     * The annotation only silences lint. These calls reach MediaRecorder.pause and
     * MediaRecorder.resume, which exist from Android N, and nothing here checks the version at
     * runtime.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void pauseRecording() {
        ScreenRecordingHandler.getInstance().pauseRecording();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void resumeRecording() {
        ScreenRecordingHandler.getInstance().resumeRecording();
    }

    /**
     * Saves the current recording
     * @param fileName Name to save the video under
     */
    public static void saveRecording(String fileName) {
        ScreenRecordingHandler.getInstance().saveRecording(fileName);
    }

    /**
     * Check if video recording is currently in progress
     * @return True or false
     */
    public static boolean isRecording() {
        return ScreenRecordingHandler.getInstance().isRecording();
    }

    public static boolean isDeviceCapableOfRecordingVideo() {
        return ScreenRecordingHandler.isDeviceCapableOfVideoRecording();
    }

    public static void deleteCurrentVideo() {
        ScreenRecordingHandler.getInstance().deleteCurrentVideo();
    }
}
