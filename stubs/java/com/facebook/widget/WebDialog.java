// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feed dialog: show() publishes the story to the "to" user's feed, or to the signed-in
 * user's, and completes later on the main looper with the new post's "post_id".
 */
public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static final Map<String, List<Bundle>> sFeeds = new HashMap<String, List<Bundle>>();

	private final Session mSession;
	private final Bundle mParams;
	private final OnCompleteListener mListener;

	private WebDialog(Session session, Bundle params, OnCompleteListener listener) {
		mSession = session;
		mParams = params;
		mListener = listener;
	}

	/** The stories published to a user's feed, oldest first. */
	public static List<Bundle> getFeed(String userId) {
		List<Bundle> feed = sFeeds.get(userId);
		return feed == null ? new ArrayList<Bundle>() : feed;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			// The SDK's builder already throws FacebookException for a session that is not open;
			// this stub reports it to the listener instead.
			if (mSession == null || !mSession.isOpened()) {
				mListener.onComplete(new Bundle(), new FacebookException("the session is not open"));
				return;
			}
			String to = mParams.getString("to");
			if (to == null) {
				com.facebook.Request.executeMeRequestAsync(mSession, (user, response) -> publish(user.getId()));
			} else {
				publish(to);
			}
		});
	}

	private void publish(String userId) {
		List<Bundle> feed = sFeeds.get(userId);
		if (feed == null) {
			feed = new ArrayList<Bundle>();
			sFeeds.put(userId, feed);
		}
		feed.add(mParams);
		Bundle values = new Bundle();
		values.putString("post_id", userId + "_" + feed.size());
		mListener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {
		private final Session mSession;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			mSession = session;
			mParams = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mParams, mListener);
		}
	}
}
