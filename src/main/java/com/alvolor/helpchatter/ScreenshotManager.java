package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

/**
 * Shake screenshot: while the chat is closed for one (ChatSession), a shake of the device
 * (over 2.5 g) captures the game's screen into {@link #screenshot} and opens the chat again,
 * which sends it.
 */
public class ScreenshotManager implements SensorEventListener {
    public static final float SHAKE_G = 2.5f;
    public static Bitmap screenshot;
    private static final ScreenshotManager INSTANCE = new ScreenshotManager();
    private SensorManager sensorManager;

    public static ScreenshotManager getInstance() { return INSTANCE; }

    /** Screenshots go out as photos, so they are offered when photos may be sent. */
    public boolean isEnabled() { return Helpchatter.getInstance().canSendingImage(); }

    public static void clearScreenshot() { screenshot = null; }

    public void listen(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double g = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
                + event.values[2] * event.values[2]) / SensorManager.GRAVITY_EARTH;
        Activity game = UnityPlayer.currentActivity;
        if (g < SHAKE_G || ChatTracker.getInstance().isRunning() || game == null) return;
        stop();
        View root = game.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screenshot = bitmap;
        Helpchatter.openConversation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
