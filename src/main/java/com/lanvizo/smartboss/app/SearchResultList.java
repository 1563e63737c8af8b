package com.lanvizo.smartboss.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.component.SearchListviewAdapter;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Config;
import com.lanvizo.smartboss.app.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the server's answer to the search form's filters, a page at a time; the next page is asked
 * for when the list is scrolled to its last row.
 */
public class SearchResultList extends Activity {

	private static final String[] FILTERS = { "days", "type", "keyword", "from", "to", "urgent",
			"department_id", "employee_pky", "status", "description" };

	private List<Event> mList = new ArrayList<Event>();
	private SearchListviewAdapter mAdapter;
	private int mPageIndex = 0;
	private int mTotalPages = 1;
	private SearchTask mSearchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.checkPreference(this);
		setContentView(R.layout.search_result_list);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mAdapter = new SearchListviewAdapter(this, 1, mList, screenWidth, Utils.ChildLayout.SEARCHRESULT);

		ListView listView = (ListView) findViewById(R.id.lv_search_result);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(SearchResultList.this, Detailview.class);
				intent.putExtra(Event.key, mList.get(position));
				startActivity(intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
					nextPage();
				}
			}
		});
		findViewById(R.id.btn_search_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nextPage();
	}

	private void nextPage() {
		if (mSearchTask == null && mPageIndex < mTotalPages) {
			mSearchTask = new SearchTask(mPageIndex + 1);
			mSearchTask.execute();
		}
	}

	private class SearchTask extends AsyncTask<String, String, String> {

		private int mPage;
		private JSONObject mObj = new JSONObject();
		private List<Event> mEvents = new ArrayList<Event>();
		private ProgressDialog mProgressDialog;

		public SearchTask(int page) {
			mPage = page;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(SearchResultList.this);
			mProgressDialog.setMessage(getResources().getString(R.string.search_title));
			mProgressDialog.show();
			JSONObject params = new JSONObject();
			try {
				for (String filter : FILTERS) {
					params.putOpt(filter, getIntent().getStringExtra(filter));
				}
				mObj.put(ServerApis.TAG_SITE_ID, ServerApis.mSite_id);
				mObj.put(ServerApis.TAG_SSID, ServerApis.mSsid);
				mObj.put(ServerApis.TAG_EVENTS_PER_PAGE, Config.MAX_SEARCHRESULT_LIST_SIZE);
				mObj.put(ServerApis.PAGE_INDEX, mPage);
				mObj.put(ServerApis.TAG_PARAMS, params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the error code, or "" when the page was stored and read back.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = ServerApis.getInstance().getSearch(SearchResultList.this, mObj);
			try {
				return String.valueOf(Integer.parseInt(result));
			} catch (NumberFormatException e) {
				try {
					JSONObject answer = new JSONObject(result);
					JSONArray events = answer.getJSONArray(ServerApis.TAG_EVENTS);
					mTotalPages = answer.optInt(ServerApis.TOTAL_PAGES);
					ServerApis.getInstance().writeSearchResultToDatabase(SearchResultList.this,
							Utils.TAG_DB_TABLE_EVENT_TICKET, events);
					for (int i = 0; i < events.length(); i++) {
						Cursor cursor = DatabaseHelper.getInstance(SearchResultList.this).rawQuery(
								"SELECT * FROM event_ticket WHERE event_id = ?",
								new String[] { events.getJSONObject(i).getString(ServerApis.TAG_EVENT_ID) });
						if (cursor.moveToFirst()) {
							Event event = new Event();
							Utils.getEventFromCursor(SearchResultList.this, cursor, event);
							event.setTime(Utils.getDateInISO8601(new Date(event.getStartTime())));
							mEvents.add(event);
						}
						cursor.close();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mSearchTask = null;
			if (result.length() == 0) {
				mPageIndex = mPage;
				mList.addAll(mEvents);
				mAdapter.notifyDataSetChanged();
			} else if (result.contentEquals("6")) {
				Utils.popSessionIdErrorDialog(SearchResultList.this).show();
			} else {
				if (result.contentEquals("4")) {
					Utils.logout(SearchResultList.this);
				}
				Toast.makeText(SearchResultList.this, ServerApis.mErrorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
