// The C++ game's side of THEWifiPlayHelper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.wifiplay.THEWifiPlayHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEWifiPlayHelper.class)
public class ShadowTHEWifiPlayHelper {

	@Implementation
	protected static void onWifiReady() {
		NativeLog.call("THEWifiPlayHelper.onWifiReady");
	}
}
