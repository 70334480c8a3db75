// Stand-in for the PhotoView library (not served here): a small working zoomable ImageView with
// the members PhotoViewActivity calls. Pinch and setScale zoom around a point (clamped between the
// minimum and maximum scale), a drag pans, and taps go to the double-tap listener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final Matrix matrix = new Matrix();
    private float scale = 1f, minScale = 1f, mediumScale = 1.75f, maxScale = 3f;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public PhotoView(Context context) { this(context, null); }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                setScale(scale * d.getScaleFactor(), d.getFocusX(), d.getFocusY(), false);
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestures.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    public float getScale() { return scale; }

    public float getMediumScale() { return mediumScale; }

    public float getMaximumScale() { return maxScale; }

    public void setMaximumScale(float maximumScale) { maxScale = maximumScale; }

    public void setMinimumScale(float minimumScale) { minScale = minimumScale; }

    /** Zooms to {@code newScale} (clamped) keeping the point (x, y) in place. */
    public void setScale(float newScale, float x, float y, boolean animate) {
        float target = Math.max(minScale, Math.min(maxScale, newScale));
        matrix.postScale(target / scale, target / scale, x, y);
        scale = target;
        setImageMatrix(matrix);
    }
}
