package com.rt.tarneeb.iap.vo;

import org.json.JSONObject;

/**
 * A Samsung IAP payment result, read from the JSON text of its RESULT_OBJECT; a field that the
 * text lacks stays null.
 */
public class PurchaseVO {
	private String mPaymentId;
	private String mPurchaseId;
	private String mVerifyUrl;

	public PurchaseVO(String jsonString) {
		// Text that isn't JSON is only printed, leaving all three fields null; a missing key gives
		// null too.
		try {
			JSONObject json = new JSONObject(jsonString);
			mPaymentId = json.optString("mPaymentId", null);
			mPurchaseId = json.optString("mPurchaseId", null);
			mVerifyUrl = json.optString("mVerifyUrl", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPaymentId() {
		return mPaymentId;
	}

	public String getPurchaseId() {
		return mPurchaseId;
	}

	public String getVerifyUrl() {
		return mVerifyUrl;
	}
}
