/*
 * Fetches the item list from the store's IAP service and reports it through a SamsungListListener.
 * initIapList shows a progress dialog, checks the service package and opens the account sign-in
 * screen. The caller has to pass its activity results to handleActivityResultList; after a
 * successful sign-in, that method binds the service and runs ListTask. ListTask sets up the
 * service and reads the list in the background. Back on the main thread it closes the dialog and
 * calls the listener with either the list text or an error. unbindIAPList releases the helper and
 * cancels a task that is still running.
 */
package com.rt.tarneeb.iap.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rt.tarneeb.R;
import com.rt.tarneeb.iap.vo.ErrorVO;

import java.util.ArrayList;

/**
 * Samsung IAP item list: the items on sale in the item group, handed on as one "[...]" string.
 */
public class SamsungIapList {

	private final static String TAG = SamsungIapList.class.getSimpleName();

	public interface SamsungListListener {
		void onSamsungListError(String title, String message, boolean finish);

		void onSamsungListRecieved(String result);
	}

	Context mContext = null;
	SamsungListListener mListener = null;

	private ErrorVO mErrorVO = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * The item group to list; it is passed unchanged to getItemList.
	 */
	private String mItemGroupId = "100000100217";
	private SamsungIapHelper mSamsungIapHelper = null;
	private ListTask mListTask = null;

	public void initIapList(Context context, SamsungListListener listener) {
		mContext = context;
		mListener = listener;
		// The dialog is indeterminate, so it stays up until a result or an error path closes it.
		mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.waiting_ing), true);
		mSamsungIapHelper = new SamsungIapHelper(mContext);

		// A missing package reports with finish set to true, an invalid package with finish set to
		// false. Only an installed, valid package goes on to sign-in.
		if (!mSamsungIapHelper.isInstalledIapPackage(mContext)) {
			dismissProgressDialog();
			mListener.onSamsungListError(mContext.getString(R.string.in_app_purchase),
					mContext.getString(R.string.msg_iap_is_not_installed), true);
		} else if (!mSamsungIapHelper.isValidIapPackage(mContext)) {
			dismissProgressDialog();
			mListener.onSamsungListError(mContext.getString(R.string.in_app_purchase),
					mContext.getString(R.string.invalid_iap_package), false);
		} else {
			// The context has to be an Activity, because the sign-in result comes back through
			// that activity's onActivityResult.
			mSamsungIapHelper.startAccountActivity((Activity) mContext);
		}
	}

	/**
	 * Request code 2 is the Samsung account sign-in: RESULT_OK binds the service and asks for
	 * the list.
	 */
	public boolean handleActivityResultList(int _requestCode, int _resultCode, Intent _intent) {
		// Returning false leaves any other request code to the caller's other handlers.
		if (_requestCode != 2) {
			return false;
		}
		// A result code other than OK or CANCELED is still claimed, but it makes no callback.
		if (_resultCode == Activity.RESULT_OK) {
			mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
				@Override
				public void onBindIapFinished(int errorCode) {
					if (errorCode == 0) {
						// A task that is still running is cancelled first, so only the latest
						// request reports.
						unbindTask();
						mListTask = new ListTask();
						mListTask.execute();
					} else {
						dismissProgressDialog();
						mListener.onSamsungListError(mContext.getString(R.string.in_app_purchase),
								mContext.getString(R.string.msg_iap_service_bind_failed), false);
					}
				}
			});
		} else if (_resultCode == Activity.RESULT_CANCELED) {
			dismissProgressDialog();
			mListener.onSamsungListError(mContext.getString(R.string.dlg_title_samsungaccount_authentication),
					mContext.getString(R.string.msg_authentication_has_been_cancelled), false);
		}
		return true;
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void unbindTask() {
		// cancel(true) interrupts the background work. A cancelled AsyncTask skips onPostExecute,
		// so it makes no callback.
		if (mListTask != null && mListTask.getStatus() != AsyncTask.Status.FINISHED) {
			mListTask.cancel(true);
		}
	}

	public void unbindIAPList() {
		if (mSamsungIapHelper != null) {
			// Works even before initIapList, while the helper is still null.
			mSamsungIapHelper.dispose();
		}
		unbindTask();
	}

	/** Initialises the service, then reads the item list; null means the list could not be had. */
	private class ListTask extends AsyncTask<String, Object, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// The result is kept in a field so that onPostExecute can tell the upgrade case
				// from other failures.
				mErrorVO = mSamsungIapHelper.init();
				if (mErrorVO.getErrorCode() != 0) {
					return null;
				}
				Bundle items = mSamsungIapHelper.getItemList(mItemGroupId);
				ArrayList<String> list = items.getStringArrayList("RESULT_LIST");
				// A non-zero status or a missing list gives an empty string. onPostExecute
				// delivers that as a received list, not as an error.
				if (items.getInt("STATUS_CODE") != 0 || list == null) {
					Log.d(TAG, "no item list: " + items.getString("ERROR_STRING"));
					return "";
				}
				// Items are joined unchanged: the elements A and B give "[A,B]".
				return "[" + TextUtils.join(",", list) + "]";
			} catch (Exception e) {
				Log.e(TAG, "ListTask: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();
			// null means the service setup failed or an exception was thrown. The -1001 code
			// reports an upgrade message with finish set to true; anything else reports a setup
			// failure with finish set to false.
			if (result != null) {
				mListener.onSamsungListRecieved(result);
			} else if (mErrorVO != null && mErrorVO.getErrorCode() == -1001) {
				mListener.onSamsungListError(mContext.getString(R.string.in_app_purchase),
						mContext.getString(R.string.msg_iap_upgrade_is_requred), true);
			} else {
				mListener.onSamsungListError(mContext.getString(R.string.in_app_purchase),
						mContext.getString(R.string.msg_failed_to_initialize_iap), false);
			}
		}
	}
}
