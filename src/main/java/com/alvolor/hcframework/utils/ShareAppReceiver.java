/*
 * Records which app the user picked in a share chooser by resolving the chosen component's package
 * to its application label and storing that in ShareUtils.shareMethod. When the intent has extras,
 * every extra value is tried as the chosen component; otherwise only Intent.EXTRA_CHOSEN_COMPONENT
 * is read.
 */
package com.alvolor.hcframework.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

public class ShareAppReceiver extends BroadcastReceiver
{
    private static final String TAG = "HCFramework";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        BaseBundle bundle = intent.getExtras();

        if (bundle != null)
        {
            // Each value is cast to ComponentName. A value of another type throws
            // ClassCastException, which is caught so the loop goes on to the next key, while a
            // null value ends onReceive. If several keys resolve, the last one wins.
            for (String key : bundle.keySet())
            {
                try
                {
                    ComponentName componentInfo = (ComponentName) intent.getExtras().get(key);
                    if (componentInfo == null)
                    {
                        Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
                        return;
                    }
                    PackageManager pm = context.getPackageManager();
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed; the catch leaves shareMethod unchanged.
                    CharSequence appLabel = pm.getApplicationLabel(pm.getApplicationInfo(componentInfo.getPackageName(), PackageManager.GET_META_DATA));
                    // The cast needs the label to be a String; any other CharSequence throws, is
                    // caught, and the previous value is kept.
                    ShareUtils.shareMethod = (String) appLabel;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Log.i(TAG, "ShareAppReceiver.onReceive: getExtras=null");
            try
            {
                // With no extras bundle this finds no value, so this path logs and returns.
                ComponentName componentInfo = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

                if (componentInfo == null)
                {
                    Log.i(TAG, "ShareAppReceiver.onReceive: componentInfo=null");
                    return;
                }

                PackageManager pm = context.getPackageManager();
                CharSequence appLabel = pm.getApplicationLabel(pm.getApplicationInfo(componentInfo.getPackageName(), PackageManager.GET_META_DATA));
                ShareUtils.shareMethod = (String) appLabel;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
