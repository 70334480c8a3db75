package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.permission.PermissionDescriptionActivity;

/**
 * The support kit's permission steps: check, explain (PermissionDescriptionActivity, answered
 * with RESULT_OK once granted), ask (request code 113), and after repeated denial send the user
 * to the app's settings.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 113;

    public static boolean hasPermission(Context context, PermissionType type) {
        for (String permission : type.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Opens the description screen; the caller gets requestCode back with RESULT_OK on grant. */
    public static void requestPermission(Activity activity, PermissionType type, int requestCode) {
        PermissionDescriptionActivity.permissionType = type;
        activity.startActivityForResult(new Intent(activity, PermissionDescriptionActivity.class), requestCode);
    }

    /** Asks the system; the answer comes to the activity's onRequestPermissionsResult (113). */
    public static void requestPermission(Activity activity, PermissionType type) {
        ActivityCompat.requestPermissions(activity, type.permissions, REQUEST_CODE);
    }

    public static void handleStorageUnavailable() {
        Helpchatter.getInstance().logError("PermissionHelper: external storage is not mounted");
        Toast.makeText(Helpchatter.getContext(), StringIds.savePhotoFailed, Toast.LENGTH_LONG).show();
    }

    /** Denied twice: only the settings screen can still grant it, so it is opened. */
    public static void onPermissionDenied(PermissionType type) {
        Context context = Helpchatter.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
