// The C++ game's side of THEHTTPPostWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.servercom.THEHTTPPostWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEHTTPPostWrapper.class)
public class ShadowTHEHTTPPostWrapper {

	@Implementation
	protected static void onResponseRecieved(String encodedJSONResponse, int id) {
		NativeLog.call("THEHTTPPostWrapper.onResponseRecieved", encodedJSONResponse, id);
	}

	@Implementation
	protected static void onHTTPError(int statusCode, int id) {
		NativeLog.call("THEHTTPPostWrapper.onHTTPError", statusCode, id);
	}
}
