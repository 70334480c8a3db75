/*
 * Shares image and video files from the Unity activity through the system chooser and reports
 * completion back to Unity. shareImage and shareVideo turn a file path into a content URI through
 * the app's FileProvider and start a chooser for a result, with request code 783 for images and
 * 784 for videos. The chooser also carries a broadcast to ShareAppReceiver. When the activity
 * result with one of those codes reaches onActivityResult, it sends a JSON message to the
 * HCFrameworkReceiver game object and clears the static shareMethod. The remaining helpers return
 * directories that files can be written to before sharing, and all of the code depends on
 * Utilities having been given a context.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alvolor.hcframework.R;

import java.io.File;

import org.json.JSONObject;

public class ShareUtils {
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final int SHARE_IMAGE_REQUEST_CODE = 783;
    private static final int SHARE_VIDEO_REQUEST_CODE = 784;

    /**
     * Name of the share method that is echoed back to Unity as "Method" in the completion JSON,
     * then reset to "" after each matched result.
     */
    public static String shareMethod = "";
    /**
     * Returns the app-specific external files directory, preferring the second entry of
     * getExternalFilesDirs (a secondary volume such as a removable card) and falling back to the
     * primary one when there is no second entry or it is null. Returns null when external storage
     * is not mounted and "" when no context has been set.
     */
    public static String getExternalFilesPath() {
        if (isExternalStorageWritable()) {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context == null) {
                return "";
            }

            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
            if (externalFilesDirs.length > 1) {
                File secondExternalStorage = externalFilesDirs[1];

                if (secondExternalStorage == null) {
                    return context.getExternalFilesDir(null).getAbsolutePath();
                }

                return secondExternalStorage.getAbsolutePath();
            } else {
                return context.getExternalFilesDir(null).getAbsolutePath();
            }
        }

        return null;
    }

    //InternalStorage
    public static String getInternalScreenshotDirectoryPath() {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null) {
            // The share folder sits under the app cache directory, so it needs no storage
            // permission and the system may clear it.
            String directory = context.getCacheDir().toString() + File.separator + "share";
            File screenshotFolder = new File(directory);

            // The folder is created on first use; a failed mkdirs is not detected, and the path is
            // returned either way.
            if (!screenshotFolder.exists()){
                screenshotFolder.mkdirs();
            }

            return screenshotFolder.getAbsolutePath();
        }
        return "";
    }

    //CheckExternalStorage.
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; read-only mounts and every other state return
        // false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Reports every result with "Completed" true, because neither the result data nor the result
     * code is read. Request codes other than 783 and 784 are ignored and leave shareMethod
     * untouched.
     */
    public static void onActivityResult(int requestCode, Intent data) {
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            JSONObject jsonObject = new JSONObject();

            String result = "";

            try {
                jsonObject.put("Method", shareMethod);
                jsonObject.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If a put failed, the JSON still holds whatever keys were added before the failure.
            result = jsonObject.toString();

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareScreenComplete", result);

            // Clearing here keeps a later share from reporting this share's method.
            shareMethod =  "";
        } else if (requestCode == SHARE_VIDEO_REQUEST_CODE){
            JSONObject jsonObject = new JSONObject();

            String result = "";

            try {
                jsonObject.put("Method", shareMethod);
                jsonObject.put("Completed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = jsonObject.toString();

            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnShareVideoComplete", result);

            shareMethod =  "";
        }
    }

    /**
     * Returns silently if there is no context or the Unity activity is no longer alive. A null
     * fileName throws at the isEmpty check.
     */
    public static void shareImage(String message,
                                   final String fileName,
                                   final String filePath) {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            return;
        }

        File screenshotFile = new File(filePath);
        // The authority must match a FileProvider declared as packageName + ".provider", and the
        // file must lie under one of that provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri screenshotUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", screenshotFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        if (!fileName.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        sendIntent.setType("image/png");

        // FLAG_MUTABLE: the chooser fills in EXTRA_CHOSEN_COMPONENT, which an immutable one drops. With
        // request code 0 and the same receiver intent, image and video shares reuse one PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0,
                new Intent(context, ShareAppReceiver.class),
                flags);

        // The chooser is started from the Unity activity so that its result comes back with
        // SHARE_IMAGE_REQUEST_CODE, and the IntentSender makes the system notify ShareAppReceiver
        // of the app the user picks.
        unityActivity.startActivityForResult(Intent.createChooser(sendIntent,
                Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app),
                pendingIntent.getIntentSender()),
                SHARE_IMAGE_REQUEST_CODE);
    }

    public static void shareVideo(String message,
                                     final String fileName,
                                     final String filePath) {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        Activity unityActivity = Utilities.getInstance().getUnityActivity();
        if (unityActivity == null) {
            return;
        }

        File videoFile = new File(filePath);
        Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        if (!fileName.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        sendIntent.setType("video/*");

        // Request code 0 and an identical receiver intent make this the same PendingIntent that
        // shareImage uses.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0,
                new Intent(context, ShareAppReceiver.class),
                flags);

        unityActivity.startActivityForResult(Intent.createChooser(sendIntent,
                Utilities.getInstance().getString(R.string.hcframework_share_utils_choose_app),
                pendingIntent.getIntentSender()),
                SHARE_VIDEO_REQUEST_CODE);
    }
}
