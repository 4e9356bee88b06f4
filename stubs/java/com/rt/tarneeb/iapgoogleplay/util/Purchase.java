// Stands in for the Google Play in-app billing helper and the Play Store behind it (not served here).
package com.rt.tarneeb.iapgoogleplay.util;

public class Purchase {
	private final String mSku;
	private final String mOrderId;

	Purchase(String sku, String orderId) {
		mSku = sku;
		mOrderId = orderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
