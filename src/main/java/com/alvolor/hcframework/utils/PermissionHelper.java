/*
 * Checks, requests and reports Android runtime permissions for storage, audio recording and
 * notifications on behalf of a Unity game. Utilities supplies the activity and application
 * context. Each check method reports an already granted permission to the Unity object
 * HCFrameworkReceiver at once. Otherwise it either shows the system request dialog or, once the
 * user can no longer be asked, shows an alert leading to the app settings screen. The dialog's
 * outcome arrives in the activity's permission result callback under the request codes declared
 * below.
 */
package com.alvolor.hcframework.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.alertview.AlertViewPlugin;
import com.alvolor.hcframework.core.UserDefaults;

public class PermissionHelper
{
    /**
     * Per-permission flags kept in UserDefaults, true until the first request is made. They tell a
     * never-asked permission apart from a blocked one, because the rationale check returns false
     * in both cases.
     */
    private static final String NOTIFICATION_FIRST_ASK = "NOTIFICATION_PERMISSION_FIRST_ASK";
    private static final String STORAGE_FIRST_ASK = "STORAGE_PERMISSION_FIRST_ASK";
    private static final String AUDIO_FIRST_ASK = "AUDIO_PERMISSION_FIRST_ASK";

    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    /**
     * Request codes passed to requestPermissions; the activity's permission result callback
     * receives the same number back.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;
    public static final int REQUEST_AUDIO_RECORD = 113;
    public static final int REQUEST_NOTIFICATION = 114;

    /**
     * Returns false when no application context is available, so callers treat that as not
     * granted.
     */
    private static boolean isPermissionAllowed(String permission)
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
            return false;

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStoragePermissionAllowed()
    {
        return isPermissionAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isAudioRecordingPermissionAllowed()
    {
        return isPermissionAllowed(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isPhoneStatePermissionAllowed()
    {
        return isPermissionAllowed(Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean isNotificationPermissionAllowed()
    {
        // Notifications need a runtime permission only from API 33 (TIRAMISU) on; below that they
        // count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return isPermissionAllowed(Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    /**
     * Returns true when there is no activity. Before any request the rationale check is also
     * false, so a permission that was never asked reads as permanently denied too.
     */
    private static boolean isPermissionPermanentlyDenied(String permission)
    {
        Activity activity = Utilities.getInstance().getUnityActivity();

        if (activity == null)
            return true;

        if (isPermissionAllowed(permission))
            return false;

        else return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean isStoragePermissionPermanentlyDenied()
    {
        return isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isNotificationPermissionPermanentlyDenied()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return isPermissionPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Below API 33 there is no runtime notification permission to deny.
        return false;
    }

    public static boolean shouldShowRequestStoragePermissionRationale()
    {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null)
            return false;
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    public static void makeStoragePermissionRequest()
    {
        makePermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    public static void makeAudioRecordingPermissionRequest()
    {
        makePermissionRequest(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO_RECORD);
    }


    public static boolean shouldShowRequestNotificationPermissionRationale()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Activity activity = Utilities.getInstance().getUnityActivity();
            if (activity != null)
            {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        return false;
    }

    public static void makeNotificationPermissionRequest()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            makePermissionRequest(Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATION);
        }
    }

    private static void makePermissionRequest(String permission, int code)
    {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity != null)
        {
            // Asks for one permission at a time. With no activity the request is dropped and Unity
            // gets no callback.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        }

    }

    /**
     * Opens this app's details screen in system settings; FLAG_ACTIVITY_NEW_TASK is required
     * because an application context is not an activity.
     */
    public static void openAppInfo()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
            return;
        try
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // If nothing handles the details screen, this falls back to the list of all apps; a
            // failure here is not caught.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void storagePermissionGranted(boolean success)
    {
        // Unity receives the result as the string "true" or "false"; the other two senders follow
        // the same pattern with their own method names.
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnStoragePermissionGranted", (success) ? "true" : "false");
    }

    public static void notificationPermissionGranted(boolean success)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnNotificationPermissionGranted", (success) ? "true" : "false");
    }

    public static void audioRecordingPermissionGranted(boolean success)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnAudioRecordingPermissionGranted", (success) ? "true" : "false");
    }

    /**
     * Example flow with the permission missing. On the first call the rationale is false and the
     * flag reads true, so it requests and clears the flag. After one denial the rationale is true,
     * so it requests again. After "don't ask again" both are false, so the alert appears instead.
     * With no context or activity it returns without any Unity callback.
     */
    public static void checkStoragePermission()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
            return;

        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null)
            return;
        //lets check if we already have the permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            storagePermissionGranted(true);
            return;
        }

        // A true rationale means the user denied once and may still be asked; the flag is cleared
        // here as well.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            makeStoragePermissionRequest();
            UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
            UserDefaults.synchronize();
        }
        else
        {
            if (UserDefaults.getBoolean(STORAGE_FIRST_ASK, true))
            {
                makeStoragePermissionRequest();
                UserDefaults.putBoolean(STORAGE_FIRST_ASK, false);
                UserDefaults.synchronize();
            }
            else
            {
                // The alert's two actions open the app settings screen or report false to Unity; a
                // grant made later in settings is not reported from here.
                AlertViewPlugin.show(R.string.hcframework_permission_notification_title,
                        R.string.hcframework_permission_notification_storage_message, R.string.hcframework_permission_notification_button_accept,
                        R.string.hcframework_permission_notification_button_cancel,
                        PermissionHelper::openAppInfo, () -> storagePermissionGranted(false));
            }
        }
    }


