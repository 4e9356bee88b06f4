package com.rt.tarneeb.util;

import android.util.Log;

/**
 * Debug logging that THEConstants.DEBUG switches on and off.
 */
public class LOG {

	public static void d(String tag, String msg) {
		// With DEBUG off nothing is logged, errors included.
		if (THEConstants.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (THEConstants.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
