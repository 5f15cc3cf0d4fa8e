/*
 * A broadcast receiver that turns an incoming intent into a posted notification. It reads the
 * notification id, memo id and content from the intent's extras and passes them to
 * NotificationHelper, which builds the Notification. The receiver only posts it when the helper
 * returns a result.
 */
package com.pelronex.google.cutememo.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelronex.google.cutememo.helper.NotificationHelper;

public class NotificationPublisher extends BroadcastReceiver
	{
		public static final String NOTIFICATION_ID = "notification_id";
		public static final String NOTIFICATION = "notification";
		public static final String NOTIFICATION_MEMO_ID = "notification_memo_id";
		public static final String NOTIFICATION_CONTENT = "notification_content";
		public static final int CUTE_MEMO_NOTIFICATION_ID = 1;

		@Override
		public void onReceive(Context context, Intent intent)
			{
				Log.i(Utilities.LOG_TAG, "onReceive");

				NotificationManager notificationManager = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);
				// Both numeric extras fall back to 0 when they are missing, and the content string
				// may be null.
				int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
				long memoId = intent.getLongExtra(NOTIFICATION_MEMO_ID, 0);
				String content = intent.getStringExtra(NOTIFICATION_CONTENT);
				NotificationHelper notificationHelper = NotificationHelper
					.getInstance(context.getApplicationContext());
				Notification notification = notificationHelper.buildNotification(context
					.getApplicationContext(), memoId, content, notificationId);
				if (notification != null)
					{
						Log.i(Utilities.LOG_TAG, notification.toString());
						// The notification is always posted under the fixed id 1, not under the
						// extra read above, so each new one replaces the last one posted here.
						notificationManager.notify(CUTE_MEMO_NOTIFICATION_ID, notification);
					}
			}
	}
