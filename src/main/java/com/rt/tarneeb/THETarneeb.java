/*
 * Starts the game activity and builds the Java bridges that the native game calls. Three bridges
 * are kept in fields, because activity results and teardown are passed on to them; the rest are
 * created and not stored. An activity result goes first to the in-app purchase wrapper, then to
 * the Graph session wrapper, and reaches the message wrapper only when neither of them claims it.
 * Both TCP wrappers get the same Handler.
 */
package com.rt.tarneeb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.rt.tarneeb.analytics.THEGoogleAnalyticsHelper;
import com.rt.tarneeb.servercom.THEFacebookWrapper;
import com.rt.tarneeb.servercom.THEFriendListFetcher;
import com.rt.tarneeb.servercom.THEHTTPPostWrapper;
import com.rt.tarneeb.servercom.THETCPClientWrapper;
import com.rt.tarneeb.servercom.THETCPServerWrapper;
import com.rt.tarneeb.util.THEDpiCalculator;
import com.rt.tarneeb.util.THEIAPWrapper;
import com.rt.tarneeb.util.THELanguageSettings;
import com.rt.tarneeb.util.THEMessageWrapper;
import com.rt.tarneeb.util.THEPushNotificationWrapper;
import com.rt.tarneeb.wifiplay.THEWifiPlayHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: creates the bridges that the C++ game calls and hands activity results
 * and the end of the activity on to them.
 */
public class THETarneeb extends Cocos2dxActivity {

	private THEMessageWrapper mMessageWrapper;
	private THEFacebookWrapper mFacebookWrapper;
	private THEIAPWrapper mIAPWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created here on the main thread, so it posts to the main looper.
		Handler handler = new Handler();
		mMessageWrapper = new THEMessageWrapper(this);
		new THEHTTPPostWrapper(this);
		new THEFriendListFetcher(this);
		mFacebookWrapper = new THEFacebookWrapper(this);
		new THETCPClientWrapper(this, handler);
		new THETCPServerWrapper(this, handler);
		new THEWifiPlayHelper(this);
		mIAPWrapper = new THEIAPWrapper(this);
		new THEPushNotificationWrapper(this);
		new THEDpiCalculator(this);
		new THELanguageSettings(this);
		new THEGoogleAnalyticsHelper(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Because of short-circuit evaluation, a result that the purchase wrapper claims is never
		// offered to the Facebook wrapper.
		if (!mIAPWrapper.onSamsungHandleActResult(requestCode, resultCode, data)
				&& !mFacebookWrapper.onActivityResult(requestCode, resultCode, data)) {
			mMessageWrapper.onActivityResult(requestCode, resultCode, data);
		}
		// super runs for every result, whether a wrapper claimed it or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Both bridges are released before super.onDestroy stops the engine activity's GL thread.
		mIAPWrapper.disposeIabHelper();
		mFacebookWrapper.closeSession();
		super.onDestroy();
	}
}
