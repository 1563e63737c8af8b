/*
 * Tests the main list screen, tracking and logout by logging in, changing what OfficeServer holds,
 * and then running refreshes, started services and the main looper until the app catches up. The
 * three pages are reached through page(), which reads SlideListview's private array of list views
 * by reflection. That array is indexed by the Utils.ChildLayout constants. row() has the adapter
 * build a fresh row view, so checks see the adapter's current data. text() and eventId() are also
 * used by DetailTest. Tracking taps are checked in three places: at once in Utils.mTrackEvent and
 * the track_events table, and later on the server once the tracking service has run.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5, 6 and 17: the main list, tracking and logout. */
public class ListTest extends AppHarness {

	/**
	 * The field name is looked up as a string, so renaming mListViews in SlideListview breaks
	 * every test that uses this helper.
	 */
	static ListView page(SlideListview list, int which) throws Exception {
		Field field = SlideListview.class.getDeclaredField("mListViews");
		field.setAccessible(true);
		return ((ListView[]) field.get(list))[which];
	}

	static View row(SlideListview list, int which, int position) throws Exception {
		ListView page = page(list, which);
		// Passing a null convertView makes the adapter inflate a new row each time instead of
		// reusing one that is on screen.
		return page.getAdapter().getView(position, null, page);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String eventId(SlideListview list, int which, int position) throws Exception {
		return ((Event) page(list, which).getAdapter().getItem(position)).getCommonId();
	}

	/**
	 * Two loads of one drawable are different objects, so the check compares their shared constant
	 * state instead.
	 */
	private static boolean hasBackground(View view, int drawable) {
		return view.getBackground().getConstantState()
				.equals(view.getResources().getDrawable(drawable).getConstantState());
	}

	@Test
	public void theThreePagesShowTrackedOwnAndColleaguesEvents() throws Exception {
		SlideListview list = login();
		// The seed data gives two tracked events, three own events and three colleague events.
		assertEquals(2, page(list, Utils.ChildLayout.FAVORITE).getAdapter().getCount());
		Adapter own = page(list, Utils.ChildLayout.PERSONAL).getAdapter();
		assertEquals(3, own.getCount());
		assertEquals(3, page(list, Utils.ChildLayout.COLLEAGUE).getAdapter().getCount());

		// Own rows are ordered by date: today, tomorrow, then five days later. Row 0 has two
		// unread notes and hides the owner name because the owner is the user.
		View today = row(list, Utils.ChildLayout.PERSONAL, 0);
		assertEquals("E101", eventId(list, Utils.ChildLayout.PERSONAL, 0));
		assertEquals("今日", text(today, R.id.tv_listitem_date_timeadv));
		assertEquals("2", text(today, R.id.tv_li_track_unread));
		assertEquals("台北商行", text(today, R.id.tv_track_customer));
		assertEquals(View.GONE, today.findViewById(R.id.ll_track_name).getVisibility());
		assertTrue(hasBackground(today.findViewById(R.id.ll_textview_status), R.drawable.bg_textview_normal_status));

		View tomorrow = row(list, Utils.ChildLayout.PERSONAL, 1);
		assertEquals("明日", text(tomorrow, R.id.tv_listitem_date_timeadv));
		assertEquals(View.VISIBLE, tomorrow.findViewById(R.id.ll_listitem_date).getVisibility());
		assertEquals(View.INVISIBLE, tomorrow.findViewById(R.id.tv_li_track_unread).getVisibility());
		assertTrue(hasBackground(tomorrow.findViewById(R.id.ll_textview_status), R.drawable.bg_textview_urgent_status));
		assertEquals("5天後", text(row(list, Utils.ChildLayout.PERSONAL, 2), R.id.tv_listitem_date_timeadv));

		View colleague = row(list, Utils.ChildLayout.COLLEAGUE, 0);
		assertEquals(View.VISIBLE, colleague.findViewById(R.id.ll_track_name).getVisibility());
		assertEquals("陳美玲", text(colleague, R.id.tv_track_name));
		// The pager opens on the personal page.
		assertEquals(Utils.ChildLayout.PERSONAL,
				((android.support.v4.view.ViewPager) list.findViewById(R.id.vp_slide_listview)).getCurrentItem());

		// An id that no page holds counts as new, and E101, which is listed, does not.
		assertTrue(SlideListview.isNewEvent("E999", list));
		assertFalse(SlideListview.isNewEvent("E101", list));
	}

	@Test
	public void theGuideShowsOnceAndTheButtonsOpenTheirScreens() throws Exception {
		SlideListview list = login();
		View guide = list.findViewById(R.id.ll_user_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		// This second list is built in the same test, so the guide state recorded by the first
		// list carries over. startFresh resets Utils.isUserGuideShown only between tests.
		SlideListview again = Robolectric.buildActivity(SlideListview.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.ll_user_guide).getVisibility());

		list.findViewById(R.id.btn_slide_add).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(AddEvent.class.getName(), add.getComponent().getClassName());
		assertEquals("addevent", add.getStringExtra("action"));
		list.findViewById(R.id.btn_slide_search).performClick();
		assertEquals("search", shadowOf(list).getNextStartedActivity().getStringExtra("action"));

		ListView own = page(list, Utils.ChildLayout.PERSONAL);
		// Position 1 is E102, which is passed as the serializable Event extra.
		own.performItemClick(null, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(Detailview.class.getName(), detail.getComponent().getClassName());
		assertEquals("E102", ((Event) detail.getSerializableExtra("Event")).getCommonId());
	}

	@Test
	public void refreshDownloadsWhatTheServerGotSince() throws Exception {
		SlideListview list = login();
		long now = System.currentTimeMillis();
		// The colleague event starts an hour from now and ends an hour after that. The refresh
		// must raise the colleague page from three to four rows.
		mServer.addEvent("1003", "臨時會議", now + 3600000L, now + 7200000L);
		shadowOf(list).clickMenuItem(R.string.menu_refresh);
		final ListView colleagues = page(list, Utils.ChildLayout.COLLEAGUE);
		waitFor("the new event", new Callable<Boolean>() {
			public Boolean call() {
				return colleagues.getAdapter().getCount() == 4;
			}
		});
	}

	@Test
	public void backLeavesTheApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(main, EMAIL, PASSWORD);
		Intent intent = waitForStart(main);
		SlideListview list = Robolectric.buildActivity(SlideListview.class, intent).setup().get();
		list.onBackPressed();
		// The list was started from main, so returning RESULT_CANCELED to main with the same
		// intent is what makes main finish.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStarTracksOnTheServerAndASecondUntracks() throws Exception {
		SlideListview list = login();
		View star = row(list, Utils.ChildLayout.PERSONAL, 1).findViewById(R.id.ibtn_favorite);
		// A star on E102 records "1" and a database row at once, before any server call.
		// runStartedServices then runs the TrackEventService that the tap queued.
		star.performClick();
		assertEquals("1", Utils.mTrackEvent.get("E102"));
		assertEquals(1, DatabaseHelper.getInstance(list).getAll("track_events", "event_id = 'E102'").getCount());
		runStartedServices();
		// the service starts sending E102; a star tapped while it runs is sent after it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row(list, Utils.ChildLayout.PERSONAL, 2).findViewById(R.id.ibtn_favorite).performClick();
		waitFor("the server to track E102 and E103", new Callable<Boolean>() {
			public Boolean call() {
				return mServer.trackedBy(PKY).contains("E102") && mServer.trackedBy(PKY).contains("E103");
			}
		});
		// Failures of the tracking calls would be logged under the trackEvents tag.
		assertTrue("no failure logged", ShadowLog.getLogsForTag("trackEvents").isEmpty());

		SlideListview next = login();
		// The fresh login fetches the two seed tracked events plus E102 and E103.
		assertEquals(4, page(next, Utils.ChildLayout.FAVORITE).getAdapter().getCount());

		// The track button on E101, which is already tracked, records "0", and the service run
		// afterwards removes it on the server.
		Intent intent = new Intent(next, Detailview.class).putExtra("Event",
				(Event) page(next, Utils.ChildLayout.PERSONAL).getAdapter().getItem(0));
		Detailview detail = Robolectric.buildActivity(Detailview.class, intent).setup().get();
		detail.findViewById(R.id.btn_detail_track).performClick();
		assertEquals("0", Utils.mTrackEvent.get("E101"));
		runStartedServices();
		waitFor("the server to untrack E101", new Callable<Boolean>() {
			public Boolean call() {
				return !mServer.trackedBy(PKY).contains("E101");
			}
		});
	}

	@Test
	public void logoutUnbindsTheTokenClearsTheDataAndShowsTheForm() throws Exception {
		SlideListview list = login();
		// Running the started services lets GCMIntentService register the token, which the server
		// then holds as bound.
		runStartedServices();
		final String token = com.google.android.gcm.GCMRegistrar.getRegistrationId(list);
		assertTrue(mServer.tokens().get(token));
		// Logout asks ActivityManager for the top screen, so the top screen is set to the list
		// first.
		setTopActivity(SlideListview.class);
		shadowOf(list).clickMenuItem(R.string.menu_logout);
		waitFor("the token to be unbound", new Callable<Boolean>() {
			public Boolean call() {
				return !mServer.tokens().get(token);
			}
		});
		// Logout empties event_ticket, clears mSsid, starts the login form, finishes the list and
		// broadcasts widget_action_update.
		assertEquals(0, DatabaseHelper.getInstance(list).getAll("event_ticket", null).getCount());
		assertEquals("", ServerApis.mSsid);
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), form.getComponent().getClassName());
		assertTrue(list.isFinishing());
		boolean widgetTold = false;
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			widgetTold |= "widget_action_update".equals(broadcast.getAction());
		}
		assertTrue(widgetTold);
	}

	@Test
	public void codeFourFromTheServerLogsOut() throws Exception {
		SlideListview list = login();
		setTopActivity(SlideListview.class);
		// Changing mSite_id makes the server answer the refresh with code four. The app then logs
		// out, which finishes the list, starts the form and clears mSalt.
		ServerApis.mSite_id = "99";
		shadowOf(list).clickMenuItem(R.string.menu_refresh);
		waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return list.isFinishing();
			}
		});
		assertNotNull(shadowOf(list).getNextStartedActivity());
		assertEquals("", ServerApis.mSalt);
	}
}
