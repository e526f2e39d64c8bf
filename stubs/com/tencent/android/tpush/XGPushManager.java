/*
 * Stand-in for the push SDK (outside code, see README "Stand-ins"): registration hands back a
 * token made on the phone, and local notifications are posted as real Android notifications.
 */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class XGPushManager {
	public static final String CHANNEL_ID = "tpush";
	private static int nextId = 1;

	/** Hands the phone's push token to the callback (made once, then kept). */
	public static void registerPush(Context context, XGIOperateCallback callback) {
		SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		if (callback != null) {
			// The callback runs on the calling thread before registerPush returns, while the SDK
			// reports the result later, once its server has answered.
			callback.onSuccess(token, 0);
		}
	}

	/** Posts the message; a tap opens its activity with the custom content as an extra. */
	public static long addLocalNotification(Context context, XGLocalMessage msg) {
		String custom = new JSONObject(msg.customContent).toString();
		Intent intent = new Intent();
		intent.setClassName(msg.packageName != null ? msg.packageName : context.getPackageName(), msg.activity);
		intent.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, custom);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id;
		synchronized (XGPushManager.class) {
			id = nextId++;
		}
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Notification n = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentText(msg.content)
				.setContentIntent(pi).setAutoCancel(true).build();
		nm.notify(id, n);
		Intent showed = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		showed.setPackage(context.getPackageName());
		showed.putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.FEEDBACK_SHOWED);
		context.sendBroadcast(showed);
		return id;
	}
}
