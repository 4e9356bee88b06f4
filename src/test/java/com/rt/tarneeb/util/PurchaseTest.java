/*
 * Drives purchases, restores and prices through THEIAPWrapper against PlayStore, whose paying
 * flag, owned items and prices each test sets. It then checks the native callbacks, the stored
 * ads-removed flag and the banner's visibility. startStore idles the main looper after start so
 * the store setup has run before any request. resetStore clears PlayStore after each test. The
 * last test points the requests at Samsung helpers with checkActivities on, so each Samsung flow
 * fails.
 */
package com.rt.tarneeb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rt.tarneeb.Game;
import com.rt.tarneeb.iap.helper.SamsungIapInbox;
import com.rt.tarneeb.iap.helper.SamsungIapList;
import com.rt.tarneeb.iap.helper.SamsungIapPurchase;
import com.rt.tarneeb.iapgoogleplay.util.PlayStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Purchases from THETarneeb through THEIAPWrapper, against the stand-in stores. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends Game {

	/**
	 * What each purchase and remove-ads request gives while the store is not paying.
	 */
	private static final String CANCELLED = "THEIAPWrapper.onPurchaseFailed(Payment cancelled, , false, false)";

	@After
	public void resetStore() {
		PlayStore.reset();
	}

	private void startStore() {
		start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int bannerVisibility() {
		// The banner is the second child of the first child of the content view; a change to that
		// layout order breaks this index.
		return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).getVisibility();
	}

	@Test
	public void theUnpaidStoreCancelsEveryPurchase() {
		startStore();
		THEIAPWrapper.requestPurchase(2);
		assertEquals(CANCELLED, awaitCall("THEIAPWrapper."));
		THEIAPWrapper.requestRemoveAds();
		// Remove-ads reports the same cancel as a purchase, so the wait is by count rather than by
		// prefix.
		await(() -> nativeCalls().size() == 2);
		assertEquals(CANCELLED, nativeCalls().get(1));
		assertFalse(THEConstants.isAdsRemoved(activity));
		assertEquals(View.VISIBLE, bannerVisibility());
	}

	@Test
	public void aPaidStoreSellsItemsAndConsumesCrystals() {
		startStore();
		PlayStore.setPaying(true);
		THEIAPWrapper.requestPurchase(3);
		assertEquals("THEIAPWrapper.onPurchaseSuccess()", awaitCall("THEIAPWrapper."));
		THEIAPWrapper.requestPurchase(8);
		String crystal = awaitCall("THEIAPWrapper.onPurchaseSuccessCrystal");
		// Item 8 is sold as a consumed crystal pack, and its callback carries 6, a number and an
		// order id matching the pattern.
		assertTrue(crystal, crystal.matches("THEIAPWrapper.onPurchaseSuccessCrystal\\(6, \\d+, GPA\\.\\d+\\)"));
	}

	@Test
	public void paidRemoveAdsStoresTheFlagAndHidesTheBanner() {
		startStore();
		PlayStore.setPaying(true);
		THEIAPWrapper.requestRemoveAds();
		// The banner going away marks the end of the flow; only then is the stored flag checked.
		await(() -> bannerVisibility() == View.GONE);
		assertTrue(THEConstants.isAdsRemoved(activity));
	}

	@Test
	public void restoreFindsNoPurchaseOrRemovesTheAds() {
		startStore();
		THEIAPWrapper.getPurchaseListRestoreButton();
		// A restore reports through onPurchaseFailed even when it succeeds; the last flag true
		// marks the restore path.
		assertEquals("THEIAPWrapper.onPurchaseFailed(No purchase for remove Ads found., , false, true)", awaitCall("THEIAPWrapper."));
		PlayStore.own("remove_ads");
		THEIAPWrapper.getPurchaseListRestoreButton();
		assertEquals("THEIAPWrapper.onPurchaseFailed(Ads removed Successfully, , false, true)",
				awaitCall("THEIAPWrapper.onPurchaseFailed(Ads"));
		await(() -> bannerVisibility() == View.GONE);
		assertTrue(THEConstants.isAdsRemoved(activity));
	}

	@Test
	public void crystalPricesAreTheStoresOrEmpty() {
		// The price is set before startStore so it is in place when the store loads its prices.
		PlayStore.setPrice("crystals_1", "$0.99");
		startStore();
		THEIAPWrapper.getCrystalPriceLocalized(-1);
		THEIAPWrapper.getCrystalPriceLocalized(-2);
		assertEquals("THEIAPWrapper.onLocalizedCrystalPrice($0.99)", nativeCalls().get(0));
		// -1 maps to crystals_1 and its set price, while -2 has none and gives an empty price;
		// both are read without waiting, so they are recorded by the time the calls return.
		assertEquals("THEIAPWrapper.onLocalizedCrystalPrice()", nativeCalls().get(1));
	}

	@Test
	public void everySamsungFlowEndsInNotInstalled() {
		startStore();
		THEIAPWrapper samsung = new THEIAPWrapper(activity);
		// The static requests below go to this wrapper, set to type 1 with fresh Samsung helpers.
		samsung.miIapType = 1;
		samsung.mSamsungIapPur = new SamsungIapPurchase();
		samsung.mSamsungIapList = new SamsungIapList();
		samsung.mSamsungIapInbox = new SamsungIapInbox();
		// With checkActivities on, the Samsung package cannot be opened, so purchase, list and
		// inbox each report it as not installed.
		shadowOf(activity.getApplication()).checkActivities(true);

		THEIAPWrapper.requestPurchase(2);
		assertEquals("THEIAPWrapper.onPurchaseFailed(In-app purchase, The Samsung IAP package is not installed., true, false)",
				awaitCall("THEIAPWrapper."));
		THEIAPWrapper.requestItemList();
		THEIAPWrapper.requestItemInbox();
		await(() -> nativeCalls().size() == 3);
		assertEquals("THEIAPWrapper.onIapError(In-app purchase, The Samsung IAP package is not installed., true)", nativeCalls().get(1));
		assertEquals(nativeCalls().get(1), nativeCalls().get(2));
		// The error is reported to native code without leaving any dialog on screen.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// The install request fails the same way and reports onInstallError.
		THEIAPWrapper.requestAppInstall();
		assertEquals("THEIAPWrapper.onInstallError()", awaitCall("THEIAPWrapper.onInstallError"));
	}
}
