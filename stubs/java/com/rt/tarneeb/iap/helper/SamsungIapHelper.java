// Stands in for Samsung's in-app purchase helper (not served here); the Samsung store and its IAP
// service are not on this machine.
package com.rt.tarneeb.iap.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.rt.tarneeb.iap.vo.ErrorVO;

/**
 * Finds the Samsung IAP package with a real PackageManager look-up. Where it is missing, the
 * callers end in their "not installed" errors; the service calls are only reached once a bind
 * succeeds, which needs the IAP service.
 */
public class SamsungIapHelper {

	public static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	private static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

	public interface OnIapBindListener {
		void onBindIapFinished(int errorCode);
	}

	/**
	 * The context is ignored here, unlike the Samsung helper, which keeps it to bind its service.
	 */
	public SamsungIapHelper(Context context) {
	}

	public boolean isInstalledIapPackage(Context context) {
		try {
			context.getPackageManager().getPackageInfo(IAP_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The package's signature can't be checked here, so an installed package counts as valid. */
	public boolean isValidIapPackage(Context context) {
		return isInstalledIapPackage(context);
	}

	/** Opens the Samsung account sign-in; its result comes back with request code 2. */
	public void startAccountActivity(Activity activity) {
		activity.startActivityForResult(new Intent().setComponent(
				new ComponentName(IAP_PACKAGE_NAME, IAP_PACKAGE_NAME + ".activity.AccountActivity")), 2);
	}

	/** Opens the store page of the IAP package; ActivityNotFoundException when nothing can open it. */
	public void installIapPackage(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The IAP service is not on this machine, so the bind never succeeds. */
	public void bindIapService(OnIapBindListener listener) {
		listener.onBindIapFinished(IAP_RESPONSE_RESULT_UNAVAILABLE);
	}

	public ErrorVO init() {
		throw new IllegalStateException("the IAP service is not bound");
	}

	public Bundle getItemsInbox(String itemGroupId) {
		throw new IllegalStateException("the IAP service is not bound");
	}

	public Bundle getItemList(String itemGroupId) {
		throw new IllegalStateException("the IAP service is not bound");
	}

	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
		throw new IllegalStateException("the IAP service is not bound");
	}

	/**
	 * Does nothing here, unlike the Samsung helper, which unbinds its service.
	 */
	public void dispose() {
	}
}
