/*
 * Posts notifications built from push bundles and relays notification clicks to Unity. show builds
 * a notification whose tap broadcasts to NotificationClickHandler. Clicks reported through onClick
 * are queued in a static list and sent as JSON to the "NotificationController" Unity object when
 * EnableSystem is called, and again on each onActivityResume after that. handleTapNotification
 * records what launched the activity into the shared tap state of NotificationUtils.
 */
package com.alvolor.hcframework.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
	/**
	 * Click intents waiting for Unity; onClick fills it and only
	 * SendPendingLocalNotificationIntents empties it.
	 */
	private static ArrayList<Intent> localNotificationIntents = new ArrayList<>();
	/**
	 * Set by EnableSystem; until then onActivityResume does not flush the queue.
	 */
	private static boolean enabled = false;
	private static boolean paused = false;

	public static void EnableSystem()
	{
		enabled = true;
		SendPendingLocalNotificationIntents();
	}

	public static void OnApplicationPause()
	{
		paused = true;
	}

	private static void SendPendingLocalNotificationIntents()
	{
		// Every queued intent is sent once, in arrival order; clearing after the loop keeps the
		// for-each iterator valid.
		for (Intent intent : localNotificationIntents)
		{
			SendUnityNotificationMessage(intent);
		}
		localNotificationIntents.clear();
	}

	private static void SendUnityNotificationMessage(Intent intent)
	{
		String jsonString = createJSONStringFromIntent(intent);
		Utilities.getInstance().UnitySendMessage("NotificationController", "OnNotificationReceived", jsonString);
	}

	/**
	 * Produces {"ID": id, "CustomData": text}, where CustomData is JSON serialized to a string
	 * holding Type and Value only when both extras exist; for example id "5", type "a", value "b"
	 * gives ID 5 with Type a and Value b, and without both extras CustomData is "{}".
	 */
	private static JSONObject createJSONObjectFromIntent(Intent data)
	{
		JSONObject json = new JSONObject();
		try
		{
			int id = parseId(data.getStringExtra("id"));
			json.put("ID", id);

			JSONObject jsonCustomData = new JSONObject();

			String type = data.getStringExtra("type");
			String value = data.getStringExtra("value");

			if (type != null && value != null)
			{
				jsonCustomData.put("Type", type);
				jsonCustomData.put("Value", value);
			}
			json.put("CustomData", jsonCustomData.toString());

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	// Push data arrives as strings, so the id is read from its text; it defaults to 0.
	private static int parseId(String idText)
	{
		// A null id also maps to 0, since Integer.parseInt throws NumberFormatException for null.
		try { return Integer.parseInt(idText); } catch (NumberFormatException e) { return 0; }
	}

	private static String createJSONStringFromIntent(Intent intent)
	{
		JSONObject json = createJSONObjectFromIntent(intent);
		if (json == null) return "{}";
		return json.toString();
	}

	public static void handleTapNotification(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null) return;

		String appLaunchType = null;
		boolean isTapLocal = false;
		// Without the appLaunchType extra isTapLocal stays false; getNotificationPendingIntent in
		// NotificationUtils puts this extra and the tag on the launch intent.
		if (extras.containsKey("appLaunchType"))
		{
			appLaunchType = extras.getString("appLaunchType");
			isTapLocal = appLaunchType.equals("local_notification");
		}
		NotificationUtils.setIsTapLocalNotification(isTapLocal);

		// A launch counts as a push tap when its extras still carry either push payload key.
		NotificationUtils.setIsTapPushNotification(
				extras.containsKey("hc")
				|| extras.containsKey("ll"));

		// The tag is reset to empty on each call, so a launch without a tag does not keep the
		// previous tap's tag.
		String tag = "";

		if (extras.containsKey("tag"))
		{
			tag = extras.getString("tag");
		}

		NotificationUtils.setTapNotificationTag(tag);
	}

	public static void onActivityResume()
	{
		paused = false;
		if (enabled)
		{
			SendPendingLocalNotificationIntents();
		}
	}

	public static void onClick(Intent data)
	{
		localNotificationIntents.add(data);
	}

	public static void show(Context context, Bundle bundle, String tag, int requestCode)
	{
		android.app.NotificationManager notificationManager = ((android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		if (notificationManager == null) return;

		// A missing or non-numeric id gives 0, so all such notifications share id 0 and replace
		// one another.
		int id = parseId(bundle.getString("id"));
		String title = bundle.getString("title");
		String message = bundle.getString("message");
        Intent intent = new Intent(context, NotificationClickHandler.class);
        intent.putExtra("tag", tag);
        intent.putExtra("request_code", requestCode);
        // PendingIntents are matched on action and component but not on extras. Putting the title
        // in the action keeps notifications with the same request code but different titles apart,
        // while equal titles share one PendingIntent whose extras FLAG_UPDATE_CURRENT replaces
        // with the latest.
        intent.setAction("notification_title_" + title);
        // The bundle is merged in last, so a bundle key "tag" or "request_code" overwrites the
        // values put above.
        intent.putExtras(bundle);

		final int sdk = android.os.Build.VERSION.SDK_INT;
        PendingIntent contentIntent =  PendingIntent.getBroadcast(
                context,
				requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);

		int smallIconResourceID = NotificationUtils.getSmallIcon(context);
		// Above API 23 the framework builder is used. On API 24 and 25 the channel call returns
		// early and the builder without a channel id is chosen.
		if (sdk > android.os.Build.VERSION_CODES.M) {
			// From API 26 a notification without a channel is not shown.
			NotificationUtils.createNotificationChannel(notificationManager, NotificationUtils.ChannelType.Default);
			Notification.Builder notificationBuilder = (sdk >= android.os.Build.VERSION_CODES.O
					? new Notification.Builder(context, NotificationUtils.getChannelId(NotificationUtils.ChannelType.Default))
					: new Notification.Builder(context))
					.setSmallIcon(smallIconResourceID)
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			notificationManager.notify(id, notificationBuilder.build());
		}
		else {
			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context)
					.setSmallIcon(smallIconResourceID)
					.setContentTitle(title)
					.setContentText(message)
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			notificationManager.notify(id, notificationBuilder.build());
		}
	}
}
