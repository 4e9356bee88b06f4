// Stands in for the Google Play in-app billing helper and the Play Store behind it (not served here).
package com.rt.tarneeb.iapgoogleplay.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store's side: it answers unpaid, owns nothing for the user and gives no prices, until a
 * test's own call makes it pay, gives the user an item or sets a price.
 */
public class PlayStore {
	private static boolean sPaying;
	private static int sOrders;
	static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
	static final Map<String, String> sPrices = new HashMap<String, String>();

	public static synchronized void setPaying(boolean paying) {
		sPaying = paying;
	}

	public static synchronized void setPrice(String sku, String price) {
		sPrices.put(sku, price);
	}

	/** Gives the user the item, as a purchase made earlier would have. */
	public static synchronized Purchase own(String sku) {
		Purchase purchase = new Purchase(sku, "GPA." + (++sOrders));
		sOwned.put(sku, purchase);
		return purchase;
	}

	public static synchronized void reset() {
		sPaying = false;
		sOwned.clear();
		sPrices.clear();
	}

	/** The purchase screen's answer: the item bought, or null when the payment does not go through. */
	static synchronized Purchase buy(String sku) {
		return sPaying ? own(sku) : null;
	}

	static synchronized boolean consume(Purchase purchase) {
		return sOwned.remove(purchase.getSku()) != null;
	}

	static synchronized Inventory inventory(boolean querySkuDetails, Iterable<String> skus) {
		Inventory inventory = new Inventory();
		inventory.mPurchases.putAll(sOwned);
		if (querySkuDetails) {
			for (String sku : skus) {
				if (sPrices.containsKey(sku)) {
					inventory.mDetails.put(sku, new SkuDetails(sPrices.get(sku)));
				}
			}
		}
		return inventory;
	}
}
