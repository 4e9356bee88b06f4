// Stands in for the Google Analytics v3 SDK (not served here) and the Analytics service.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Keeps the fields set on it for later hits, and records each hit sent in the log under "GAv3". */
public class Tracker {
	public static final String LOG_TAG = "GAv3";
	private final Map<String, String> mFields = new TreeMap<String, String>();

	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(mFields);
		fields.putAll(hit);
		Log.i(LOG_TAG, "hit " + fields);
	}
}
