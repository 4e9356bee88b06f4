/*
 * Sends JSON requests on behalf of native code and returns each answer to it by id. postData,
 * putData and deleteData start an AsyncTask from the UI thread. The task always sends an HTTP
 * POST, tagged with a method-override header for a GET without a body, for PUT and for DELETE, and
 * it reads the reply on the background thread. Replies go to onResponseRecieved, with XML first
 * reduced to a JSON message, and failures go to onHTTPError, both run on the activity's GL thread.
 * The constructor must run first, since both threads are reached through the activity it stores.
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class THEFriendListFetcher{

	private static final String HTTP_ERROR_TAG			= "Message";
	private static final String TAG 					= "THEHTTPPostWrapper";
	/**
	 * Sent in place of an empty body, so native code still receives JSON.
	 */
	private static final String DUMMY_RESPONSE 			= "{\"Success\":\"true\"}";
	/**
	 * These are the codes passed to onHTTPError. A status code outside 100 to 599 travels in the
	 * same parameter, and NO_EXCEPTION marks a request that got a response.
	 */
	private static final int	HTTP_TIMEOUT_EXCEPTION  = 1;
	private static final int	HTTP_EXCEPTION  		= 0;
	private static final int	NO_EXCEPTION	  		= -1;
	private static int 			mKeyValuePairCount 		= 0;
	private static Activity 	mContext 				= null;

	public static native void onResponseRecieved(String data, int id);
	public static native void onHTTPError(int err, int id);


	public THEFriendListFetcher(Activity ctx){
		mContext = ctx;
	}

	/**
	 * With both an activity and a URL, the task is started from the UI thread; otherwise native
	 * code gets HTTP_EXCEPTION for this id at once. putData and deleteData differ only in the
	 * request type.
	 */
	public static void postData(final String url, final String data, final int id){
		if (mContext != null && url != null){
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					new HTTPPostTask().execute(new HttpPostParams(id, url, data, HttpRequestType.POST));
				}
			});
		}
		else{
			callNativeOnError(HTTP_EXCEPTION, id);
		}
	}

	public static void putData(final String url, final String data, final int id){
		if (mContext != null && url != null){
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					new HTTPPostTask().execute(new HttpPostParams(id, url, data, HttpRequestType.PUT));
				}
			});
		}
		else{
			callNativeOnError(HTTP_EXCEPTION, id);
		}
	}

	public static void deleteData(final String url, final String data, final int id){
		if (mContext != null && url != null){
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					new HTTPPostTask().execute(new HttpPostParams(id, url, data, HttpRequestType.DELETE));
				}
			});
		}
		else{
			callNativeOnError(HTTP_EXCEPTION, id);
		}
	}

	/**
	 * Builds {"Message":"...","RegisterStatusId":"n"}, with the status written as a quoted string;
	 * for example, message Bad and status 1 give {"Message":"Bad","RegisterStatusId":"1"}.
	 */
	private static String getJsonString(String message, int registerStatus){
		final String beginStr 		= "{\"" + HTTP_ERROR_TAG + "\":\"";
		final String afterRegStatus = "\",\"RegisterStatusId\":\"";
		final String afterRegEnd	= "\"}";

		// keep the message from breaking out of the JSON string value
		if(message != null){
			message = message.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
		}

		// A null message is appended as the text null.
		return new StringBuilder(beginStr).append(message).append(afterRegStatus).append(registerStatus).append(afterRegEnd).toString();
	}

	/**
	 * Turns an XML reply into the getJsonString form, using the text of the first Message element
	 * and always status 1. A null reply, a parse failure, or a missing or empty Message element
	 * all yield "No status"; for example, <r><Message>Full</Message></r> gives
	 * {"Message":"Full","RegisterStatusId":"1"}.
	 */
	private static String getJsonFromXml(String response){
		String strMessage  = "No status";

		if(response == null){
			return getJsonString(strMessage, 1);
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Rejects DOCTYPE declarations so the reply can declare no entities; a parser lacking
			// the feature continues with only entity expansion turned off.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		Document doc = null;

		try {
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));

			doc = db.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nList;

			nList = doc.getElementsByTagName(HTTP_ERROR_TAG);
			// item(0) is null when no Message element exists, which leaves the default message in
			// place.
			Node node = nList.item(0);
			if(node != null && node.getFirstChild() != null){
				strMessage = node.getFirstChild().getNodeValue();
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getJsonString(strMessage, 1);
	}

	/**
	 * Hands the reply to native code on the GL thread rather than on the background thread that
	 * read it; mContext is cast to THETarneeb here.
	 */
	private static void callNativeOnResponseReceived(final String msg, final int id){
		((THETarneeb)mContext).runOnGLThread(new Runnable() {
			public void run() {
				LOG.e("UTFSTRING_CHECK", "Sending message to JNI");
				onResponseRecieved(msg, id);
				LOG.e("UTFSTRING_CHECK", "Sent message to JNI");
			}
		});
	}

	private static void callNativeOnError(final int err, final int id){
		// with no activity yet there is no GL thread: answer on the caller's own
		if (mContext == null) {
			onHTTPError(err, id);
			return;
		}
		((THETarneeb)mContext).runOnGLThread(new Runnable() {
			public void run() {
				onHTTPError(err, id);
			}
		});
	}

	/***
	 * Inner class implementing AsyncTask for making http request asynchronously
	 */

	private static class HTTPPostTask extends AsyncTask<HttpPostParams, Void, HttpResponseParams> {

		/**
		 * Sends the request and delivers its result to native code from this background thread. It
		 * returns null, so onPostExecute has nothing to handle.
		 */
		@Override
		protected HttpResponseParams doInBackground(HttpPostParams... data) {

			parseHttpResponse(callHttpRequest(data[0]));
			return null;
		}

		@Override
		protected void onPostExecute(HttpResponseParams result) {
		}

		private void parseHttpResponse(HttpResponseParams responseParams){

			final HttpResponse response 	= responseParams.response;
			final int id 					= responseParams.id;

			if(response != null){

				StringBuilder builder 	= new StringBuilder();
				StatusLine statusLine 	= response.getStatusLine();
				HttpEntity entity 		= response.getEntity();

				int statusCode 		= statusLine.getStatusCode();

				LOG.d(TAG, "Status code " + statusCode);

				try {
					// Any status from 100 to 599, including 404 or 500, is read and passed on as a
					// reply; only codes outside that range go to onHTTPError, carrying the status
					// itself.
					if (statusCode >= 100 && statusCode < 600){

						String line;
						InputStream content;

						// a status with no body, such as 204, reads as an empty body
						content 		= entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
						BufferedReader reader 	= new BufferedReader(new InputStreamReader(content));

						// readLine drops line breaks, so a body of several lines arrives joined
						// into one.
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}

						String responseStr = builder.toString();

						LOG.d(TAG, "Response recieved " + builder.toString());

						if(responseStr.length() > 0){
							// A body starting with < is taken as XML and reduced to the JSON
							// message form; anything else is passed on unchanged.
							if(responseStr.charAt(0) == '<'){
								callNativeOnResponseReceived(getJsonFromXml(builder.toString()), id);
							}else{
								callNativeOnResponseReceived(builder.toString(), id);		// response is in json format
							}
						}
						else{
							callNativeOnResponseReceived(DUMMY_RESPONSE, id);
						}
					}
					else {
						callNativeOnError(statusCode, id);
					}
				} catch (IllegalStateException e) {
					callNativeOnError(HTTP_EXCEPTION, id);
					e.printStackTrace();
				} catch (IOException e) {
					// A read timeout is reported as HTTP_TIMEOUT_EXCEPTION and any other read
					// failure as HTTP_EXCEPTION.
					callNativeOnError(e instanceof SocketTimeoutException ? HTTP_TIMEOUT_EXCEPTION : HTTP_EXCEPTION, id);
					e.printStackTrace();
				}

			}else{
				LOG.e(TAG, "Error occured in http connection");
				// errorState is the code callHttpRequest set when sending threw.
				callNativeOnError(responseParams.errorState, id);
			}

		}

		/**
		 * Builds a new client for each call with 10-second connect and read timeouts. Returns the
		 * response with NO_EXCEPTION, or a null response with HTTP_TIMEOUT_EXCEPTION for a socket
		 * timeout and HTTP_EXCEPTION for anything else thrown.
		 */
		private HttpResponseParams callHttpRequest(HttpPostParams requestParams){

			int errorState = NO_EXCEPTION;

			String httpUrl 		= requestParams.url;
			String postData 	= requestParams.postData;
			int id 				= requestParams.id;

			HttpParams httpParameters = new BasicHttpParams();
			// Allows 10000 ms to set up the connection.
			int timeoutConnection = 10000;

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpResponse response;

			try {
				HttpPost httppost = new HttpPost(httpUrl);
				httppost.setHeader("Content-type", "application/json");

				// GET shares the POST handling: with a body it goes out as a plain POST, and
				// without one the override header asks for GET. PUT sends its body if it has one,
				// and DELETE never sends a body.
				switch(requestParams.requestType){
				case GET:
				case POST:
					if(postData != null){
						httppost.setHeader("Accept", "application/json");
						StringEntity se = new StringEntity(postData, "UTF-8");
						httppost.setEntity(se);
					}else{
						httppost.setHeader("Accept", "application/json");
						httppost.setHeader("X-HTTP-Method-Override", "GET");
					}
					break;
				case PUT:
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("X-HTTP-Method-Override", "PUT");
					if(postData != null){
						StringEntity se = new StringEntity(postData, "UTF-8");
						httppost.setEntity(se);
					}
					break;
				case DELETE:
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("X-HTTP-Method-Override", "DELETE");
					break;
				default:
					break;

				}
				response = httpclient.execute(httppost);
				return  new HttpResponseParams(id, response, errorState);
			} catch (SocketTimeoutException e){
				errorState = HTTP_TIMEOUT_EXCEPTION;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			} catch (IOException e) {
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			} catch (Exception e){
				errorState = HTTP_EXCEPTION;
				e.printStackTrace();
			}

			return new HttpResponseParams(id, null, errorState);

		}

	}

}
