/*
 * Posts a note for an event to the server in the background while a progress dialog is shown.
 * onPreExecute shows the dialog. doInBackground builds the request from the first parameter and
 * the session values in ServerApis, then stores the error code returned by createNote.
 * onPostExecute reads that code: 0 returns to the event's detail view, and the session-id error
 * code shows the dialog built in the constructor. Any other code shows ServerApis.mErrorMessage as
 * a toast, after first logging out when the code is the account error.
 */
package com.lanvizo.smartboss.app.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvizo.smartboss.app.api.ServerApis;
import com.lanvizo.smartboss.app.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMessageTask extends AsyncTask<String, Void, String>{
	private Context mContext;
	private String mContent;
	private JSONObject mJObj;
	private JSONObject mObj;
	private ProgressDialog dialog;
	private Serializable mSerialEvent;
	/**
	 * Stays -1 until doInBackground sets it on the worker thread. It is read afterwards on the UI
	 * thread in onPostExecute.
	 */
	int mErrorcode = -1;
	private AlertDialog mAlertDialog;
	
	  public LeaveMessageTask(Activity context, Serializable event) {
	        dialog = new ProgressDialog(context);
	        mContext = context;
	        mSerialEvent = event;
	        
	        // The dialog is built here on the constructing thread and is only shown in
	        // onPostExecute, for the session-id error.
	        mAlertDialog = Utils.popSessionIdErrorDialog(mContext);
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	if(dialog.isShowing()){
	    		dialog.dismiss();
	    	}
	    	if(mErrorcode == 0){
	    		Utils.backToDetailView(true, mContext, mSerialEvent);
	    	}else{
	    		// 6: ssid 不存在
	    		if(mErrorcode == ServerApis.ERRORCODE_SESSION_ID_ERROR){
					mAlertDialog.show();
				}else{
					// 4: site_id 不存在
					if(mErrorcode == ServerApis.ERRORCODE_LOGIN_ERROR_ACCOUNT_ALLOW) Utils.logout(mContext);
					Toast toast = Toast.makeText(mContext, ServerApis.mErrorMessage, Toast.LENGTH_LONG);
	    			toast.show();
	    			this.onCancelled();
				}
	    	}
	        super.onPostExecute(result);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage("傳送中");
	        dialog.show();
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(String... params) {
	        // params[0] is the note text. When it is null or empty, the content key is left out,
	        // but an empty params object is still sent.
	        setData(params[0]);
	        mErrorcode = ServerApis.getInstance().createNote(mContext, mJObj);
	        return null;
	    }
	    
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	    
	    private void setData(String content){
			mContent = content;
			mJObj = new JSONObject();
			mObj = new JSONObject();
			String employee_pky = ServerApis.mEmployeePky;
			String ssid = ServerApis.mSsid;
			String site_id = ServerApis.mSite_id;
			try{
				mJObj.putOpt("site_id", site_id);
				mJObj.putOpt("employee_pky", employee_pky);
				// The event given to the constructor must be an Event, or this cast throws
				// ClassCastException on the background thread.
				mJObj.putOpt("event_id", ((Event)mSerialEvent).getCommonId());
				mJObj.putOpt("ssid", ssid);
				
				if(!TextUtils.isEmpty(mContent)){
					mObj.putOpt("content", mContent);
					}
				if(mObj != null) mJObj.putOpt("params", mObj);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
}
