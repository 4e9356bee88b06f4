package com.rt.tarneeb.iap.vo;

import org.json.JSONObject;

/**
 * The Samsung verification server's answer for one purchase, read from its JSON text.
 */
public class VerificationVO {
	private String mStatus;
	private String mPaymentId;

	public VerificationVO(String jsonString) {
		// As in PurchaseVO, text that isn't JSON leaves both fields null.
		try {
			JSONObject json = new JSONObject(jsonString);
			mStatus = json.optString("status", null);
			mPaymentId = json.optString("paymentId", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getmStatus() {
		return mStatus;
	}

	public String getmPaymentId() {
		return mPaymentId;
	}
}
