/*
 * Reads display properties through a Context that the constructor stores in a static field. An
 * instance must be created before either static method runs, or mContext is null. The last
 * constructed instance's Context serves every later call.
 */
package com.rt.tarneeb.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

public class THEDpiCalculator {
	
private static Context mContext;
private static int dpiValue ;
public THEDpiCalculator(Context context) {
	mContext = context;
}

public static int calculateDPIValue(){
	
	DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
	dpiValue = metrics.densityDpi;

	// Logs at error level on every call.
	Log.e("DPI value", dpiValue+";;");

	
	return dpiValue;
}


/**
 * Masks screenLayout with SCREENLAYOUT_SIZE_MASK to get the size bucket: small gives 0, normal 1,
 * large 2 and xlarge 3. An undefined or unknown bucket also gives 0, the same as small. For
 * example, a typical phone reports normal and gets 1.
 */
static int calculateScreenLayout() {
	int mScreenLayout;

	// To modify the location of buttons, bubbles and player name which depend on screen resolution
	if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		mScreenLayout = 0 ;

	}
	else if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		mScreenLayout = 1 ;

	}
	
	else if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		mScreenLayout = 2;

	}
	
	else if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		mScreenLayout = 3;

	}

	else{
		mScreenLayout = 0 ;

	}

	return mScreenLayout;

}

}
