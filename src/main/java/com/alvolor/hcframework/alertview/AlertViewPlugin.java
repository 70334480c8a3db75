package com.alvolor.hcframework.alertview;

import android.app.Activity;
import android.app.AlertDialog;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Shows a two-button alert on the Unity activity.
 */
public class AlertViewPlugin
{
    /**
     * Texts are string resource ids. The dialog cannot be dismissed without a button, so exactly
     * one of the two actions runs. Nothing is shown without a Unity activity.
     */
    public static void show(int titleId, int messageId, int acceptId, int cancelId,
                            Runnable onAccept, Runnable onCancel)
    {
        Activity activity = Utilities.getInstance().getUnityActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(acceptId, (dialog, which) -> onAccept.run())
                .setNegativeButton(cancelId, (dialog, which) -> onCancel.run())
                .show());
    }
}
