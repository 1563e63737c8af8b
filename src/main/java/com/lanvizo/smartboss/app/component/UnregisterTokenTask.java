/*
 * Calls ServerApis.unregisterToken once in the background with the first three execute arguments,
 * which must be supplied. The result is ignored.
 */
package com.lanvizo.smartboss.app.component;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvizo.smartboss.app.api.ServerApis;

public class UnregisterTokenTask extends AsyncTask<String, String, String>{

	private Context mContext;

	
	public UnregisterTokenTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		ServerApis.getInstance().unregisterToken(mContext, params[0], params[1], params[2]);
		return null;
	}

}