    public static void checkNotificationPermission()
    {
        // Below API 33 this returns without any Unity callback, while
        // isNotificationPermissionAllowed returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return;

        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
            return;

        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null)
            return;
        //lets check if we already have the permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        {
            notificationPermissionGranted(true);
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS))
        {
            // makeNotificationPermissionRequest repeats the API 33 check, which always passes at
            // this point.
            makeNotificationPermissionRequest();
            UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
            UserDefaults.synchronize();
        }
        else
        {
            if (UserDefaults.getBoolean(NOTIFICATION_FIRST_ASK, true))
            {
                makeNotificationPermissionRequest();
                UserDefaults.putBoolean(NOTIFICATION_FIRST_ASK, false);
                UserDefaults.synchronize();
            }
            else
            {
                AlertViewPlugin.show(R.string.hcframework_permission_notification_title,
                        R.string.hcframework_permission_notification_message, R.string.hcframework_permission_notification_button_accept,
                        R.string.hcframework_permission_notification_button_cancel,
                        PermissionHelper::openAppInfo, () -> notificationPermissionGranted(false));
            }
        }
    }

    /**
     * Same flow as checkStoragePermission, but with RECORD_AUDIO, its own first-ask flag and the
     * audio message in the alert.
     */
    public static void checkAudioPermission()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null)
            return;

        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null)
            return;
        //lets check if we already have the permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            audioRecordingPermissionGranted(true);
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
        {
            makeAudioRecordingPermissionRequest();
            UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
            UserDefaults.synchronize();
        }
        else
        {
            if (UserDefaults.getBoolean(AUDIO_FIRST_ASK, true))
            {
                makeAudioRecordingPermissionRequest();
                UserDefaults.putBoolean(AUDIO_FIRST_ASK, false);
                UserDefaults.synchronize();
            }
            else
            {
                AlertViewPlugin.show(R.string.hcframework_permission_notification_title,
                        R.string.hcframework_permission_notification_audio_message, R.string.hcframework_permission_notification_button_accept,
                        R.string.hcframework_permission_notification_button_cancel,
                        PermissionHelper::openAppInfo, () -> audioRecordingPermissionGranted(false));
            }
        }
    }
}
