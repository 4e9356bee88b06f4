/*
 * Bridges native code to an HTTP server. `postData`, `putData` and `deleteData` switch to the UI
 * thread to start an `HTTPPostTask`, and its background step sends every request as an HTTP POST,
 * reads the whole body and passes the result to `onResponseRecieved` or `onHTTPError` through
 * `runOnGLThread`. The static `mContext`, set by the constructor, is shared by all calls and must
 * be a `THETarneeb`; until it is set, each request fails at once with error 0. An XML body is
 * reduced to its Message text and rewrapped as JSON, and an empty body becomes
 * `{"Success":"true"}`.
 */
package com.rt.tarneeb.servercom;

import android.app.Activity;
import android.os.AsyncTask;

import com.rt.tarneeb.THETarneeb;
import com.rt.tarneeb.util.LOG;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class THEHTTPPostWrapper {

	/**
	 * Shared by every static call; it stays null until an instance is constructed, and it is cast
	 * to `THETarneeb` when results are delivered.
	 */
	private static Activity mContext = null;
	private static int mKeyValuePairCount = 0;
	/**
	 * Error codes sent to `onHTTPError` are 0 for a failed request and 1 for a timeout; any other
	 * code is an HTTP status outside 100 to 599.
	 */
	private final static int HTTP_EXCEPTION = 0;
	private final static String HTTP_ERROR_TAG = "Message";
	private final static int NO_EXCEPTION = -1;
	private final static int HTTP_TIMEOUT_EXCEPTION = 1;
	/**
	 * Set to 1 once a FriendsList payload has been rewritten; this class never resets it.
	 */
	public static int fbConnectCall = 0;

	private final static String TAG = "THEHTTPPostWrapper";

	/**
	 * Delivered as the response when the server answers with an empty body, for example a 204.
	 */
	private final static String DUMMY_RESPONSE = "{\"Success\":\"true\"}";

	public THEHTTPPostWrapper(Activity ctx) {
		mContext = ctx;
	}

	public static void postData(final String url, final String data, final int id) {
		if (mContext == null || url == null) {
			callNativeOnError(HTTP_EXCEPTION, id);
			return;
		}

		// An `AsyncTask` must be started from the UI thread, so the task is launched there even
		// when native code calls in from another thread.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			  String newData = data;
				if(data != null)
				{
				// Unwraps a list that was sent as a quoted JSON string:
				// `{"FriendsList":"[\"a\"]"}` loses its backslashes, then the quotes around `[`
				// and `]`, which gives `{"FriendsList":["a"]}`. Every backslash in the payload is
				// removed, not just those in the list.
				if(data.contains("FriendsList"))
					{   try
						{
						  newData = data.replace("\\", "");
						  newData = newData.replace("\"[", "[");
						  newData = newData.replace("]\"", "]");       							  
						  fbConnectCall = 1;
						}
						catch(Exception e)
						{
							
						}
					}
				}
				new HTTPPostTask().execute(new HttpPostParams(id, url, newData,
						HttpRequestType.POST));

			}
		});
	}

	/**
	 * Works like `postData` but marks the request PUT, and sends `data` unchanged.
	 */
	public static void putData(final String url, final String data, final int id) {
		if (mContext == null || url == null) {
			callNativeOnError(HTTP_EXCEPTION, id);
			return;
		}

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new HTTPPostTask().execute(new HttpPostParams(id, url, data,
						HttpRequestType.PUT));

			}
		});
	}
	
	
	/**
	 * Marked DELETE; `callHttpRequest` attaches no body for it, so `data` is not sent.
	 */
	public static void deleteData(final String url, final String data, final int id) {
		if (mContext == null || url == null) {
			callNativeOnError(HTTP_EXCEPTION, id);
			return;
		}

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new HTTPPostTask().execute(new HttpPostParams(id, url, data,
						HttpRequestType.DELETE));

			}
		});
	}

	/**
	 * The message is escaped as a JSON string.
	 */
	private static String getJsonString(String message, int status) {
		// For the message `He said "hi"` and status 1 this yields `{"Message":"He said
		// \"hi\"","RegisterStatusId":"1"}`; the status is always written as a quoted string.
		return "{\"Message\":" + JSONObject.quote(message) + ",\"RegisterStatusId\":\""
				+ status + "\"}";
	}

	/**
	 * Takes the text of the first Message element, so `<r><Message>Full</Message></r>` gives
	 * `{"Message":"Full","RegisterStatusId":"1"}`. The status is 1 on every path, and when parsing
	 * fails the text stays "No status".
	 */
	private static String getJsonFromXml(String xml) {
		if (xml == null) {
			return getJsonString("No status", HTTP_TIMEOUT_EXCEPTION);
		}
		String errorString = "No status";
		DocumentBuilderFactory dbf = DocumentBuilderFactory
				.newInstance();
		try {
			// Refuse DTDs so the server response cannot pull in external entities.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document dom = db.parse(new InputSource(
					new ByteArrayInputStream(xml.getBytes("utf-8"))));
			dom.getDocumentElement().normalize();
			// `item(0)` is null when there is no Message element; the resulting
			// `NullPointerException` is caught below and the default text is kept.
			Node n = dom.getElementsByTagName(HTTP_ERROR_TAG).item(0);
			errorString = n.getFirstChild().getNodeValue();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		return getJsonString(errorString, HTTP_TIMEOUT_EXCEPTION);
	}

	private static class HTTPPostTask extends
			AsyncTask<HttpPostParams, Void, HttpResponseParams> {
		@Override
		protected HttpResponseParams doInBackground(HttpPostParams... data) {
			// The response is parsed here on the worker thread and the results go out through
			// native callbacks, so nothing is returned to `onPostExecute`.
			parseHttpResponse(callHttpRequest(data[0]));
			return null;
		}

		@SuppressWarnings("incomplete-switch")
		private HttpResponseParams callHttpRequest(
				HttpPostParams httpPostParams) {
			String url = httpPostParams.url;
			String postData = httpPostParams.postData;
			int id = httpPostParams.id;
			int errorState = NO_EXCEPTION;
			// Only spaces are encoded, so "a b/c d" becomes "a%20b/c%20d".
			url = url.replaceAll(" ", "%20");
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// Each request gets a new client, with 10 s to connect and 10 s to wait for data.
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			try {
				// Every request type is sent as a POST; the server learns the intended method from
				// the X-HTTP-Method-Override header.
				HttpPost httppost = new HttpPost(url);
				httppost.setHeader("Content-type", "application/json");
				switch (httpPostParams.requestType) {
				case POST:
				case GET:
					// POST or GET with a body is sent as a plain POST; without a body it is sent
					// as an overridden GET.
					if (postData != null) {
						httppost.setHeader("Accept", "application/json");
						httppost.setEntity(new StringEntity(postData, "UTF-8"));
					} else {
						httppost.setHeader("Accept", "application/json");
						httppost.setHeader("X-HTTP-Method-Override", "GET");
					}

					break;
				case PUT:
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("X-HTTP-Method-Override", "PUT");
					if (postData != null) {
						httppost.setEntity(new StringEntity(postData, "UTF-8"));
					}
					break;
					
				case DELETE:
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("X-HTTP-Method-Override", "DELETE");
					break;
				}
				// Any response, whatever its status, returns here with `errorState` -1;
				// `parseHttpResponse` judges the status code.
				HttpResponse httpResponse = httpclient.execute(httppost);
				return new HttpResponseParams(id, httpResponse, errorState);
			} catch (SocketTimeoutException e) {
				errorState = HTTP_TIMEOUT_EXCEPTION;
				LOG.e("SOCKET", "HTTP_TIMEOUT_EXCEPTION");
				e.printStackTrace();

			} catch (ClientProtocolException e) {
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			} catch (IOException e) {
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			} catch (Exception e) {
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			}
			// Reached only after an exception. The null response makes `parseHttpResponse` report
			// `errorState`, which is 1 for a timeout and 0 for anything else.
			return new HttpResponseParams(id, null, errorState);
		}

		@Override
		protected void onPostExecute(HttpResponseParams response) {
		}

		private void parseHttpResponse(HttpResponseParams httpResponseParams) {
			HttpResponse response = httpResponseParams.response;
			int id = httpResponseParams.id;
			String responseString = null;

			if (response != null) {
				StringBuilder out = new StringBuilder();
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				int statusCode = statusLine.getStatusCode();

				LOG.d(TAG, "Status code " + statusCode);
				// Codes 100 to 599, including 4xx and 5xx, deliver their body as a normal
				// response; any other code goes to `onHTTPError` unchanged.
				if (statusCode >= 100 && statusCode < 600) {
					try {

						// a status with no body, such as 204, reads as an empty body
						InputStream content = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(content));
						String line;
						// Lines are joined without their line breaks, so a multi-line body reaches
						// native code as one line.
						while ((line = reader.readLine()) != null) {
							out.append(line);
						}
						responseString = out.toString();
						LOG.d(TAG, "Response recieved" + out.toString());
					// A body starting with '<' is treated as XML and converted; any other
					// non-empty body is passed on as it is.
					if(responseString.length() > 0)
					{
						// check whether server returned xml format or JSON
						// format.
						if (responseString.charAt(0) == '<') {
							callNativeOnResponseReceived(
									getJsonFromXml(out.toString()), id);
						} else {
							callNativeOnResponseReceived(out.toString(), id);
						}
					}
					else
					{
						callNativeOnResponseReceived(DUMMY_RESPONSE, id); 
					}
						
						

					} catch (SocketTimeoutException e) {
						LOG.e("SOCKET 1", "HTTP_TIMEOUT_EXCEPTION");
						// A timeout while reading the body is reported as 1, and other read
						// failures as 0.
						callNativeOnError(HTTP_TIMEOUT_EXCEPTION, id);
						e.printStackTrace();

					} catch (IllegalStateException e) {
						LOG.e(TAG, "Illegal State in http connection");
						callNativeOnError(HTTP_EXCEPTION, id);
						e.printStackTrace();
					} catch (IOException e) {
						LOG.e(TAG, "TimeOut exception in http connection");
						callNativeOnError(HTTP_EXCEPTION, id);
						e.printStackTrace();
					}
				} else {
					// Send the status code as the error when it is outside
					// the range 100 to 600.
					callNativeOnError(statusCode, id);
				}
			} else {
				LOG.e(TAG, "Error occured in http connection");
				callNativeOnError(httpResponseParams.errorState, id);
			}
		}
	}

	public static native void onResponseRecieved(String encodedJSONResponse,
			int id);

	public static native void onHTTPError(int statusCode, int id);

	/**
	 * Results are posted through `THETarneeb.runOnGLThread` rather than called directly, so native
	 * code does not receive them on the worker thread.
	 */
	private static void callNativeOnResponseReceived(
			final String encodedJSONResponse, final int id) {
		((THETarneeb) mContext).runOnGLThread(new Runnable() {

			@Override
			public void run() {
				onResponseRecieved(encodedJSONResponse, id);
				LOG.d("UTFSTRING_CHECK", "Sent message to JNI");
			}
		});
	}

	private static void callNativeOnError(final int statusCode, final int id) {
		// with no activity yet there is no GL thread: answer on the caller's own
		if (mContext == null) {
			onHTTPError(statusCode, id);
			return;
		}
		((THETarneeb) mContext).runOnGLThread(new Runnable() {

			@Override
			public void run() {
				onHTTPError(statusCode, id);
			}
		});
	}

}
