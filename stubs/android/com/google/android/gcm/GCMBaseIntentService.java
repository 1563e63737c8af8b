/*
 * Stand-in for the GCM client library's GCMBaseIntentService (Google's push service can't be had
 * here): the base of the app's push service, it hands GCM's intents to onRegistered,
 * onUnregistered, onMessage and onError. A push is delivered by starting the app's service with
 * the push's extras.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids are ignored here; the GCM library's base service keeps them for registering.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		} else {
			onMessage(context, intent);
		}
	}
}
