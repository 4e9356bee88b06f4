// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph request, answered later on the main looper from the signed-in account: "me" gives the
 * user, "me/friends" the friends, each with the fields that the "fields" parameter asks for.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private Bundle mParameters = new Bundle();
	private Callback mCallback;

	private Request(Session session, String graphPath, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", response -> callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response))
				.executeAsync();
	}

	public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
		new Request(session, "me/friends", response -> {
			GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
			callback.onCompleted(result == null ? null : result.getData().castToListOf(GraphUser.class), response);
		}).executeAsync();
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Unlike the SDK, which sends the request over HTTP on a background task, this posts execute
	 * to the main looper, which answers from the Session.setAccount profiles.
	 */
	public void executeAsync() {
		Session.MAIN.post(() -> {
			Response response = execute();
			if (mCallback != null) {
				mCallback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError("the session is not open"));
		}
		try {
			if (mGraphPath.equals("me")) {
				return new Response(new JsonGraphObject(select(Session.getUser())), null);
			}
			if (mGraphPath.equals("me/friends")) {
				JSONArray data = new JSONArray();
				for (JSONObject friend : Session.getFriends()) {
					data.put(select(friend));
				}
				return new Response(new JsonGraphObject(new JSONObject().put("data", data)), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
		// Any path but "me" and "me/friends" gets an error here; the SDK would send it to the
		// service.
		return new Response(null, new FacebookRequestError("unknown graph path " + mGraphPath));
	}

	/** The profile with only the fields that the "fields" parameter names, or all of them. */
	private JSONObject select(JSONObject profile) throws JSONException {
		String fields = mParameters.getString("fields");
		if (fields == null) {
			return profile;
		}
		JSONObject selected = new JSONObject();
		for (String field : Arrays.asList(fields.split(","))) {
			if (profile.has(field)) {
				selected.put(field, profile.get(field));
			}
		}
		return selected;
	}
}
