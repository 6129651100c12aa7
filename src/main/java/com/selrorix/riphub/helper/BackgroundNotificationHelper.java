/*
 * Shows and clears one status-bar notification that opens NotificationClickCall when tapped. Both
 * methods use the fixed ID mNotificationId, so each showNotification call replaces the
 * notification before it, and removeNotification cancels it; mNotificationStatus records the icon
 * last shown.
 */
package com.selrorix.riphub.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selrorix.riphub.ui.NotificationClickCall;

public class BackgroundNotificationHelper {

	/**
	 * notify and cancel share this one ID, so changing it in only one place would leave
	 * notifications that can no longer be removed.
	 */
	public static final int mNotificationId = 2;

	// Icon of the last notification shown.
	public static int mNotificationStatus = 0;

	@SuppressWarnings("deprecation")
	public static void showNotification(Activity act, String title, String text, int icon) {
		mNotificationStatus = icon;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(act);
		mBuilder.setSmallIcon(icon);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);

		// Creates an explicit intent for an Activity in your app
		Intent myIntent = new Intent(act, NotificationClickCall.class);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses a single pending intent across calls,
		// updating it instead of creating a new one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(act, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.getNotification();

		NotificationManager mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(mNotificationId, notification);
	}

	public static void removeNotification(Activity act) {
		NotificationManager mNotificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(mNotificationId);
	}

}
