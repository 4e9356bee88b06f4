// Stands in for Google's GCM client library (not served here) and the GCM push server.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the registration id in the app's preferences. register stands in for the push server:
 * it issues an id for this app and its senders and sends it back to the app as the server's
 * registration answer, a broadcast that GCMBroadcastReceiver hands to the app's GCMIntentService.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	public static String getRegistrationId(Context context) {
		// Unlike the library, an id saved under an older app version is still returned.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String issued = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + String.join(",", senderIds)
				+ ":" + System.nanoTime()).getBytes()).toString();
		context.sendBroadcast(new Intent(GCMBaseIntentService.INTENT_REGISTRATION)
				.setPackage(context.getPackageName())
				.addCategory(context.getPackageName())
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, issued));
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
