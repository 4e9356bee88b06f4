/*
 * Runs one in-app purchase as a chain of steps. initialiseIAP checks the purchase package and
 * starts account sign-in. handleActivityResultPurchase takes the sign-in result (request code 2)
 * and binds the service, and the bind callback starts InitTask. InitTask launches the purchase
 * screen, whose result comes back through handleActivityResultPurchase with request code 1, and a
 * successful payment runs VerifyClientToServer against the purchase's verification URL. The
 * activity, listener, helper, init result and progress dialog live in fields shared by these
 * steps, so initialiseIAP must run before any other step, and unbindIAPPurchase releases the
 * helper and cancels pending tasks.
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
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rt.tarneeb.R;
import com.rt.tarneeb.iap.vo.ErrorVO;
import com.rt.tarneeb.iap.vo.PurchaseVO;
import com.rt.tarneeb.iap.vo.VerificationVO;
import com.rt.tarneeb.util.THEMessageWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;

public class SamsungIapPurchase {
	private static final String TAG = "THEIAPWrapper";
	Activity mContext;
	/**
	 * Static, so it is shared by every instance of this class; each call to initialiseIAP replaces
	 * it with a new helper bound to the current activity.
	 */
	private static SamsungIapHelper mSamsungIapHelper = null;
	/**
	 * Written by InitTask on its background thread and read in its onPostExecute once the
	 * background work has finished.
	 */
	private ErrorVO mErrorVO = null;
	/**
	 * One dialog reference shared by every stage; showProgressDialog results overwrite it, so only
	 * the most recently shown dialog can be dismissed through this field.
	 */
	private ProgressDialog mProgressDialog = null;

	private String mItemGroupId = "100000100217";

	/**
	 * Default item; initialiseIAP replaces it with getLevelId's result before any purchase starts.
	 */
	private String mItemId = "000001000980";

	/**
	 * Latest task of each kind is kept so a new run can cancel an unfinished older one and
	 * unbindIAPPurchase can cancel both.
	 */
	private InitTask mInitTask = null;
	private VerifyClientToServer mVerifyClientToServer = null;
	private SamsungIapPurchaseListener mListener;

	/**
	 * firstStage is true only when the package is missing or InitTask reports code -1001; every
	 * other failure passes false.
	 */
	public interface SamsungIapPurchaseListener {
		public void onSamIAPPurFail(String _title, String _message, boolean firstStage);

		public void onSamIAPPurSuccess();
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link void initialiseIAP} <br>
	 * - desc : connect to iap service <br>
	 * - param : {@link Context} context <br>
	 * - param : {@link int} levelNo <br>
	 * - param : {@link SamsungIapPurchaseListener} listener <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************************************
	 */
	public void initialiseIAP(Context context, int levelNo, SamsungIapPurchaseListener listener) {
		// The context must be an Activity, otherwise this cast throws ClassCastException before
		// any other state is set.
		mContext = (Activity) context;
		mItemId = getLevelId(levelNo);
		mListener = listener;
		mSamsungIapHelper = new SamsungIapHelper(mContext);
		// The dialog is shown before the package checks, so each failure branch below must dismiss
		// it before calling the listener.
		mProgressDialog = showProgressDialog(mContext);

		if (mSamsungIapHelper.isInstalledIapPackage(mContext)) {
			if (mSamsungIapHelper.isValidIapPackage(mContext)) {
				// On this path nothing more happens here; the flow resumes when the sign-in result
				// reaches handleActivityResultPurchase with request code 2.
				mSamsungIapHelper.startAccountActivity(mContext);
			} else {
				dismissProgressDialog(mProgressDialog);
				mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
						mContext.getString(R.string.invalid_iap_package), false);
			}
		} else {
			dismissProgressDialog(mProgressDialog);
			mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
					mContext.getString(R.string.msg_iap_is_not_installed), true);
		}
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link void safeVerifyClientToServerTask} <br>
	 * - desc : task to verify purchase details with server <br>
	 * - param : {@link PurchaseVO} _purchaseVO <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************************************
	 */
	private void safeVerifyClientToServerTask(PurchaseVO _purchaseVO) {
		try {
			// Any unfinished earlier verification is cancelled so only the newest purchase result
			// is being verified.
			if (mVerifyClientToServer != null && mVerifyClientToServer.getStatus() != AsyncTask.Status.FINISHED) {
				mVerifyClientToServer.cancel(true);
			}
			mVerifyClientToServer = new VerifyClientToServer(_purchaseVO);
			mVerifyClientToServer.execute();
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "safeInitTask()\n" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "safeInitTask()\n" + e.toString());
		}
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link void bindIapService} <br>
	 * - desc : bind iap to service to access service method <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************************************
	 */
	public void bindIapService() {
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
			@Override
			public void onBindIapFinished(int errorCode) {
				// Only 0 counts as a successful bind; any other code dismisses the dialog and
				// reports a bind failure with firstStage false.
				if (errorCode == 0) {
					initIAP();
				} else {
					// Connection Failure to IAP Service
					dismissProgressDialog(mProgressDialog);
					mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
							mContext.getString(R.string.msg_iap_service_bind_failed), false);
				}
			}
		});
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link void initIAP} <br>
	 * - desc : init iap to service <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************************************
	 */
	public void initIAP() {
		safeInitTask();
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link void safeInitTask} <br>
	 * - desc : action which will run init task <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************************************
	 */
	private void safeInitTask() {
		try {
			// Same cancel-then-replace pattern as the verification task, so repeated binds leave
			// only one init running.
			if (mInitTask != null && mInitTask.getStatus() != AsyncTask.Status.FINISHED) {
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

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link InitTask} <br>
	 * - desc : inner clase for connect to service <br>
	 * ****************************************************************************************************************
	 */
	private class InitTask extends AsyncTask<String, Object, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = true;
			try {
				// init runs off the main thread; any exception it throws is turned into a false
				// result instead of reaching onPostExecute.
				mErrorVO = mSamsungIapHelper.init();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before branching, so every outcome below starts with it
			// closed.
			dismissProgressDialog(mProgressDialog);
			if (result) {
				if (mErrorVO.getErrorCode() == 0) {
					Toast.makeText(mContext, R.string.msg_success_initialize_iap, Toast.LENGTH_SHORT).show();
					// The payment result is delivered to handleActivityResultPurchase and handled
					// under request code 1.
					mSamsungIapHelper.startPurchase(mContext, 1, mItemGroupId, mItemId);
					// payment result comes to onActivityResult
				} else if (mErrorVO.getErrorCode() == -1001) {
					// IAP package needs an upgrade
					Runnable goSamsungIapGalaxyStore = new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							Uri uri = Uri.parse(mErrorVO.getExtraString());
							intent.setData(uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								mContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					};

					// Reported with firstStage true, matching the missing-package case in
					// initialiseIAP.
					mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
							mContext.getString(R.string.msg_iap_upgrade_is_requred), true);
					Log.e(TAG, mErrorVO.getErrorString());

				} else {
					mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
							mContext.getString(R.string.msg_failed_to_initialize_iap), false);
					Log.e(TAG, mErrorVO.getErrorString());
				}
			} else {
				Log.e(TAG, "initTask false...");
				mListener.onSamIAPPurFail(mContext.getString(R.string.in_app_purchase),
						mContext.getString(R.string.msg_failed_to_initialize_iap), false);
			}
		}
	}

	/* ****************************************************************************************************************
	 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
	 * <b>Function</b> : {@link VerifyClientToServer} <br>
	 * - desc : inner clase for verify client service <br>
	 * ****************************************************************************************************************
	 */
	private class VerifyClientToServer extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the payment result to check; mVerificationVO stays null unless the server returns
		 * a non-empty reply.
		 */
		PurchaseVO mPurchaseVO = null;
		VerificationVO mVerificationVO = null;

		public VerifyClientToServer(PurchaseVO _purchasedVO) {
			mPurchaseVO = _purchasedVO;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With a missing URL, purchase id or payment id the task cancels itself; onCancelled
			// then runs instead of onPostExecute and dismisses the dialog shown below.
			if (mPurchaseVO == null || TextUtils.isEmpty(mPurchaseVO.getVerifyUrl())
					|| TextUtils.isEmpty(mPurchaseVO.getPurchaseId())
					|| TextUtils.isEmpty(mPurchaseVO.getPaymentId())) {
				cancel(true);
			}

			// Overwrites the shared dialog field, replacing the reference kept from earlier
			// stages.
			mProgressDialog = showProgressDialog(mContext);
		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog(mProgressDialog);
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result = false;
			try {
				StringBuffer strUrl = new StringBuffer();
				// The purchase id is added as an extra query parameter, so the verify URL is
				// expected to carry a query already: a URL ending in "?a=1" with purchase id P1
				// becomes "?a=1&purchaseID=P1".
				strUrl.append(mPurchaseVO.getVerifyUrl());
				strUrl.append("&purchaseID=" + mPurchaseVO.getPurchaseId());

				int retryCount = 0;
				String strResponse;
				// At most three requests are made; the loop repeats only while the reply is null
				// or empty, so three failed requests give up with an empty result.
				do {
					strResponse = getHttpGetData(strUrl.toString(), 10000, 10000);
					retryCount++;
				} while ((retryCount < 3 && TextUtils.isEmpty(strResponse)));

				// Only a non-empty reply is parsed; otherwise mVerificationVO stays null and the
				// check below is skipped, leaving result false.
				if (strResponse != null && !TextUtils.isEmpty(strResponse)) {
					mVerificationVO = new VerificationVO(strResponse);
				} else {
					result = false;
				}

				// Verified only if the server reports success for the same payment id
				if (mVerificationVO != null && "true".equals(mVerificationVO.getmStatus())) {
					// The server must report status "true" and return the same payment id the
					// payment result carried; either mismatch leaves result false.
					if (mPurchaseVO.getPaymentId().equals(mVerificationVO.getmPaymentId())) {
						result = true;
					} else {
						result = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is closed first, then exactly one listener callback is made for this
			// verification.
			dismissProgressDialog(mProgressDialog);
			if (result) {
				mListener.onSamIAPPurSuccess();
			} else {
				THEMessageWrapper.sendToastMessage("THE IAP Wrapper: Verification task failed");
				mListener.onSamIAPPurFail(mContext.getString(R.string.dlg_title_payment_error),
						mContext.getString(R.string.msg_invalid_purchase), false);
			}
		}

		/* ****************************************************************************************************************
		 * <p> ---------------------------------------------------------------------------------------------------------------------- </p>
		 * <b>Function</b> : {@link String getHttpGetData} <br>
		 * - desc : verify purchase with server <br>
		 * - return : {@link String} <br>
		 * ****************************************************************************************************************
		 */
		private String getHttpGetData(String _strUrl, int _connTimeout, int _readTimeout) {
			BufferedInputStream input = null;
			ByteArrayOutputStream outputBuffer = null;
			String strResult = null;
			try {
				URL url = new URL(_strUrl);
				URLConnection con = url.openConnection();
				// Connect and read each wait up to 10 seconds, so one attempt can take about 20
				// seconds and three attempts about a minute.
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				HttpURLConnection httpConnection = (HttpURLConnection) con;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();

				// Only an HTTP 200 response has its body read; any other status or any exception
				// returns null, which the retry loop treats as empty.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					input = new BufferedInputStream(httpConnection.getInputStream(), 4096);
					outputBuffer = new ByteArrayOutputStream(4096);
					byte[] bData = new byte[4096];
					// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
					while (true) {
						int nRead = input.read(bData, 0, bData.length);
						if (nRead != -1) {
							outputBuffer.write(bData, 0, nRead);
						} else {
							break;
						}
					}
					outputBuffer.flush();
					// ByteArrayOutputStream.toString decodes the bytes with the platform default
					// charset.
					strResult = outputBuffer.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed on every path, including after an exception, and errors
				// from closing are ignored.
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
					}
				}

				if (outputBuffer != null) {
					try {
						outputBuffer.close();
					} catch (IOException e) {
					}
				}
			}
			return strResult;
		}
	}

	/* ****************************************************************************************
	 * <p>---------------------------------------------------------------------------------------------------------</p>
	 * <b>Function</b> : {@link boolean handleActivityResultPurchase} <br>
	 * - desc : handle result of iap service purchase activity <br>
	 * - param : {@link int} _requestCode <br>
	 * - param : {@link int} _resultCode <br>
	 * - param : {@link Intent} _intent <br>
	 * - return : {@link boolean} <br>
	 * ****************************************************************************************
	 */
	public boolean handleActivityResultPurchase(int _requestCode, int _resultCode, Intent _intent) {
		// Returns true when the request code belongs to this flow, so the caller can skip its own
		// handling of that result.
		boolean isConsumed = false;
		switch (_requestCode) {
			case 2:
				// account authentication result
				if (-1 == _resultCode) {
					THEMessageWrapper.sendToastMessage("THE IAP Wrapper: Authentication success binding");
					bindIapService();
				} else if (0 == _resultCode) {
					dismissProgressDialog(mProgressDialog);
					THEMessageWrapper.sendToastMessage("THE IAP Wrapper: Authentication is cancelled");
					mListener.onSamIAPPurFail(
							mContext.getString(R.string.dlg_title_samsungaccount_authentication),
							mContext.getString(R.string.msg_authentication_has_been_cancelled),
							false);
				}
				// Code 2 is always reported as consumed, whatever the result code was.
				isConsumed = true;
				break;

			case 1:
				// payment result
				if (_intent != null) {
					Bundle bundle = _intent.getExtras();
					// Starts at a non-zero value, so without a bundle the RESULT_OK branch below
					// is treated as a failed payment.
					int statusCode = 1;
					PurchaseVO PurchaseVO = null;
					if (bundle != null) {
						THEMessageWrapper.sendToastMessage("THE IAP Wrapper: Yes bundle from IAP");
						String thirdPartyName = bundle.getString("THIRD_PARTY_NAME");
						statusCode = bundle.getInt("STATUS_CODE");
						String errorString = bundle.getString("ERROR_STRING");
						String itemId = bundle.getString("ITEM_ID");
						// The purchase details are parsed from the RESULT_OBJECT string and handed
						// to verification unchanged.
						PurchaseVO = new PurchaseVO(bundle.getString("RESULT_OBJECT"));
					} else {
						THEMessageWrapper.sendToastMessage("THE IAP Wrapper: no bundle from IAP");
						mListener.onSamIAPPurFail(
								mContext.getString(R.string.dlg_title_payment_error),
								mContext.getString(R.string.msg_payment_was_not_processed_successfully),
								false);
					}
					if (Activity.RESULT_OK == _resultCode) {
						// Status 0 marks a completed payment; only then does the server check
						// start, and its outcome reaches the listener later from the task.
						if (statusCode == 0) {
							THEMessageWrapper.sendToastMessage("THE IAP Wrapper: Verifying client server task");
							safeVerifyClientToServerTask(PurchaseVO);
						} else {
							THEMessageWrapper.sendToastMessage("THE IAP Wrapper: payment failed");
							mListener.onSamIAPPurFail(mContext.getString(R.string.dlg_title_payment_error), "", false);
						}
					} else if (_resultCode == Activity.RESULT_CANCELED) {
						THEMessageWrapper.sendToastMessage("THE IAP Wrapper: payment was cancelled");
						mListener.onSamIAPPurFail(mContext.getString(R.string.dlg_title_payment_cancelled), "",
								false);
					}
					isConsumed = true;
				}
				break;
			// Request codes other than 1 and 2 are left to the caller.
			default:
				isConsumed = false;
				break;
		}

		return isConsumed;
	}

	/* ****************************************************************************************
	 * <p>---------------------------------------------------------------------------------------------------------</p>
	 * <b>Function</b> : {@link String getLevelId} <br>
	 * - desc : return item id according to purchase level <br>
	 * - param : {@link int} _levelNo <br>
	 * - return : {@link String} <br>
	 * ****************************************************************************************
	 */
	private String getLevelId(int _levelNo) {
		// Levels 1 to 5 each map to their own item id; any other value, including 0 or a negative
		// level, falls back to level 1's id, so level 7 buys the same item as level 1.
		String strItemId = "";
		switch (_levelNo) {
		case 1:
			strItemId = "000001000980";
			break;

		case 2:
			strItemId = "000001000993";
			break;

		case 3:
			strItemId = "000001000994";
			break;

		case 4:
			strItemId = "000001001019";
			break;

		case 5:
			strItemId = "000001001020";
			break;

		default:
			strItemId = "000001000980";
			break;
		}
		return strItemId;
	}

	/* ****************************************************************************************
	 * <p>---------------------------------------------------------------------------------------------------------</p>
	 * <b>Function</b> : {@link ProgressDialog showProgressDialog} <br>
	 * - desc : show waiting dialog <br>
	 * - param : {@link Context} _context <br>
	 * - return : {@link ProgressDialog} <br>
	 * ****************************************************************************************
	 */
	public ProgressDialog showProgressDialog(Context _context) {
		// Shows an indeterminate dialog with an empty title; every call here comes from the main
		// thread, as creating a dialog needs a Looper thread.
		ProgressDialog dialog = ProgressDialog.show(_context, "", _context.getString(R.string.waiting_ing), true);
		return dialog;
	}

	/* ****************************************************************************************
	 * <p>---------------------------------------------------------------------------------------------------------</p>
	 * <b>Function</b> : {@link void dismissProgressDialog} <br>
	 * - desc : Dismiss waiting for data to load <br>
	 * - param : {@link ProgressDialog} _progressDialog <br>
	 * - return : {@link void} <br>
	 * ****************************************************************************************
	 */
	public void dismissProgressDialog(ProgressDialog _progressDialog) {
		try {
			// A null or already hidden dialog is skipped, and any exception from dismiss is caught
			// and printed rather than thrown.
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * - desc : unbind iap service and cancel running tasks
	 */
	public void unbindIAPPurchase() {

		// unbind iap
		if (mSamsungIapHelper != null) {
			// The helper is disposed before the tasks are cancelled; a cancelled task runs
			// onCancelled instead of onPostExecute, so it sends no listener callback.
			mSamsungIapHelper.dispose();
		}

		// cancel tasks
		if (mInitTask != null && mInitTask.getStatus() != AsyncTask.Status.FINISHED) {
			mInitTask.cancel(true);
		}

		// cancel(true) also interrupts the background thread, which can stop a verification
		// request that is still waiting on the network.
		if (mVerifyClientToServer != null && mVerifyClientToServer.getStatus() != AsyncTask.Status.FINISHED) {
			mVerifyClientToServer.cancel(true);
		}
	}
}
