// Stands in for the Google Play in-app billing helper and the Play Store behind it (not served here).
package com.rt.tarneeb.iapgoogleplay.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// The Google helper shows a response description here, not the bare code.
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
