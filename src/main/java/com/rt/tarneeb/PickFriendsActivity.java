/*
 * Shows a user's friends, fetched by one asynchronous Graph request, and returns the friend the
 * user taps. A caller puts the extras into the intent with populateParameters before it starts the
 * activity. onCreate reads those extras to pick the title bar, the list's choice mode and whose
 * friends to ask for. The request callback fills mFriends and builds a list of names in the same
 * order, so a tapped row's position indexes straight into mFriends.
 */
package com.rt.tarneeb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphUser;
import com.rt.tarneeb.util.THEConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's friends; a tap finishes with the friend's id under
 * THEConstants.KEY_FB_FRIEND_ID.
 */
public class PickFriendsActivity extends Activity {

	/**
	 * Only populateParameters writes these keys and only onCreate reads them, so a caller has to
	 * set them through populateParameters.
	 */
	private static final String EXTRA_USER_ID = "com.rt.tarneeb.PickFriendsActivity.userId";
	private static final String EXTRA_MULTI_SELECT = "com.rt.tarneeb.PickFriendsActivity.multiSelect";
	private static final String EXTRA_SHOW_TITLE_BAR = "com.rt.tarneeb.PickFriendsActivity.showTitleBar";

	/**
	 * Only the request callback fills this list, and its order matches the rows of the adapter.
	 */
	private final List<GraphUser> mFriends = new ArrayList<GraphUser>();

	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_MULTI_SELECT, multiSelect);
		intent.putExtra(EXTRA_SHOW_TITLE_BAR, showTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without the extra the title bar stays. requestWindowFeature has to run before
		// setContentView, because the platform throws if a feature is requested after the content
		// is set.
		if (!intent.getBooleanExtra(EXTRA_SHOW_TITLE_BAR, true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.pick_friends_activity);
		final ListView list = (ListView) findViewById(R.id.friend_picker_fragment);
		list.setChoiceMode(intent.getBooleanExtra(EXTRA_MULTI_SELECT, false)
				? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		// Whichever choice mode is set, the first tap ends the activity.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is a row of the adapter built from mFriends, so tapping the third
				// row gives position 2 and the id of mFriends.get(2).
				setResult(RESULT_OK, new Intent().putExtra(THEConstants.KEY_FB_FRIEND_ID, mFriends.get(position).getId()));
				finish();
			}
		});

		String userId = intent.getStringExtra(EXTRA_USER_ID);
		// A null user id gives the path "me/friends", the signed-in user's friends; any other id
		// gives "<id>/friends". The request uses the active session.
		Request request = Request.newGraphPathRequest(Session.getActiveSession(),
				(userId == null ? "me" : userId) + "/friends", new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
						// When the response has no graph object, the list keeps no adapter and no
						// error is shown.
						if (result == null) {
							return;
						}
						// addAll appends, and the names are rebuilt from all of mFriends, so row
						// positions stay aligned with the list.
						mFriends.addAll(result.getData().castToListOf(GraphUser.class));
						List<String> names = new ArrayList<String>();
						for (GraphUser friend : mFriends) {
							names.add(friend.getName());
						}
						list.setAdapter(new ArrayAdapter<String>(PickFriendsActivity.this,
								android.R.layout.simple_list_item_1, names));
					}
				});
		Bundle parameters = request.getParameters();
		// Only id and name are requested, the two fields that the rows and the result use.
		parameters.putString("fields", "id,name");
		request.setParameters(parameters);
		request.executeAsync();
	}
}
