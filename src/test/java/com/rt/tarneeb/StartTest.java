/*
 * Tests the game activity's start-up: the game view and ad banner, the DPI value, and the two
 * settings documents fetched at start. serveSettings serves both documents from a local HTTP
 * server on port 80, and one test runs with no server at all. The fetched values land in static
 * fields of Cocos2dxActivity, so stopSettings stops the server and resets goAhead after each test.
 */
package com.rt.tarneeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.rt.tarneeb.util.THEConstants;
import com.rt.tarneeb.util.THEDpiCalculator;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Game {

	private HttpServer settings;

	/** Serves the two settings documents on this machine, where the hosts file points their host. */
	private void serveSettings(String ads, String versions) throws Exception {
		// Backlog 0 leaves the queue length to the system default. Binding port 80 may need rights
		// to use a low port.
		settings = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// Contexts match by path prefix, so any path under mobileAds/ gets the ads document.
		settings.createContext("/v0.1/settings/mobileAds/", exchange -> reply(exchange, ads));
		settings.createContext("/v0.1/versions/devicesVersion", exchange -> reply(exchange, versions));
		settings.start();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The exact body length is sent as the content length.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void stopSettings() {
		if (settings != null) {
			settings.stop(0);
		}
		// Only goAhead is reset; refTime and the priorities keep the last test's values. That is
		// why the tests that expect a default set refTime to 0 first.
		Cocos2dxActivity.goAhead = 0;
	}

	@Test
	public void startShowsTheGameAndTheBannerAndFetchesTheSettings() throws Exception {
		// The priorities [2,3,1] give first 2, second 3 and third 1, with a refresh of 30. Of the
		// two versions, the first, 2.5, is the one expected.
		serveSettings("<MobileAds><Android><Priority><int>[2,3,1]</int></Priority><RefreshTime>30</RefreshTime></Android></MobileAds>",
				"<ArrayOfDevicesContract><DevicesContract><Version>2.5</Version></DevicesContract>"
						+ "<DevicesContract><Version>2.4</Version></DevicesContract></ArrayOfDevicesContract>");
		start();
		ViewGroup screen = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) screen.getChildAt(0);
		// Index 0 is the game view and index 1 is the banner.
		assertEquals(2, frame.getChildCount());
		assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
		assertEquals(160, THEDpiCalculator.calculateDPIValue());

		// The test waits on both fields because the two fetches run as separate tasks and may
		// finish in either order.
		await(() -> Cocos2dxActivity.goAhead == 1 && Cocos2dxActivity.refTime == 30);
		assertEquals(2.5, Cocos2dxActivity.versionNumber1, 0);
		assertEquals(2, Cocos2dxActivity.firstAdPriority);
		assertEquals(3, Cocos2dxActivity.secondAdPriority);
		assertEquals(1, Cocos2dxActivity.thirdAdPriority);
		// [2,3,1] gives adFalconPriority 3, and [3,1,2] below gives 1.
		assertEquals(3, Cocos2dxActivity.adFalconPriority);
	}

	@Test
	public void badSettingsGiveTheDefaultsAndASingleVersionFailsTheCheck() throws Exception {
		// A non-default value is set first, so reaching 45 shows that this run applied the
		// default.
		Cocos2dxActivity.refTime = 0;
		serveSettings("<MobileAds><Android></Android></MobileAds>",
				"<ArrayOfDevicesContract><DevicesContract><Version>2.5</Version></DevicesContract></ArrayOfDevicesContract>");
		start();
		// Ads with no Priority and no RefreshTime fall back to 3,2,1 and 45. A document with only
		// one version gives goAhead 2.
		await(() -> Cocos2dxActivity.goAhead == 2 && Cocos2dxActivity.refTime == 45);
		assertEquals(3, Cocos2dxActivity.firstAdPriority);
		assertEquals(2, Cocos2dxActivity.secondAdPriority);
		assertEquals(1, Cocos2dxActivity.thirdAdPriority);
	}

	@Test
	public void aFirstPriorityOfThreeGivesAdFalconTheFirstPlace() throws Exception {
		// Only the refresh time is awaited; the version document is empty.
		serveSettings("<MobileAds><Android><Priority><int>[3,1,2]</int></Priority><RefreshTime>20</RefreshTime></Android></MobileAds>", "");
		start();
		await(() -> Cocos2dxActivity.refTime == 20);
		assertEquals(1, Cocos2dxActivity.adFalconPriority);
	}

	@Test
	public void numbersThatAreNotNumbersGiveTheDefaultsAndFailTheCheck() throws Exception {
		Cocos2dxActivity.refTime = 0;
		serveSettings("<MobileAds><Android><Priority><int>[x,3,1]</int></Priority><RefreshTime>soon</RefreshTime></Android></MobileAds>",
				"<ArrayOfDevicesContract><DevicesContract><Version>two</Version></DevicesContract>"
						+ "<DevicesContract><Version>one</Version></DevicesContract></ArrayOfDevicesContract>");
		start();
		// Text that is not a number, in the priorities, the refresh time and the versions, falls
		// back to the defaults and gives goAhead 2.
		await(() -> Cocos2dxActivity.goAhead == 2 && Cocos2dxActivity.refTime == 45);
		assertEquals(3, Cocos2dxActivity.firstAdPriority);
		assertEquals(1, Cocos2dxActivity.adFalconPriority);
	}

	@Test
	public void anUnreachableVersionServerFailsTheCheck() {
		start();
		// With no server, the version fetch fails and sets goAhead to 2.
		await(() -> Cocos2dxActivity.goAhead == 2);
	}

	@Test
	public void theBannerIsHiddenWhenAdsWereRemoved() {
		// The flag is stored before start, so the banner is created hidden.
		THEConstants.setAdsRemoved(org.robolectric.RuntimeEnvironment.getApplication(), true);
		start();
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
		assertTrue(THEConstants.isAdsRemoved(activity));
	}
}
