/*
 * These tests play GCM's part by building GCMIntentService and calling onHandleIntent directly
 * with event and message extras. They then check the notification rows, the posted notification
 * and the screen it leads to. push posts the notification, tapNotification builds a Detailview
 * from that notification's saved content intent, and waitForTarget polls until the detail shows
 * the expected title. Each test first logs in through AppHarness, which fills the database, and
 * may add notes or events on mServer before the push arrives.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the device's registration and the paths of a push. */
public class PushTest extends AppHarness {

	/** What GCM does with a push: starts the app's push service with its extras. */
	static void push(String event, String message) {
		// Any action other than ACTION_REGISTRATION is routed to onMessage by
		// GCMBaseIntentService.onHandleIntent.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
				.putExtra("event", event).putExtra("message", message);
		// onHandleIntent is called on the calling thread instead of through the service's queue,
		// so handling starts before push returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The is_checked column of the notification rows of that event. */
	static int unreadRows(String event) {
		// Counts the event's notification rows whose is_checked is 1. The tests expect 1 right
		// after a push and 0 once the detail has been opened.
		Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).rawQuery(
				"SELECT * FROM notification WHERE event = ? AND is_checked = 1", new String[] { event });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Taps the notification that the last push posted. */
	static Detailview tapNotification() {
		// Reads the first notification the manager holds; both tests that tap push only once
		// beforehand.
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Detailview.class.getName(), intent.getComponent().getClassName());
		// The gcm extra marks the detail as opened from a push.
		assertTrue(intent.getBooleanExtra("gcm", false));
		return Robolectric.buildActivity(Detailview.class, intent).setup().get();
	}

	static void waitForTarget(final Detailview detail, final String title) throws Exception {
		waitFor("the detail of " + title, new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_target));
			}
		});
	}

	@Test
	public void afterLoginTheServerHoldsTheDevicesToken() throws Exception {
		SlideListview list = login();
		runStartedServices();
		String token = GCMRegistrar.getRegistrationId(list);
		assertTrue(mServer.tokens().get(token));
		assertTrue(GCMRegistrar.isRegisteredOnServer(list));
	}

	@Test
	public void aPushForAHeldEventShowsItAtOnceWithFreshNotesAndItsPictures() throws Exception {
		login();
		// The note is added on the server before the push, so the detail's fresh download shows 3
		// notes.
		mServer.addNote("E101", "1002", "客戶已到");
		push("E101", "客戶已到");
		assertEquals(1, unreadRows("E101"));
		Detailview detail = tapNotification();
		assertEquals("拜訪台北商行", ListTest.text(detail.getWindow().getDecorView(), R.id.tv_detail_target));
		DetailTest.waitForNotes(detail, 3);
		DetailTest.waitForPictures(detail);
		assertEquals(0, unreadRows("E101"));
	}

	@Test
	public void aPushForAnEventNotHeldDownloadsItFirst() throws Exception {
		login();
		long now = System.currentTimeMillis();
		// The event starts an hour from now and lasts an hour. It exists only on the server, so
		// the detail must fetch it before its title can show.
		String id = mServer.addEvent("1002", "緊急客訴", now + 3600000L, now + 7200000L);
		push(id, "請支援");
		Detailview detail = tapNotification();
		waitForTarget(detail, "緊急客訴");
		assertEquals(0, unreadRows(id));
	}

	@Test
	public void noNotificationWhenTheyAreTurnedOff() throws Exception {
		// With show_notification off, the push still records its row but posts no notification.
		Utils.setBooleanPreference(RuntimeEnvironment.getApplication(), "show_notification", false);
		login();
		push("E101", "客戶已到");
		assertEquals(1, unreadRows("E101"));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void aPushForTheEventOnScreenRaisesTheBannerAndRefreshesItsNotes() throws Exception {
		// The push below is for E101, the event opened here with 2 notes, so the screen itself
		// must refresh to 3 and show the banner.
		Detailview detail = openDetail(Utils.ChildLayout.PERSONAL, 0);
		DetailTest.waitForNotes(detail, 2);
		DetailTest.waitForPictures(detail);
		mServer.addNote("E101", "1003", "我也會到");
		push("E101", "我也會到");
		DetailTest.waitForNotes(detail, 3);
		TextView banner = (TextView) detail.findViewById(R.id.tv_detial_newmsg);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("有3則新留言", banner.getText().toString());
	}

	@Test
	public void aPushAboutANewEventMakesTheListDownloadIt() throws Exception {
		SlideListview list = login();
		long now = System.currentTimeMillis();
		// The event belongs to employee 1003, so it lands on the colleague page, growing it to 4
		// items, and is no longer new afterwards.
		String id = mServer.addEvent("1003", "新專案啟動", now + 3600000L, now + 7200000L);
		push(id, "新事件");
		final android.widget.ListView colleagues = ListTest.page(list, Utils.ChildLayout.COLLEAGUE);
		waitFor("the new event in the list", new Callable<Boolean>() {
			public Boolean call() {
				return colleagues.getAdapter().getCount() == 4;
			}
		});
		assertTrue(!SlideListview.isNewEvent(id, list));
	}
}
