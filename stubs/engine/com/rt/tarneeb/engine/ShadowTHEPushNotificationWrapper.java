// The C++ game's side of THEPushNotificationWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.util.THEPushNotificationWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEPushNotificationWrapper.class)
public class ShadowTHEPushNotificationWrapper {

	@Implementation
	protected static void onRegIdReceived(String regId) {
		NativeLog.call("THEPushNotificationWrapper.onRegIdReceived", regId);
	}

	@Implementation
	protected static void onServerMsgReceived(String message) {
		NativeLog.call("THEPushNotificationWrapper.onServerMsgReceived", message);
	}
}
