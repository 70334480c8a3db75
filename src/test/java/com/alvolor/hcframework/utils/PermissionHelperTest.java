/*
 * Tests PermissionHelper's three checks, for notifications, storage and audio recording, against
 * the launched game activity. A check on a granted permission only reports true to Unity.
 * Otherwise it requests the permission with its own request code, and the activity's
 * onRequestPermissionsResult passes the answer on to Unity. After a first request, a later check
 * with no rationale to show opens a dialog instead of requesting again. The dialog's negative
 * button reports false, and its positive button opens the app's settings page. When a rationale is
 * available, the check requests again.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alvolor.hcframework.HcTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest extends HcTestBase {

    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;

    @Test
    public void notificationPermissionIsAskedAndTheAnswerReachesUnity() {
        launch();
        // Robolectric grants no runtime permission at the start, so the check begins false.
        assertFalse(PermissionHelper.isNotificationPermissionAllowed());
        PermissionHelper.checkNotificationPermission();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_NOTIFICATION, request.requestCode);
        assertEquals(NOTIFY, request.requestedPermissions[0]);
        // The grant is also made on the app, because the isNotificationPermissionAllowed check
        // below reads the app's permission state, not the callback's answer.
        shadowOf(app).grantPermissions(NOTIFY);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("HCFrameworkReceiver.OnNotificationPermissionGranted(true)", lastMessage());
        assertTrue(PermissionHelper.isNotificationPermissionAllowed());
    }

    @Test
    public void grantedPermissionsReportTrueWithoutAsking() {
        launch();
        shadowOf(app).grantPermissions(NOTIFY, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        PermissionHelper.checkNotificationPermission();
        PermissionHelper.checkStoragePermission();
        PermissionHelper.checkAudioPermission();
        // None of the three checks made a request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // All three reports arrive in call order, and nothing else is sent.
        assertEquals("[HCFrameworkReceiver.OnNotificationPermissionGranted(true), "
                + "HCFrameworkReceiver.OnStoragePermissionGranted(true), "
                + "HCFrameworkReceiver.OnAudioRecordingPermissionGranted(true)]",
                com.unity3d.player.UnityPlayer.sentMessages.toString());
        // A granted storage permission is not counted as permanently denied.
        assertFalse(PermissionHelper.isStoragePermissionPermanentlyDenied());
    }

    @Test
    public void afterTheFirstAskWithoutRationaleTheSettingsDialogIsShown() {
        launch();
        PermissionHelper.checkStoragePermission(); // first ask: request
        assertEquals(PermissionHelper.REQUEST_WRITE_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays count as a denial.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_WRITE_STORAGE, new String[0], new int[0]);
        assertEquals("HCFrameworkReceiver.OnStoragePermissionGranted(false)", lastMessage());
        // After one denied request with no rationale to show, storage counts as permanently
        // denied.
        assertTrue(PermissionHelper.isStoragePermissionPermanentlyDenied());

        // The first request is kept so that assertSame can show the second check made no new
        // request.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        PermissionHelper.checkStoragePermission(); // no rationale any more: dialog
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(com.alvolor.hcframework.R.string.hcframework_permission_notification_storage_message),
                shadowOf(dialog).getMessage().toString());
        // The negative button reports the permission as not granted. Idling runs anything the
        // click posts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HCFrameworkReceiver.OnStoragePermissionGranted(false)", lastMessage());

        PermissionHelper.checkAudioPermission(); // first audio ask
        // The first audio check made a request; this second one finds no rationale and shows the
        // settings dialog.
        PermissionHelper.checkAudioPermission();
        // Clearing started activities makes the next one read the activity that the positive
        // button starts.
        shadowOf(app).clearNextStartedActivities();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void withARationaleTheRequestIsMadeAgain() {
        launch();
        PermissionHelper.checkAudioPermission();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With a rationale to show, the next check requests again instead of opening the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        PermissionHelper.checkAudioPermission();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(PermissionHelper.REQUEST_AUDIO_RECORD, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No settings dialog was shown.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
