/*
 * Turns a push payload map into a Bundle. Unless the payload carries the "hc" or "ll" key, it
 * hands the Bundle to NotificationManager.show with the "Firebase" tag and a request code read
 * from the payload.
 */
package com.alvolor.hcframework.notification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KaFirebaseMessagingService
{
	private static final String TAG = "HCFramework";
	private static final int NON_EXISTING_REQUEST_CODE = 1;

	/**
	 * A null map yields an empty Bundle, so callers can call containsKey on the result without
	 * checking for null.
	 */
	private static Bundle createBundleFromMap(Map<String, String> data)
	{
		if (data == null) return new Bundle(0);

		Bundle bundle = new Bundle(data.size());
		for (Map.Entry<String, String> entry : data.entrySet())
		{
			bundle.putString(entry.getKey(), entry.getValue());
		}
		return bundle;
	}

	/**
	 * Reads the "ca" integer from the JSON text stored under "ll". A missing bundle, a missing key
	 * or unparsable JSON falls back to NON_EXISTING_REQUEST_CODE, so {"ca":7} gives 7 and "oops"
	 * gives 1.
	 */
	private static int getRequestCode(Bundle bundle)
	{
		if (bundle == null)
		{
			return NON_EXISTING_REQUEST_CODE;
		}

		if (!bundle.containsKey("ll")) return NON_EXISTING_REQUEST_CODE;

		try
		{
			String rawJson = bundle.getString("ll");
			JSONObject json = new JSONObject(rawJson);
			return json.getInt("ca");
		} catch (JSONException e)
		{
			Log.e(TAG, "getRequestCode error=" + e.getMessage());
			return NON_EXISTING_REQUEST_CODE;
		}
	}

	public static void handleFirebaseMessage(Context context, Map<String, String> data)
	{
		Bundle bundle = createBundleFromMap(data);

        // Only payloads without either key reach showNotification, so the request code on this
        // path comes from the missing-"ll" branch.
        if(bundle.containsKey("hc")) return;

        if(bundle.containsKey("ll")) return;

 		showNotification(context, bundle, "Firebase");
	}

	private static void showNotification(Context context, Bundle bundle, String tag)
	{
		NotificationManager.show(context, bundle, tag, getRequestCode(bundle));
	}
}
