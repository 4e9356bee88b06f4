// The C++ game's side of THEEditTextWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.util.THEEditTextWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEEditTextWrapper.class)
public class ShadowTHEEditTextWrapper {

	@Implementation
	protected static void onKeyBoardShow() {
		NativeLog.call("THEEditTextWrapper.onKeyBoardShow");
	}

	@Implementation
	protected static void onKeyBoardHide() {
		NativeLog.call("THEEditTextWrapper.onKeyBoardHide");
	}
}
