/*
 * Replaces LinearLayoutManager's smooth scroll with a LinearSmoothScroller whose speed depends on
 * screen density, so a scroll covers the same physical distance in the same time on any screen.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state,
                                       int position) {

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            // 100 ms per inch of scrolling
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // At 420 dpi this gives about 0.238 ms per pixel, so 420 pixels, one inch, take
                // 100 ms.
                return 100f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
