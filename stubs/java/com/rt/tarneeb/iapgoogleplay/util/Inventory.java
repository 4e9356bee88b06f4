// Stands in for the Google Play in-app billing helper and the Play Store behind it (not served here).
package com.rt.tarneeb.iapgoogleplay.util;

import java.util.HashMap;
import java.util.Map;

/** The user's purchases and the details of the items asked for. */
public class Inventory {
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mDetails.get(sku);
	}
}
