/*
 * Shows the Play in-app review overlay over the Unity activity and reports the outcome to the
 * Unity receiver object. showReviews requests review info asynchronously and, in its callback,
 * launches the review flow. When the flow finishes, OnGoogleInAppReviewsComplete is sent, and
 * OnGoogleInAppReviewsFailed carries the exception text if the info request fails.
 */
package com.alvolor.hcframework.googleInAppReviews;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.alvolor.hcframework.utils.Utilities;

/**
 * To show in-app review overlay for Google platform.
 */
public class GoogleInAppReviews {
	private static final String TAG = "HCFramework";
	private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
	
	public static class SingletonHolder
	{
		private static final GoogleInAppReviews s_Instance = new GoogleInAppReviews();

		public static GoogleInAppReviews getInstance()
		{
			return s_Instance;
		}

		private SingletonHolder()
		{
		}
	}

	public static GoogleInAppReviews getInstance()
	{
		return GoogleInAppReviews.SingletonHolder.getInstance();
	}
	
	//**************************************************************************************************************************
	// Public Methods
	//**************************************************************************************************************************
	public static void showReviews()
	{
		// If the context or the Unity activity is missing, the method returns without any message
		// to Unity, so the caller gets no callback.
		final Context applicationContext = Utilities.getInstance().getApplicationContext();
		if (applicationContext == null)
		{
			return;
		}

		final Activity unityActivity = Utilities.getInstance().getUnityActivity();
		if (unityActivity == null)
		{
			return;
		}

		final ReviewManager reviewManager = ReviewManagerFactory.create(applicationContext);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		// Runs when the request finishes; launching needs both the resulting ReviewInfo and the
		// activity captured above.
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {

				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();

				Task<Void> flow = reviewManager.launchReviewFlow(unityActivity, reviewInfo);
				// submittedTask is not inspected, so Complete is sent whether the launched flow
				// succeeded or failed.
				flow.addOnCompleteListener(submittedTask -> {
					Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsComplete", "");
					Log.i(TAG,"Google In-App Reviews Complete");
				});
			}
			else
			{
				// A failed task without an exception sends nothing to Unity.
				Exception e = task.getException();
				if (e != null)
				{
					Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsFailed", e.toString());
					e.printStackTrace();
				}
			}
		});
	}
}
