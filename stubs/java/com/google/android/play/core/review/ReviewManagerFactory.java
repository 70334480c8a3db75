// Stand-in for Play in-app review (not served here): makes the ReviewManager. There is no store
// here to rate in, so, like the store when it chooses not to show the card, the request gives a
// ReviewInfo and the launched flow completes without showing anything.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || reviewInfo == null) {
                    return Tasks.forException(new IllegalArgumentException("An activity and a ReviewInfo are needed."));
                }
                Log.i("ReviewManager", "Review flow finished for " + context.getPackageName() + " (no card shown here).");
                return Tasks.forResult(null);
            }
        };
    }
}
