/*
 * Runs a Samsung IAP purchase-inbox lookup. initIapInbox checks the IAP package and starts the
 * account activity. On a result with request code 2, handleActivityResultInbox binds the service,
 * InitTask initializes it, and GetInboxListTask fetches the purchased items of mItemGroupId, each
 * step starting the next from its callback. The outcome goes to the listener as a bracketed
 * comma-joined string or an error. initIapInbox must run first, since every later step uses the
 * context, listener and helper it sets, and unbindIAPInbox tears the chain down.
 */
package com.rt.tarneeb.iap.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rt.tarneeb.R;
import com.rt.tarneeb.iap.vo.ErrorVO;
import com.rt.tarneeb.iap.vo.InBoxVO;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Samsung Android IAP 구매함(inbox) 조회 처리.
 */
public class SamsungIapInbox {

	private final static String TAG = SamsungIapInbox.class.getSimpleName();

	/**
	 * The finish flag is true only when the IAP package is not installed or an upgrade is
	 * required, and false for every other error.
	 */
	public interface SamsungIapInboxListener {
		void onSamsungInboxError(String title, String message, boolean finish);

		void onSamsungInboxRecieved(String result);
	}

	Context mContext = null;
	SamsungIapInboxListener mListener = null;

	private ErrorVO mErrorVO	= null;
	
	private ProgressDialog mProgressDialog = null;
	private String mItemGroupId = "100000100217";
	private InitTask mInitTask 	= null;
	
	private SamsungIapHelper mSamsungIapHelper = null;
	
	/**
	 * Reset to empty only in initIapInbox; GetInboxListTask appends to it and then wraps it in
	 * brackets.
	 */
	private String mItemInbox = "";
	/**
	 * Replaced by the latest non-empty fetch result in GetInboxListTask.onPostExecute.
	 */
	private ArrayList<InBoxVO> mInboxVOList 		= 	new ArrayList<InBoxVO>();
	private GetInboxListTask mGetInboxListTask 		= 	null;
	

	public SamsungIapInbox() {
		
	}

	/**
	 * iap 처리클라스 초기화.
	 */
	public void initIapInbox(Context context, SamsungIapInboxListener listener) {

		mContext = context;
		mListener = listener;
		mItemInbox = "";

		// The dialog shown here is dismissed on a missing or invalid package, a bind failure, on
		// authentication cancel, or in InitTask.onPostExecute.
		mProgressDialog = showProgressDialog(mContext);

		
		// Every later step uses this helper, so it is created before any package check or binding.
		mSamsungIapHelper = new SamsungIapHelper(mContext);

		if (mSamsungIapHelper.isInstalledIapPackage(mContext)) {

			if (mSamsungIapHelper.isValidIapPackage(mContext)) {
				// The cast requires the context given to initIapInbox to be an Activity, or a
				// ClassCastException is thrown.
				mSamsungIapHelper.startAccountActivity((Activity) mContext);
			} else {
				dismissProgressDialog(mProgressDialog);
				mListener.onSamsungInboxError(
						mContext.getString(R.string.in_app_purchase),
						mContext.getString(R.string.invalid_iap_package),
						false);
			}

		} else {

			dismissProgressDialog(mProgressDialog);
			mListener
					.onSamsungInboxError(
							mContext.getString(R.string.in_app_purchase),
							mContext.getString(R.string.msg_iap_is_not_installed),
							true);
		}
	}
	
	/**
	 * 구매한 상품 목록을 얻기 위한 서비스.
	 */
	public void getItemInboxListService() {

		mSamsungIapHelper
				.bindIapService(new SamsungIapHelper.OnIapBindListener() {

					@Override
					public void onBindIapFinished(int errorCode) {
						// Zero means the bind worked; the progress dialog stays up until InitTask
						// finishes.
						if (errorCode == 0) {
							initIAP();
						} else {
							dismissProgressDialog(mProgressDialog);
							mListener
									.onSamsungInboxError(
											mContext.getString(R.string.in_app_purchase),
											mContext.getString(R.string.msg_iap_service_bind_failed),
											false);

						}
					}
				});
	}
	
