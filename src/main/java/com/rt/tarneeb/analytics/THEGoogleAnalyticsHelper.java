/*
 * Sends screen views and events to Google Analytics through a tracker looked up on each call from
 * one static context. An instance must be constructed first to set that context, and each later
 * construction replaces it for all callers.
 */
package com.rt.tarneeb.analytics;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class THEGoogleAnalyticsHelper {

	private static Context mContext;

	public THEGoogleAnalyticsHelper(Context Context){
		mContext = Context;
	}
	public static void logScreens(String ScreenInfo){
		Tracker t = EasyTracker.getInstance(mContext); 
		t.set("&cd", ScreenInfo);
		t.send(MapBuilder.createAppView().build());
	}
	
	public static void logEvents(String category, String action ){

		Tracker easyTracker = EasyTracker.getInstance(mContext); 
		// Logs with the action as the tag and the category as the message.
		Log.d(action, category);
		easyTracker.send(MapBuilder.createEvent(category, action, null, null).build());
	}
}
