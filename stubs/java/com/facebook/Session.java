// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A login session with the stand-in service. The signed-in account (the user's profile and the
 * friends' profiles, with fields such as id, name, username, first_name, last_name, gender, email
 * and installed) is set with setAccount; with none set, logging in fails. Answers come later on
 * the main looper, as the login screen's would.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static JSONObject sUser;
	private static List<JSONObject> sFriends = new ArrayList<JSONObject>();
	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<StatusCallback> mWaiting = new ArrayList<StatusCallback>();
	private final List<String> mPermissions = new ArrayList<String>(Arrays.asList("public_profile"));

	/** Signs an account in at the service: the user's profile and the friends'; null signs out. */
	public static void setAccount(JSONObject user, List<JSONObject> friends) {
		sUser = user;
		sFriends = friends;
	}

	static JSONObject getUser() {
		return sUser;
	}

	static List<JSONObject> getFriends() {
		return sFriends;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		if (sActiveSession != null && sActiveSession.mState == SessionState.OPENING) {
			// One login screen at a time: the caller waits for the login in progress.
			sActiveSession.mWaiting.add(callback);
			return sActiveSession;
		}
		// The SDK opens nothing and returns null when allowLoginUI is false without a cached
		// token; here allowLoginUI is ignored.
		final Session session = new Session();
		sActiveSession = session;
		session.mState = SessionState.OPENING;
		session.mWaiting.add(callback);
		callback.call(session, SessionState.OPENING, null);
		MAIN.post(() -> {
			SessionState ended = sUser != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
			Exception error = sUser != null ? null : new FacebookException("no account is signed in");
			session.mState = ended;
			for (StatusCallback waiting : session.mWaiting) {
				waiting.call(session, ended, error);
			}
		});
		return session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	private void grant(NewPermissionsRequest request) {
		// The SDK throws for a session that is not open; this stub ignores the request.
		if (isOpened()) {
			for (String permission : request.mPermissions) {
				if (!mPermissions.contains(permission)) {
					mPermissions.add(permission);
				}
			}
			mState = SessionState.OPENED_TOKEN_UPDATED;
		}
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mPermissions.retainAll(Arrays.asList("public_profile"));
	}
}
