/*
 * These tests open the search form, an AddEvent built from the intent that the list's search
 * button starts, and set its filters. search() taps save, builds SearchResultList from the started
 * intent, and waits until that screen's private mSearchTask, read by reflection, is null. Results
 * are checked as Event items by count, common id and paging.
 */
package com.lanvizo.smartboss.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvizo.smartboss.app.component.Event;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Job 14: the search form and its results. */
public class SearchTest extends AppHarness {

	AddEvent openSearch() throws Exception {
		SlideListview list = login();
		list.findViewById(R.id.btn_slide_search).performClick();
		// The search screen is the AddEvent activity, started with whatever intent the list's
		// search button sent.
		return Robolectric.buildActivity(AddEvent.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Taps search and opens the result list it starts. */
	static ListView search(AddEvent form) throws Exception {
		form.findViewById(R.id.btn_addevent_save).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		SearchResultList results = Robolectric.buildActivity(SearchResultList.class, intent).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.lv_search_result);
		waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				// The first page counts as loaded once mSearchTask is null again.
				return !hasTask(list);
			}
		});
		return list;
	}

	private static boolean hasTask(ListView list) {
		try {
			// The field is read from the list's context, which must be the SearchResultList; a
			// renamed field turns into IllegalStateException.
			java.lang.reflect.Field task = SearchResultList.class.getDeclaredField("mSearchTask");
			task.setAccessible(true);
			return task.get(list.getContext()) != null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String id(ListView list, int position) {
		return ((Event) list.getAdapter().getItem(position)).getCommonId();
	}

	private static String date(Calendar c) {
		// Builds the text of the form's date buttons: Calendar months start at 0, hence the +1,
		// there is no zero padding, and a space follows. For example, month index 2 and day 5 give
		// "-3-5 " after the year.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " ";
	}

	@Test
	public void theFormOffersAllFirstAndTheLastSevenDays() throws Exception {
		AddEvent form = openSearch();
		for (int id : new int[] { R.id.spinner_type, R.id.spinner_status, R.id.spinner_customer,
				R.id.spinner_addevent_department, R.id.spinner_addevent_employee }) {
			assertEquals("所有", ((Spinner) form.findViewById(id)).getItemAtPosition(0));
		}
		assertEquals(6, ((Spinner) form.findViewById(R.id.spinner_days)).getCount());
		assertEquals("不指定", ((Button) form.findViewById(R.id.btn_starttime_time)).getText().toString());
		assertEquals("不指定", ((Button) form.findViewById(R.id.btn_endtime_time)).getText().toString());
		Calendar today = Calendar.getInstance();
		assertEquals(date(today), ((Button) form.findViewById(R.id.btn_endtime_date)).getText().toString());
		// The start date button defaults to seven days before today, and the end date button to
		// today.
		today.add(Calendar.DAY_OF_YEAR, -7);
		assertEquals(date(today), ((Button) form.findViewById(R.id.btn_starttime_date)).getText().toString());
	}

	@Test
	public void aFilteredSearchFindsJustTheMatchingEventsAndOpensOne() throws Exception {
		AddEvent form = openSearch();
		// Only the type filter changes, so the default last-seven-days range still drops events
		// later than today.
		AddEventTest.select(form, R.id.spinner_type, 2);
		ListView results = search(form);
		// meetings of the last seven days: last week's review, not tomorrow's
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("E204", id(results, 0));

		results.performItemClick(null, 0, 0);
		Intent detail = shadowOf((SearchResultList) results.getContext()).getNextStartedActivity();
		Detailview view = Robolectric.buildActivity(Detailview.class, detail).setup().get();
		assertEquals("上週工程檢討", ListTest.text(view.getWindow().getDecorView(), R.id.tv_detail_target));

		// A new form built from the same intent starts with default filters, and a remark word
		// that no event contains must give no results.
		AddEvent wordSearch = Robolectric.buildActivity(AddEvent.class, form.getIntent()).setup().get();
		((EditText) wordSearch.findViewById(R.id.et_event_remark)).setText("不存在的字");
		assertEquals(0, search(wordSearch).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void theNextPageArrivesOnScrolling() throws Exception {
		AddEvent form = openSearch();
		// With both time buttons tapped, the first page holds 6 results. Selecting position 5, the
		// last one, must load the rest, for 8 in all.
		form.findViewById(R.id.btn_starttime_time).performClick();
		form.findViewById(R.id.btn_endtime_time).performClick();
		final ListView results = search(form);
		assertEquals(6, results.getAdapter().getCount());
		results.setSelection(5);
		waitFor("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return results.getAdapter().getCount() == 8;
			}
		});
	}
}
