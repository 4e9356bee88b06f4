/*
 * Passes event names straight to FlurryAgent without extra parameters.
 */
package com.rt.tarneeb.util;

import com.flurry.android.FlurryAgent;

public class THEFlurryAnalytics {
	
	
	public static void logEvent(String event){
		
		FlurryAgent.logEvent(event);
	}

}
