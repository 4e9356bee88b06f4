package com.rt.tarneeb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rt.tarneeb.engine.NativeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts THETarneeb as the phone would, and reads what reached the native side. */
public abstract class Game {

	protected ActivityController<THETarneeb> controller;
	protected THETarneeb activity;

	protected THETarneeb start() {
		// setup() takes the activity through create, start and resume, as a launch would.
		controller = Robolectric.buildActivity(THETarneeb.class).setup();
		activity = controller.get();
		return activity;
	}

	@After
	public void finish() {
		if (controller != null) {
			// Ends the activity so its onDestroy cleanup runs after each test.
			controller.pause().stop().destroy();
		}
	}

	/** The native calls logged so far, oldest first. */
	public static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeLog.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Tasks posted to the main looper run only when it is idled here; other threads get
			// their time in pause.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// Lists the native calls so a timeout shows how far the game got.
				fail("timed out; native calls: " + nativeCalls());
			}
			pause(10);
		}
	}

	/** Lets the other threads run for a while. */
	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test rather than cutting the wait short.
			throw new AssertionError(e);
		}
	}

	/** Waits for the first native call that starts with the prefix, and returns it. */
	public static String awaitCall(String prefix) {
		// An array, since the lambda can only capture final locals.
		String[] found = new String[1];
		await(() -> {
			for (String call : nativeCalls()) {
				if (call.startsWith(prefix)) {
					found[0] = call;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
