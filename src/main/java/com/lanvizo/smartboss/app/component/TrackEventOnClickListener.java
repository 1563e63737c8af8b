/*
 * Toggles whether an event is tracked when its button is clicked. The Event is read from the
 * view's tag. If the button is checked, the event's row is deleted from track_events; if
 * unchecked, a row built from the event's fields is inserted. The button's state is then flipped,
 * and the change is recorded in Utils.mTrackEvent as a pending status.
 */
package com.lanvizo.smartboss.app.component;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;

import com.lanvizo.smartboss.app.data.DatabaseHelper;
import com.lanvizo.smartboss.app.utils.Utils;

public class TrackEventOnClickListener implements View.OnClickListener{
	
	private Context mContext;

	
	public TrackEventOnClickListener(Context context) {
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		Event event = (Event) v.getTag();
		boolean isBookmark = ((CheckableImageButton)v).isChecked();
		//数据库已经有了该Event.getCommonId()
		if(isBookmark){
			// sqlEscapeString quotes the id as a SQL string literal inside the where clause.
			String where = DatabaseUtils.sqlEscapeString(event.getCommonId())+" = event_id";
			
			
			DatabaseHelper.getInstance(mContext)
					.delete("track_events", where);
			
			//数据库操作完毕后再判断图片资源，完成UI的及时更新
			((CheckableImageButton)v).setChecked(false);
			// 更新HashMap
			setTrackHashMap(event.getCommonId(),"0");
		}else{
			ContentValues value = new ContentValues();
			value.put("event_id", event.getCommonId());
			value.put("title", event.getTitle());
			value.put("status", event.getStatus());
			value.put("urgent", event.getUrgent());
			value.put("start_time", event.getStartTime());
			value.put("end_time", event.getEndTime());
			value.put("type", event.getType());
			value.put("description", event.getDescription());
			value.put("employee_pky", event.getEmployeePky());
			value.put("longitude", event.getLongitude());
			value.put("latitude", event.getLatitude());
			value.put("attachment", event.getAttachment());
			value.put("keyword_id", event.getKeyword());
			
			DatabaseHelper.getInstance(mContext)
			.insert("track_events", value);
			//数据库操作完毕后再判断图片资源，完成UI的及时更新
			((CheckableImageButton)v).setChecked(true);
			// 更新HashMap
			setTrackHashMap(event.getCommonId(),"1");
		}
		
	}
	
	/**
	 * An existing pending entry is removed rather than overwritten. For example, tracking and then
	 * untracking the same id before upload leaves no pending change.
	 */
	private void setTrackHashMap(String event_id, String track_status){
		if(Utils.mTrackEvent.containsKey(event_id)){
			Utils.mTrackEvent.remove(event_id);
		}else{
			Utils.mTrackEvent.put(event_id, track_status);
		}
	}

}
