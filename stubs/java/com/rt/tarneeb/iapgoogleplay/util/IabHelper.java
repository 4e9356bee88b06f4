// Stands in for the Google Play in-app billing helper and the Play Store behind it (not served here).
package com.rt.tarneeb.iapgoogleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the stand-in store, PlayStore. Every answer comes later on the main looper, as the
 * store's own screen would answer, and none after dispose. One asynchronous operation runs at a
 * time: another one asked for meanwhile throws IabAsyncInProgressException.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final String TAG = "IabHelper";
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mDisposed;
	private String mAsyncOperation;

	/**
	 * The context and key are ignored in this stub, unlike the real helper, which keeps them to
	 * bind the billing service and to check purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		answer(null, () -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		queryInventoryAsync(false, null, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		answer("refresh inventory", () -> {
			List<String> skus = new ArrayList<String>();
			if (moreItemSkus != null) {
				skus.addAll(moreItemSkus);
			}
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
					PlayStore.inventory(querySkuDetails, skus));
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		answer("launchPurchaseFlow", () -> {
			Purchase purchase = PlayStore.buy(sku);
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		answer("consume", () -> {
			boolean consumed = PlayStore.consume(purchase);
			listener.onConsumeFinished(purchase, consumed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
					: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		});
	}

	/** The stand-in's purchase screen answers by itself, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}

	public synchronized void dispose() throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
		}
		mDisposed = true;
	}

	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	/** Runs the answer later on the main looper, ending the operation first, unless disposed by then. */
	private void answer(final String operation, final Runnable answer) {
		mMain.post(() -> {
			synchronized (this) {
				// After dispose, this stub silently drops every answer, while the real helper
				// throws IllegalStateException when called once disposed.
				if (mDisposed) {
					return;
				}
				if (operation != null && operation.equals(mAsyncOperation)) {
					mAsyncOperation = null;
				}
			}
			if (mDebugLog) {
				Log.d(TAG, "answering " + (operation == null ? "setup" : operation));
			}
			answer.run();
		});
	}
}
