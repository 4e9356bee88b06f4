// The C++ game's side of the bridges (the game is not in this source): logs each native call.
package com.rt.tarneeb.engine;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Logs a native call under TAG as "Class.method(arg, ...)": byte[] as UTF-8 text, arrays as lists. */
public class NativeLog {
	public static final String TAG = "Native";

	static void call(String method, Object... args) {
		List<String> texts = new ArrayList<String>();
		for (Object arg : args) {
			if (arg instanceof byte[]) {
				texts.add(new String((byte[]) arg, StandardCharsets.UTF_8));
			} else if (arg instanceof Object[]) {
				texts.add(Arrays.toString((Object[]) arg));
			} else {
				texts.add(String.valueOf(arg));
			}
		}
		Log.i(TAG, method + "(" + String.join(", ", texts) + ")");
	}
}
