/*
 * Three separate Robolectric tests of small helpers: a smooth-scrolling layout manager driven
 * through a real RecyclerView layout, a search for error code 2008 through an exception's cause
 * chain, and a dynamic proxy helper that forwards interface calls to a target. The tests share no
 * state, and each one builds its own objects.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    @Test
    public void smoothScrollReachesTheTargetRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The custom manager is the one queried for visible positions below, so the test checks
        // its scroller and not the stock one.
        SmoothScrollLinearLayoutManager manager = new SmoothScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Rows are a fixed 100 px tall, so the 500 px viewport starts with rows 0 to 4 on
                // screen, and row 40 needs about 36 rows of scrolling.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        // Measuring and laying out by hand gives the list a real 400 by 500 size. Without it the
        // manager lays out no children, and every position query returns NO_POSITION (-1).
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 500));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 500);

        list.smoothScrollToPosition(40);
        // Each pass moves the paused main looper's clock on by 50 ms so the scroll animation runs.
        // The loop stops once row 40 is fully visible or after 100 passes (5 s of simulated time),
        // so a scroller that never arrives fails the assertion instead of hanging.
        for (int i = 0; i < 100 && manager.findLastCompletelyVisibleItemPosition() < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // This check uses the partly visible position, a weaker bound than the loop condition, so
        // ending with row 40 only partly on screen still passes.
        assertTrue(manager.findLastVisibleItemPosition() >= 40);
    }

    @Test
    public void errorCode2008IsFoundAnywhereInTheCauseChain() {
        // Code 2008 sits two causes deep, under an IOException and a RuntimeException, so checking
        // only the outer exception would miss it.
        IOException wrapped = new IOException(new RuntimeException(new ErrorCodeException("quota", 2008)));
        assertTrue(ErrorCodeException.hasErrorCode2008(wrapped));
        // A nearby code (2007) and a null throwable must both give false rather than throw.
        assertFalse(ErrorCodeException.hasErrorCode2008(new ErrorCodeException(2007)));
        assertFalse(ErrorCodeException.hasErrorCode2008(null));
    }

    @Test
    public void proxyDelegatesAndRethrowsTheTargetsOwnException() throws Exception {
        Callable<String> target = () -> "done";
        // The handler built around the target makes the proxy's call() run the target's call() and
        // return its value.
        Callable<?> ok = ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(target));
        assertEquals("done", ok.call());
        Callable<String> throwing = () -> {
            throw new IOException("boom");
        };
        // The target's checked IOException must come out of the proxy as that same type with its
        // message. If it were wrapped in a runtime exception, this catch would not match and the
        // test would error out.
        try {
            ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(throwing)).call();
            fail();
        } catch (IOException e) {
            assertEquals("boom", e.getMessage());
        }
        // Given a null target, the helper returns null instead of a proxy.
        assertNull(ProxyUtils.newProxy(Callable.class, ProxyUtils.createHandler(null)));
    }
}
