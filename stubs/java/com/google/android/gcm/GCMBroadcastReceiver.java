// Stands in for Google's GCM client library (not served here) and the GCM push server.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The manifest's receiver: hands the push intents to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike the library, no wake lock is held while the service starts.
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
		setResult(android.app.Activity.RESULT_OK, null, null);
	}
}
