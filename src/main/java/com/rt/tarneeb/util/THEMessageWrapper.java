/*
 * Hands text to the phone's SMS, email and app-rating screens, shows toasts, and tells native code
 * when a launched screen returns. The constructor stores the activity in a static field that every
 * static method reads, so an instance must be built before any of them runs. The public entry
 * points move to the UI thread and start an activity under one shared request code. When the host
 * passes a matching result to onActivityResult, the native onMsgSent callback is queued on the GL
 * thread.
 */
package com.rt.tarneeb.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.rt.tarneeb.THETarneeb;
import com.rt.tarneeb.servercom.THEFacebookWrapper;

public class THEMessageWrapper {
	private static final String		TAG					= THEMessageWrapper.class.getSimpleName();
	static Activity					mContext			= null;
	/**
	 * Request code shared by the SMS, email and rating launches, so onActivityResult cannot tell
	 * which of them finished.
	 */
	private static final int		MSGIN_ACTIVITY		= 54328;

	public THEMessageWrapper(Activity ctx) {
		mContext = ctx;
	}

	/**
	 * May be called from any thread; the intent is built and started on the UI thread.
	 */
	public static void sendMessage(final String message) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createAndSendMsg(message);
			}
		});
	}

	public static void sendEmail(final String message) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createAndSendMail(message);
			}
		});
	}

	public static void rateTheApp() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				launchRatingApp();
			}
		});
	}

	private static void createAndSendMail(final String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tarneeb Invitation");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		try {
			mContext.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), MSGIN_ACTIVITY);
		} catch (android.content.ActivityNotFoundException ex) {
			Log.e(TAG, "No App found to send email");
		}
	}

	private static void createAndSendMsg(final String message) {
		// An empty sms: URI lets the user pick the recipient; only the body is prefilled.
		Intent intentsms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intentsms.putExtra("sms_body", message);

		try {
			mContext.startActivityForResult(intentsms, MSGIN_ACTIVITY);
		} catch (android.content.ActivityNotFoundException ex) {
			Log.e(TAG, "No App found to send sms");
		}
	}

	private static void launchRatingApp() {
		Intent intent = new Intent();
		intent.setData(Uri.parse("samsungapps://ProductDetail/" + mContext.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mContext.startActivityForResult(intent, MSGIN_ACTIVITY);
		} catch (android.content.ActivityNotFoundException ex) {
			Log.e(TAG, "No App found to rate this app");
		}
	}

	private static void postOnFacebookFriendWall(final String message) {
		THEFacebookWrapper.postOnFriendsWall(message, new THEFacebookWrapper.IFriendSelectionListner() {
			@Override
			public void friendSelected() {
				callNativeOnMessageSent();
			}
		});
	}

	/**
	 * Returns true when it consumed the result. The result code and data are ignored, so a
	 * cancelled send still counts as sent.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MSGIN_ACTIVITY) {
			callNativeOnMessageSent();

			return true;
		}

		return false;
	}

	public static void sendToastMessage(final String message) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * mContext must be a THETarneeb, or the cast throws; the native call runs on its GL thread
	 * rather than on the caller's.
	 */
	private static void callNativeOnMessageSent() {
		((THETarneeb) mContext).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onMsgSent();
			}
		});
	}

	public static native void onMsgSent();
}
