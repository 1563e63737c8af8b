/*
 * Stand-in for the GCM client library's GCMRegistrar (Google's push service can't be had here).
 * Written from the app's callers: register issues a registration id, keeps it in the app's
 * SharedPreferences and hands it to the app's push service, as the library does; unregister
 * clears it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// Unlike the GCM library, which asks GCM and gets the id back later, this ignores
		// senderIds and makes the id at once from a UUID.
		String regId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		context.startService(serviceIntent(context).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		getPreferences(context).edit().clear().commit();
		context.startService(serviceIntent(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static Intent serviceIntent(Context context) {
		return new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClassName(context,
				context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
