// The C++ game's side of THEFriendListFetcher's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.servercom.THEFriendListFetcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEFriendListFetcher.class)
public class ShadowTHEFriendListFetcher {

	@Implementation
	protected static void onResponseRecieved(String data, int id) {
		NativeLog.call("THEFriendListFetcher.onResponseRecieved", data, id);
	}

	@Implementation
	protected static void onHTTPError(int err, int id) {
		NativeLog.call("THEFriendListFetcher.onHTTPError", err, id);
	}
}
