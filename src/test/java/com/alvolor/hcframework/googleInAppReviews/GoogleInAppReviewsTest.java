/*
 * Checks that requesting the in-app review flow ends with a completion message to Unity.
 */
package com.alvolor.hcframework.googleInAppReviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.hcframework.HcTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppReviewsTest extends HcTestBase {
    @Test
    public void showReviewsCompletes() {
        launch();
        GoogleInAppReviews.showReviews();
        // The review flow finishes in main-looper tasks, so they must run before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HCFrameworkReceiver.OnGoogleInAppReviewsComplete()", lastMessage());
    }
}
