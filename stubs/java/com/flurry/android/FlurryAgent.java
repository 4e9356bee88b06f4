// Stands in for the Flurry Analytics SDK (not served here) and the Flurry service.
package com.flurry.android;

import android.util.Log;

/** Records each event in the log under "FlurryAgent". */
public class FlurryAgent {
	public static final String LOG_TAG = "FlurryAgent";

	public static void logEvent(String eventId) {
		Log.i(LOG_TAG, "logEvent " + eventId);
	}
}
