/*
 * Runs a polling loop on the main-thread Handler. Every 3 seconds it starts a TrackEventsTask when
 * Utils.mTrackEvent holds entries. Because mTask is static, only one task is started at a time,
 * and a new one starts only once mTask is null again.
 */
package com.lanvizo.smartboss.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lanvizo.smartboss.app.component.TrackEventsTask;
import com.lanvizo.smartboss.app.utils.Utils;

public class TrackEventService extends Service {

	private Handler mHandler = new Handler();
	private long mCheckFrequency = 3000;
	public static TrackEventsTask mTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// First check runs one second after start, then repeats every mCheckFrequency milliseconds
		// until the service is destroyed.
		mHandler.postDelayed(mSendTrackEvents, 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mSendTrackEvents);
	}
	
	private Runnable mSendTrackEvents = new Runnable() {
		public void run() {
			// Both conditions are checked each tick: events must be waiting and no task may be
			// recorded in mTask.
			if (Utils.mTrackEvent.size() > 0 && mTask == null) {
				mTask = new TrackEventsTask(TrackEventService.this);
				mTask.execute();
			}
			// Reschedules itself every time, so the loop runs until onDestroy removes the
			// callback.
			mHandler.postDelayed(this, mCheckFrequency);	
		}
	};

}
