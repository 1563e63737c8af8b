package com.lanvizo.smartboss.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.GCMEntry;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.CommonUtilities;
import com.lanvizo.smartboss.app.utils.Utils;

/**
 * The app's push service: registers the device's token with the office server and turns each push
 * into a notification row, a broadcast to the open screens and, when enabled, a notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private static final String CHANNEL_ID = "push";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerApis.getInstance().registerToken(context, registrationId,
				Utils.getPreference(context, Utils.PREFERENCE_ACCOUNT), ServerApis.mSsid, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered " + registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "error " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String event = intent.getStringExtra(Utils.TAG_EVENT);
		String message = intent.getStringExtra(Utils.TAG_MESSAGE);
		long time = System.currentTimeMillis();

		ContentValues value = new ContentValues();
		value.put(Utils.TAG_MESSAGE, message);
		value.put(Utils.TAG_EVENT, event);
		value.put(Utils.TAG_IS_CHECKED, Utils.GCMEntryStatus.UNREAD);
		value.put(Utils.TAG_TIME, time);
		DatabaseHelper.getInstance(context).insert(Utils.TAG_DB_TABLE_NOTIFICATION, value);

		GCMEntry entry = new GCMEntry();
		entry.setEvent(event);
		entry.setMessage(message);
		entry.setTime(time);
		entry.setStatus(Utils.GCMEntryStatus.UNREAD);
		CommonUtilities.mGcmMessage = entry;

		Intent display = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
		display.putExtra(Utils.TAG_EVENT, event);
		context.sendBroadcast(display);

		if (Utils.isDisplayNotification) {
			Intent detail = new Intent(context, Detailview.class);
			detail.putExtra(Utils.TAG_GCM, true);
			detail.putExtra(Utils.TAG_EVENT, event);
			detail.putExtra(Utils.TAG_IS_CHECKED, Utils.GCMEntryStatus.UNREAD);
			detail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, detail,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(R.drawable.ic_new).setContentTitle(context.getString(R.string.app_name))
					.setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true);
			manager.notify(0, builder.build());
		}
	}
}
