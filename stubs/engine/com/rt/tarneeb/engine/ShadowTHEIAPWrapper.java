// The C++ game's side of THEIAPWrapper's native methods (the game is not in this source): each call is logged.
package com.rt.tarneeb.engine;

import com.rt.tarneeb.util.THEIAPWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEIAPWrapper.class)
public class ShadowTHEIAPWrapper {

	@Implementation
	protected static void onPurchaseSuccess() {
		NativeLog.call("THEIAPWrapper.onPurchaseSuccess");
	}

	@Implementation
	protected static void onPurchaseSuccessCrystal(int Index, String orderID, String OrderDate) {
		NativeLog.call("THEIAPWrapper.onPurchaseSuccessCrystal", Index, orderID, OrderDate);
	}

	@Implementation
	protected static void onPurchaseFailed(String code, String message, boolean isInteractive, boolean dismiss) {
		NativeLog.call("THEIAPWrapper.onPurchaseFailed", code, message, isInteractive, dismiss);
	}

	@Implementation
	protected static void onListRecieved(String powerList) {
		NativeLog.call("THEIAPWrapper.onListRecieved", powerList);
	}

	@Implementation
	protected static void onInboxRecieved(String inboxList) {
		NativeLog.call("THEIAPWrapper.onInboxRecieved", inboxList);
	}

	@Implementation
	protected static void onIapError(String code, String message, boolean isInteractive) {
		NativeLog.call("THEIAPWrapper.onIapError", code, message, isInteractive);
	}

	@Implementation
	protected static void onInstallError() {
		NativeLog.call("THEIAPWrapper.onInstallError");
	}

	@Implementation
	protected static void onLocalizedCrystalPrice(String price) {
		NativeLog.call("THEIAPWrapper.onLocalizedCrystalPrice", price);
	}
}
