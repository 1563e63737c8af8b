/*
 * Draws a home-screen widget with the title of one event taken from the local event_ticket table.
 * The chosen event and a condition code are kept in static fields that other classes read through
 * getEvent() and getCondition(). onUpdate loads an event only when none is cached, and sets an
 * alarm for one second after that event ends. The alarm's broadcast reaches onReceive, which
 * clears the cache and redraws; a "widget_update_one_event" broadcast replaces the cached event
 * instead. Clicks open Detailview or AddEvent when the user counts as logged in, and MainActivity
 * otherwise.
 */
package com.lanvizo.smartboss.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.IntentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.component.Event;
import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {

	public static final int WIDGET_CONDITION_1 = 1;
	public static final int WIDGET_CONDITION_2 = 2;
	public static final int WIDGET_CONDITION_3 = 3;
	/**
	 * getEvent sets 1 when an event is running now and 2 when it looked for the next one. onUpdate
	 * sets 3 when the title is empty, so a search with no next event ends at 3.
	 */
	private static int mCondition = WIDGET_CONDITION_3;
 public static final String WIDGET_ACTION_ADD="widget_actoin_add";
 public static final String WIDGET_ACTION_CHECK="widget_action_check";
 public static final String WIDGET_ACTION_EVENT="widget_action_event";
 public static final String WIDGET_ACTION_UPDATE="widget_action_update";
	private static final String NO_EVENT = "沒有待辦事項";	
	private static final String TAG = "MyWidgetProvider";
	/* event shown on the widget */
	private static Event mEvent;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);		
		String title;
		if(mEvent == null){
			/* Get next event from DB*/
			mEvent = getEvent(context);
		}
		
		// When no row matches, getEvent returns a new Event with nothing copied into it, and an
		// empty title shows NO_EVENT.
		if(TextUtils.isEmpty(mEvent.getTitle())){
			title = NO_EVENT;
			mCondition = WIDGET_CONDITION_3;
		} else{
			/* Use next event title */
			title = mEvent.getTitle();
			
			/* 設定最下次要更新的時間 */
			long endtime = mEvent.getEndTime();
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, MyWidgetProvider.class);
			intent.setAction(WIDGET_ACTION_UPDATE);
			// The alarm fires 1000 ms after the end time, read as epoch milliseconds like the
			// query times. Reusing request code 0 with the same action yields the same
			// PendingIntent, so AlarmManager replaces any alarm set earlier.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, (1000+endtime), sender);
		}
		
		remoteViews.setTextViewText(R.id.widget_title, title);
		// The event link is used only for a real event title and a logged-in user; otherwise the
		// title opens MainActivity.
		if(!(title.contentEquals(NO_EVENT)) && checkUserIsLogin(context)){
			
			// put Go to DetailView PendingIntent
			Intent intentEvent = new Intent(context, Detailview.class);
			ComponentName cn = intentEvent.getComponent();
			// makeRestartActivityTask clears the existing task, so the detail view opens as the
			// root of a new task.
			Intent detailview  = IntentCompat.makeRestartActivityTask(cn); 			
			detailview.putExtra("Event", mEvent);			
			detailview.putExtra("from_widget_back_to_slide_listview", "slidelistview");
			detailview.putExtra("widget_action", WIDGET_ACTION_EVENT);
			PendingIntent pendingIntentEvent = PendingIntent.getActivity(context, 0, detailview,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_title,
					pendingIntentEvent);
		} else{
			// put Go to MainActivity Pendingintent
			setWidgetIntentToMain(context, remoteViews, R.id.widget_title);
			
		}
		if(checkUserIsLogin(context)){
		// put Go to AddEvent PendingIntent
		Intent intentAdd = new Intent(context, AddEvent.class);
		intentAdd.putExtra("action",
				"addevent");
		intentAdd.putExtra("from_widget_back_to_slide_listview",
				"slidelistview");
		intentAdd.putExtra("widget_action", WIDGET_ACTION_ADD);
		PendingIntent pendingIntentAdd = PendingIntent.getActivity(context, 0, intentAdd,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_add,
				pendingIntentAdd);
		
		// put Go to AddEvent PendingIntent
		Intent intentCheck = new Intent(context, AddEvent.class);
		intentCheck.putExtra("action",
				"addevent");
		intentCheck.putExtra("from_widget_back_to_slide_listview",
				"slidelistview");
		intentCheck.putExtra("widget_action", WIDGET_ACTION_CHECK);
		// Request code 1 is needed because this intent differs from the add intent only in its
		// extras, and extras do not tell PendingIntents apart. With code 0, FLAG_UPDATE_CURRENT
		// would overwrite the add button's extras.
		PendingIntent pendingIntentCheck = PendingIntent.getActivity(context, 1, intentCheck,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_check,
				pendingIntentCheck);
		} else{
			// put Go to MainActivity Pendingintent
			setWidgetIntentToMain(context, remoteViews, R.id.widget_add);
			setWidgetIntentToMain(context, remoteViews, R.id.widget_check);
		}
		// The same views are applied to every widget id passed in.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "Widget onReceive" + action);
		if (action.contentEquals(WIDGET_ACTION_UPDATE)) {
			/*
			 * 延遲的廣播，設定的時間到後會將廣播傳送出來
			 * 
			 */
			mEvent = null;
			this.updateWidget(context);
		} else if (action.contentEquals("widget_update_one_event")) {
			/*
			 * 接收到系統送出的廣播，表示有新的一筆資料，就將當筆事項設定為mEvent
			 * Tag:widget_update_one_event
			 * Value:Event
			 */
			mEvent = (Event) intent.getSerializableExtra("Event");
			this.updateWidget(context);
		} else {
			// Other actions, including the standard widget broadcasts, go to AppWidgetProvider,
			// which dispatches them to onUpdate.
			super.onReceive(context, intent);
		}
	}

	private boolean checkUserIsLogin(Context context){
		// Either an earlier login or the keep-login box is enough to count the user as logged in.
		return ( Utils.isLoginBefore(context) || Utils.isAutoLoginChecked(context));
	}
	
	private void setWidgetIntentToMain(Context context,RemoteViews remoteViews, int resid){
		Intent intentMainActivity = new Intent(context,
				MainActivity.class);
		ComponentName cn = intentMainActivity.getComponent();
		Intent mainIntent  = IntentCompat.makeRestartActivityTask(cn);
		PendingIntent pendingIntentMainActivity = PendingIntent
				.getActivity(context, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(resid, pendingIntentMainActivity);
	}
	public static int getCondition(){
		return mCondition;
	}
	
	public static Event getEvent(){
		return mEvent;
	}
	
	/**
	 * Redraws every widget of this provider with the current cached event.
	 */
	private void updateWidget(Context context){
		AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
		this.onUpdate(context, appWidgetManager, ids);
	}
	
	/**
	 * Returns the running event with the latest start, or else the upcoming event with the
	 * earliest start, for the current employee. For example, at time 1000 the events [500,1500]
	 * and [800,1200] are both running, so the one starting at 800 is chosen. When ServerApis.mSalt
	 * is empty, a blank Event is returned and mCondition is left unchanged.
	 */
	private Event getEvent(Context context){
		Event event= new Event();
		if(!TextUtils.isEmpty(ServerApis.mSalt)){
			String limit = " Limit 1";
			
			/* select the currently running event, latest start time first */
			long currentTime = Calendar.getInstance().getTimeInMillis();
			String employeeCondition = " AND '"+ServerApis.mEmployeePky+"' = employee_pky";
			String where = "start_time"+"<='"+currentTime+"'"+"AND"+"'"+currentTime+"'"+"<="+"end_time"+employeeCondition;
			String orderby = "start_time"+" DESC"+limit;
			Cursor cursor = DatabaseHelper.getInstance(context).getAllAndOrder("event_ticket",
					where, orderby);
			if(cursor!=null && cursor.moveToFirst()){
				/* get data from event table */
				Utils.getEventFromCursor(context, cursor, event);
				mCondition = WIDGET_CONDITION_1;
			} else{
				cursor.close();
				/* select the next event not yet running, earliest start time first */
				where = "'"+currentTime+"'"+"<="+"start_time"+employeeCondition;
				orderby = "start_time"+" ASC"+limit;
				cursor = DatabaseHelper.getInstance(context).getAllAndOrder("event_ticket",
						where, orderby);
				if(cursor!=null && cursor.moveToFirst()){
					Utils.getEventFromCursor(context, cursor, event);
				}
				mCondition = WIDGET_CONDITION_2;
			}
			cursor.close();
		}
		return event;
	}
}
