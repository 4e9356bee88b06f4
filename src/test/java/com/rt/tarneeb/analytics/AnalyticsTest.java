/*
 * Checks that a screen view and an event each reach the analytics tracker's log as one hit, with
 * the screen name carried into the later event hit. It also checks that a separate Flurry event is
 * logged under Flurry's own tag.
 */
package com.rt.tarneeb.analytics;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Tracker;
import com.rt.tarneeb.Game;
import com.rt.tarneeb.util.THEFlurryAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends Game {

	@Test
	public void screensAndEventsAreRecorded() {
		start();
		THEGoogleAnalyticsHelper.logScreens("Lobby");
		THEGoogleAnalyticsHelper.logEvents("Game", "Start");
		// Index 0 is the screen hit and index 1 the event hit, so the two logging calls must stay
		// in this order; the event hit still carries &cd=Lobby from the screen set before it.
		assertEquals("hit {&cd=Lobby, &t=appview}", ShadowLog.getLogsForTag(Tracker.LOG_TAG).get(0).msg);
		assertEquals("hit {&cd=Lobby, &ea=Start, &ec=Game, &t=event}", ShadowLog.getLogsForTag(Tracker.LOG_TAG).get(1).msg);
		assertEquals("Game", ShadowLog.getLogsForTag("Start").get(0).msg);
		THEFlurryAnalytics.logEvent("Win");
		assertEquals("logEvent Win", ShadowLog.getLogsForTag(FlurryAgent.LOG_TAG).get(0).msg);
	}
}
