package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.service.TrackEventService;
import com.lanvizo.smartboss.app.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pending tracking changes in Utils.mTrackEvent to the server, then removes the sent ones
 * from the map and releases TrackEventService.mTask.
 */
public class TrackEventsTask extends AsyncTask<String,String,String>{

	private Context mContext;
	private int mErrorcode = -1;
	private List<String> mTracklist = new ArrayList<String>();
	private List<String> mUntracklist = new ArrayList<String>();
	
	
	public TrackEventsTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(mErrorcode!=0){
			Log.w("trackEvents","mErrorcode is "+mErrorcode);
		}
		// The sent changes leave the map even when the call failed, so failed changes are not
		// retried; changes made while the task ran stay for the next one.
		Utils.mTrackEvent.keySet().removeAll(mTracklist);
		Utils.mTrackEvent.keySet().removeAll(mUntracklist);
		
		TrackEventService.mTask = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//发送网络请求前的准备，遍历后传递
		Set<String> set = Utils.mTrackEvent.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String eventId = iterator.next();
	        String eventStatus = Utils.mTrackEvent.get(eventId);
	        // Uses reference comparison with "1"; it matches only when the stored value is that
	        // same string instance, such as the literal that setTrackHashMap puts in.
	        if(eventStatus=="1"){
	        	mTracklist.add(eventId);
	        }else{
	        	mUntracklist.add(eventId);
	        	
	        }
		}
		
	}

	@Override
	protected String doInBackground(String... params) {
		
		//分两次传递，一次传递加入收藏的事情，一次传递退出收藏的事件
		for(int i=0;i<2;i++){
			List<String> list;
			if(i == 0){
				list = mUntracklist;
			}else{
				list = mTracklist;
			}
			if(list.size()>0){
				JSONObject jobj = new JSONObject();
				String event_id = "";
				for(int j=0;j<list.size();j++){
					// Joins the ids with commas; for example, ["12","15"] becomes "12,15".
					event_id += list.get(j);
					if(j != list.size() - 1) event_id += ",";
				}
				
				try {
					jobj.putOpt("site_id", ServerApis.mSite_id);
					jobj.putOpt("event_id", event_id);
					jobj.putOpt("employee_pky", ServerApis.mEmployeePky);
					jobj.putOpt("tracking", String.valueOf(i));
					jobj.putOpt("ssid", ServerApis.mSsid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mErrorcode = ServerApis.getInstance().setTrackEvents(mContext, jobj);
				
			}
			
		}
		return null;
	}
	
	

}
