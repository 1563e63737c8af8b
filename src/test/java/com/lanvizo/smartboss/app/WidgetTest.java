/*
 * Before each test, a MyWidgetProvider widget is placed through the shadow AppWidgetManager, and
 * its inflated view is kept so the tests can read the title and tap its parts. tap clicks a view
 * and returns the next activity started on the application. When logged out, every tap leads to
 * MainActivity. When logged in, the title follows the running event: an alarm at the event's end
 * moves it on, an event fetched for a push that starts sooner replaces it, and logout clears it.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.data.DatabaseHelper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 15: the home-screen widget, as the host places and drives it. */
public class WidgetTest extends AppHarness {

	private View mWidget;

	@Before
	public void placeWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// createWidget binds widget_layout to the provider, and getViewFor returns the view a host
		// would show.
		mWidget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout));
	}

	private String title() {
		return ((TextView) mWidget.findViewById(R.id.widget_title)).getText().toString();
	}

	/** Taps a part of the widget and returns the screen it opens. */
	private Intent tap(int id) {
		mWidget.findViewById(id).performClick();
		// The widget's taps start activities on the application, so that is where the intent is
		// read.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void waitForTitle(final String title) throws Exception {
		waitFor("the widget to show " + title, new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(title());
			}
		});
	}

	@Test
	public void loggedOutItShowsNoEventAndEveryTapOpensTheLogin() {
		assertEquals("沒有待辦事項", title());
		for (int id : new int[] { R.id.widget_title, R.id.widget_add, R.id.widget_check }) {
			assertEquals(MainActivity.class.getName(), tap(id).getComponent().getClassName());
		}
	}

	@Test
	public void loggedInItShowsTheRunningEventUntilItEndsAndLogoutClearsIt() throws Exception {
		SlideListview list = login();
		waitForTitle("拜訪台北商行");
		Intent detail = tap(R.id.widget_title);
		assertEquals(Detailview.class.getName(), detail.getComponent().getClassName());
		assertEquals("E101", ((Event) detail.getSerializableExtra("Event")).getCommonId());
		Intent add = tap(R.id.widget_add);
		assertEquals(AddEvent.class.getName(), add.getComponent().getClassName());
		assertEquals("addevent", add.getStringExtra("action"));
		assertEquals(MyWidgetProvider.WIDGET_ACTION_CHECK, tap(R.id.widget_check).getStringExtra("widget_action"));

		// the alarm one second after the event ends shows the next one
		AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The event's "to" value is parsed as yyyy-MM-dd HH:mm:ss in local time; the alarm must
		// fire at that end plus 1000 ms.
		long end = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mServer.event("E101").getString("to")).getTime();
		assertEquals(end + 1000, alarm.getTriggerAtMs());
		// Deleting E101's ticket before firing the alarm makes the widget move to the next event.
		DatabaseHelper.getInstance(list).delete("event_ticket", "event_id = 'E101'");
		shadowOf(alarms).fireAlarm(alarm);
		waitForTitle("季度業務會議");

		// The list is made the top activity before its logout menu item is clicked.
		setTopActivity(SlideListview.class);
		shadowOf(list).clickMenuItem(R.string.menu_logout);
		waitForTitle("沒有待辦事項");
	}

	@Test
	public void anEventFetchedForAPushThatComesSoonerReplacesIt() throws Exception {
		login();
		waitForTitle("拜訪台北商行");
		long now = System.currentTimeMillis();
		// The new event starts now and lasts 30 minutes, sooner than E101, so fetching it through
		// a Detailview opened as if from a push must switch the widget's title.
		String id = mServer.addEvent(PKY, "臨時拜訪", now, now + 1800000L);
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Detailview.class).putExtra("gcm", true)
				.putExtra("event", id).putExtra("is_checked", 1);
		Robolectric.buildActivity(Detailview.class, push).setup();
		waitForTitle("臨時拜訪");
	}
}
