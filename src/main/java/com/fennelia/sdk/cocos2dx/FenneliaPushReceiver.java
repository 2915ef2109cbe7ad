/*
 * Handles an incoming push broadcast in one of two ways. While the game activity is in the
 * foreground, every extra is copied into a string map and handed to the native side as a CCJMap.
 * Otherwise it shows a notification whose title and text are the message extra; tapping it opens
 * the game's activity with the same message attached. One fixed channel and one fixed notification
 * id are used.
 */
package com.fennelia.sdk.cocos2dx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives GCM push messages. While the game is in the foreground the message's extras go to the
 * native side; otherwise a notification of its "message" opens the game's activity.
 */
public class FenneliaPushReceiver extends BroadcastReceiver {

	/**
	 * Package-visible, so other classes in this package can refer to the same channel.
	 */
	static final String CHANNEL_ID = "fennelia_push";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (FenneliaCocos2dxActivity.isApplicationInForeground()) {
			Map<String, String> data = new HashMap<String, String>();
			// Bundle.getString answers null for an extra that is not a String, so such extras
			// reach the native side as null values.
			for (String key : extras.keySet()) {
				data.put(key, extras.getString(key));
			}
			CCFenneliaUtil.didReceiveRemoteNotification(new CCJMap(data));
		} else {
			String message = extras.getString(FenneliaCocos2dxActivity.EXTRA_MESSAGE);
			Intent open = new Intent(context, FenneliaCocos2dxActivity.getActivityClass());
			open.putExtra(FenneliaCocos2dxActivity.EXTRA_MESSAGE, message);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so a tap
			// always carries the latest message.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Runs on every message; creating a channel that already exists leaves it unchanged.
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Game messages", NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(context, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(message)
					.setContentText(message).setContentIntent(contentIntent).setAutoCancel(true).build();
			// The id is always 1, so a new message replaces the previous notification instead of
			// stacking below it.
			manager.notify(NOTIFICATION_ID, notification);
		}
	}
}
