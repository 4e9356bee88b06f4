// Stands in for the Google Analytics v3 SDK (not served here) and the Analytics service.
package com.google.analytics.tracking.android;

import android.content.Context;

/** Gives the app's one Tracker. */
public class EasyTracker {
	private static Tracker sTracker;

	public static synchronized Tracker getInstance(Context context) {
		if (sTracker == null) {
			sTracker = new Tracker();
		}
		return sTracker;
	}
}
