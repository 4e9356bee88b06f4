// The C++ game's side of THETCPServerWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.servercom.THETCPServerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THETCPServerWrapper.class)
public class ShadowTHETCPServerWrapper {

	@Implementation
	protected static void onMessageRecieved(byte[] responseBytes) {
		NativeLog.call("THETCPServerWrapper.onMessageRecieved", responseBytes);
	}

	@Implementation
	protected static void onConnected() {
		NativeLog.call("THETCPServerWrapper.onConnected");
	}

	@Implementation
	protected static void onError() {
		NativeLog.call("THETCPServerWrapper.onError");
	}
}
