// The C++ game's side of THEMessageWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.util.THEMessageWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEMessageWrapper.class)
public class ShadowTHEMessageWrapper {

	@Implementation
	protected static void onMsgSent() {
		NativeLog.call("THEMessageWrapper.onMsgSent");
	}
}