	/**
	 * 실행결과 처리.
	 */
	public boolean handleActivityResultInbox(int _requestCode, int _resultCode,
			Intent _intent) {

		// Returns true for request code 2 whatever the result code, so the caller can tell the
		// request was handled here. A result code other than OK or CANCELED neither continues nor
		// reports.
		boolean errorCode = false;
		switch (_requestCode) {
		case 2:
			
			if (Activity.RESULT_OK == _resultCode) {
				getItemInboxListService();
			} else if (_resultCode == Activity.RESULT_CANCELED) {
				
				dismissProgressDialog(mProgressDialog);
				mListener.onSamsungInboxError(
						mContext.getString(R.string.dlg_title_samsungaccount_authentication),
						mContext.getString(R.string.msg_authentication_has_been_cancelled),
						false);
			}
			
			errorCode = true;
			break;			
		default :
		}
		return errorCode;

	}
	
	// 구매한 상품 목록을 얻는 작업을 위해 스렏를 실행시킨다.
	private void safeGetItemInboxTask() {
		try {

			// An unfinished earlier fetch is cancelled first; a cancelled AsyncTask skips
			// onPostExecute, so only the new task reports to the listener.
			if (mGetInboxListTask != null
					&& mGetInboxListTask.getStatus() != GetInboxListTask.Status.FINISHED) {
				mGetInboxListTask.cancel(true);
			}
			mGetInboxListTask = new GetInboxListTask(mContext);
			// doInBackground 에서 처리 실행.
			mGetInboxListTask.execute();

		} catch (RejectedExecutionException e) {
			Log.e(TAG, "safeItemInboxTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "safeItemInboxTask()\n" + e.toString());
		}
	}
	
	// IAP 초기화 작업을 시작한다.
		public void initIAP() {
			// Called from the bind callback once the service is connected.
			safeInitTask();
		}

		// 초기화작업을 스렏를 돌려 수행한다.
		private void safeInitTask() {
			try {

				// Cancels an unfinished earlier init in the same way as the fetch task, so that
				// only one InitTask reports.
				if (mInitTask != null
						&& mInitTask.getStatus() != InitTask.Status.FINISHED) {
					mInitTask.cancel(true);
				}

				mInitTask = new InitTask();
				mInitTask.execute();

			} catch (RejectedExecutionException e) {
				Log.e(TAG, "safeInitTask()\n" + e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "safeInitTask()\n" + e.toString());
			}
		}


	
	/**
	 * 스렏 처리를 위한 대화창 현시.
	 */
	public ProgressDialog showProgressDialog(final Context _context) {

		// Reads the message through mContext rather than _context, so initIapInbox must have set
		// mContext first.
		return ProgressDialog.show(_context, "", mContext.getString(R.string.waiting_ing),
				true);
	}

	/**
	 * 대화창 닫기.
	 */
	public void dismissProgressDialog(ProgressDialog _progressDialog) {

		// Exceptions thrown by dismiss are printed and swallowed, so cleanup paths carry on.
		try {
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * iap 봉사기와의 련결을 끊고 실행중인 작업을 취소한다.
	 */
	public void unbindIAPInbox() {

		// The helper is disposed first, then any unfinished tasks are cancelled; a cancelled task
		// skips onPostExecute, so its dialog is dismissed here.
		dismissProgressDialog(mProgressDialog);
		if (mSamsungIapHelper != null) {
			mSamsungIapHelper.dispose();
		}

		if (mInitTask != null
				&& mInitTask.getStatus() != InitTask.Status.FINISHED) {
			mInitTask.cancel(true);
		}

		if (mGetInboxListTask != null
				&& mGetInboxListTask.getStatus() != GetInboxListTask.Status.FINISHED) {
			mGetInboxListTask.cancel(true);
		}
	}

	////////////////////////////////// 직능 클라스 //////////////////////////////////

	// 구매한 상품 목록을 얻기 위한 작업을 스렏 형식으로 수행(doInBackground())하는
		// 클라스
		private class GetInboxListTask extends
				AsyncTask<String, Object, Boolean> {
			
			private Context mContext = null;
			private ArrayList<InBoxVO> mMoreInboxVOList = null;
			
			public GetInboxListTask(Context _context) {
				mContext = _context;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mMoreInboxVOList = new ArrayList<InBoxVO>();
				// Replaces the shared dialog field. InitTask.onPostExecute has already dismissed
				// the earlier dialog before starting this task.
				mProgressDialog = showProgressDialog(mContext);
			}


			@Override
			protected Boolean doInBackground(String... params) {
				boolean value = false;
				try {
					

					// This is a blocking call on the background thread, so the UI thread is not
					// held while the service answers.
					Bundle ownedItems = mSamsungIapHelper.getItemsInbox(mItemGroupId);
					int resultCode = ownedItems.getInt("STATUS_CODE");

					if(resultCode == 0 ) {
						ArrayList<String> purchaseItemStringList  = ownedItems.getStringArrayList("RESULT_LIST");
						
						if(purchaseItemStringList != null) {
							
							int size = purchaseItemStringList.size();
							
							int cnt = 0;
							
							for (String itemString : purchaseItemStringList) {
								
								cnt++;
								InBoxVO inboxVO = new InBoxVO(itemString);
								mMoreInboxVOList.add(inboxVO);
								if(cnt < size) {
									mItemInbox += itemString + ",";
								} else {
									mItemInbox += itemString;
								}
							}
							
							mItemInbox = "[" + mItemInbox + "]";
							
						}else {
							Log.d(TAG, " Bundle Value 'RESULT_LIST' is null. \n");
						}
						
					} else {
						// A non-zero STATUS_CODE returns false at once, which skips setting value
						// and leads to the error callback.
						Log.d(TAG,ownedItems.getString("ERROR_STRING"));
						return false;
					}
					// Set even when RESULT_LIST is null. The list then stays empty, and
					// onPostExecute reports ""; false comes from a non-zero STATUS_CODE or an
					// exception.
					value = true;
				} catch (Exception e) {
					// An exception leaves value false, so onPostExecute reports a purchase error.
					e.printStackTrace();
				}
				return value;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgressDialog(mProgressDialog);
				
				if (result) {
					try {
						// Only a non-empty result replaces mInboxVOList; an empty one leaves the
						// earlier list unchanged.
						if (mMoreInboxVOList != null
								&& mMoreInboxVOList.size() > 0) {
							mInboxVOList.clear();
							mInboxVOList.addAll(mMoreInboxVOList);
							
							if(mListener != null) {
								mListener.onSamsungInboxRecieved(mItemInbox);
							}
						
						} else {
							// An empty result is reported as "" rather than "[]", because
							// mItemInbox is passed only in the branch above.
							mListener.onSamsungInboxRecieved("");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage());
						mListener
								.onSamsungInboxError(
										mContext.getString(R.string.dlg_title_error),
										mContext.getString(R.string.msg_purchase_error),
										false);

					}
				} else {
					mListener
							.onSamsungInboxError(
									mContext.getString(R.string.dlg_title_error),
									mContext.getString(R.string.msg_purchase_error),
									false);

				}
			}
			
		}

	
		// IAP 초기화 작업을 스렏 형식으로 수행(doInBackground())하는 클라스
		private class InitTask extends AsyncTask<String, Object, Boolean> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}

			@Override
			protected Boolean doInBackground(String... params) {
				Boolean value = false;
				try {
					// The result is stored in the outer field so that onPostExecute can read it on
					// the UI thread. value is true whenever init returns without throwing,
					// whatever error code it carries.
					mErrorVO = mSamsungIapHelper.init();
					value = true;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}

				return value;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
				dismissProgressDialog(mProgressDialog);

				if (result) {	//Init Step	
					// Error code zero continues the chain by starting the inbox fetch.
					if (mErrorVO.getErrorCode() == 0) {
						Toast.makeText(mContext, R.string.msg_success_initialize_iap, Toast.LENGTH_SHORT).show();
						safeGetItemInboxTask();
					} else if (mErrorVO.getErrorCode() == -1001) {
						final Runnable upgrade = new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setData(Uri.parse(mErrorVO
										.getExtraString()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									mContext.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						};
						// For code -1001 the listener gets finish=true, with the helper's error
						// text after the message.
						mListener
								.onSamsungInboxError(
										mContext.getString(R.string.in_app_purchase),
										mContext.getString(R.string.msg_iap_upgrade_is_requred) + "\n\n"
												+ mErrorVO.getErrorString(),
										true);
						Log.e(TAG, mErrorVO.getErrorString());
					} else {
						// Any other non-zero code is reported as an init failure with
						// finish=false.
						mListener
								.onSamsungInboxError(
										mContext.getString(R.string.in_app_purchase),
										mContext.getString(R.string.msg_failed_to_initialize_iap),
										false);
						Log.e(TAG, mErrorVO.getErrorString());
					}
				} else {
					// Reached only when init threw an exception.
					Log.e(TAG, "initTask false...");
					mListener.onSamsungInboxError(
							mContext.getString(R.string.in_app_purchase),
							mContext.getString(R.string.msg_failed_to_initialize_iap),
							false);
				}
			}

		}
}
