package com.alvolor.hcframework.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.alvolor.hcframework.utils.Utilities;

/**
 * Holds the device vibrator, looked up once through the application context that Utilities keeps.
 */
public class VibrationPlugin
{
    private static final VibrationPlugin instance = new VibrationPlugin();

    private Vibrator vibrator;

    public static VibrationPlugin getInstance()
    {
        return instance;
    }

    /**
     * Needs Utilities.init first; without a context the vibrator stays unset.
     */
    public void init()
    {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context != null)
        {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
}
