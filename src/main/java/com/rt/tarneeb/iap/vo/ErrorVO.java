package com.rt.tarneeb.iap.vo;

/**
 * What the Samsung IAP service answers to its init call: an error code (0 for success, -1001 when
 * its package needs an upgrade), the error text, and extra text such as the upgrade address.
 */
public class ErrorVO {
	private final int mErrorCode;
	private final String mErrorString;
	private final String mExtraString;

	/**
	 * Stored as given; all three fields are final, so the object never changes.
	 */
	public ErrorVO(int errorCode, String errorString, String extraString) {
		mErrorCode = errorCode;
		mErrorString = errorString;
		mExtraString = extraString;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorString() {
		return mErrorString;
	}

	public String getExtraString() {
		return mExtraString;
	}
}
