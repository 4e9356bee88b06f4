// The C++ game's side of THETCPClientWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.servercom.THETCPClientWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THETCPClientWrapper.class)
public class ShadowTHETCPClientWrapper {

	@Implementation
	protected static void onMessageRecieved(byte[] message) {
		NativeLog.call("THETCPClientWrapper.onMessageRecieved", message);
	}

	@Implementation
	protected static void onConnected() {
		NativeLog.call("THETCPClientWrapper.onConnected");
	}

	@Implementation
	protected static void onError() {
		NativeLog.call("THETCPClientWrapper.onError");
	}
}
