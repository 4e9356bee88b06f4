// The C++ game's side of THEFacebookWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.servercom.THEFacebookWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEFacebookWrapper.class)
public class ShadowTHEFacebookWrapper {

	@Implementation
	protected static void onUserNameReceived(String name) {
		NativeLog.call("THEFacebookWrapper.onUserNameReceived", name);
	}

	@Implementation
	protected static void onUserIdReceived(String id) {
		NativeLog.call("THEFacebookWrapper.onUserIdReceived", id);
	}

	@Implementation
	protected static void onFriendsListReceived(String[] friendsList) {
		NativeLog.call("THEFacebookWrapper.onFriendsListReceived", (Object) friendsList);
	}

	@Implementation
	protected static void onFriendsListIDReceived(String[] friendsListID) {
		NativeLog.call("THEFacebookWrapper.onFriendsListIDReceived", (Object) friendsListID);
	}

	@Implementation
	protected static void onFbError() {
		NativeLog.call("THEFacebookWrapper.onFbError");
	}

	@Implementation
	protected static void onUserPersonalDataReceived(String data) {
		NativeLog.call("THEFacebookWrapper.onUserPersonalDataReceived", data);
	}
}
