/*
 * Drives one shared `THETCPClient` for native code and reports back through `onConnected`,
 * `onMessageRecieved` and `onError`, each run through `THETarneeb.runOnGLThread`.
 * `startConnection` starts two threads. One installs the listener and blocks in `connect` for the
 * life of the connection. The other polls `isConnected` for up to 11 s and reports the outcome.
 * Both threads and `closeConnection` share the static `isConnectionOpen` flag, and clearing it
 * drops later messages and ends the poll.
 */
package com.rt.tarneeb.servercom;

import android.app.Activity;
import android.os.Handler;

import com.rt.tarneeb.THETarneeb;
import com.rt.tarneeb.servercom.THETCPClient.OnMessageReceived;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class THETCPClientWrapper {

	private static final String TAG = "THETCPClientWrapper";
	static THETCPClient mTcpClient;
	static Activity mContext;
	@SuppressWarnings("unused")
	private static Handler mHandler;
	static String sServerIp = "";
	static int sServerPort = 0;
	/**
	 * True from `startConnection` until `closeConnection` or a failed connect; the message
	 * callbacks and the watcher thread both check it.
	 */
	static boolean isConnectionOpen = false;

	public THETCPClientWrapper(Activity ctx, Handler handler) {
		mContext = ctx;
		mHandler = handler;
	}

	/**
	 * Keeps an existing client, so only the stored host and port change; the connection itself is
	 * opened by `startConnection`.
	 */
	public static void createTCPClient(String hostName, int port) {
		if (mTcpClient == null) {
			mTcpClient = new THETCPClient();
		}
		sServerIp = hostName;
		sServerPort = port;
	}

	public static boolean startConnection() {
		// set before either thread starts, so the watcher does not give up before the connection is tried
		isConnectionOpen = true;
		createTCPClient(sServerIp, sServerPort);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The client is null here only if `closeConnection` ran after `createTCPClient`
				// above; in both branches the listener passes each line as UTF-8 bytes through
				// `runOnGLThread`.
				if (mTcpClient == null) {
					mTcpClient = new THETCPClient(new OnMessageReceived() {

						@Override
						public void messageReceived(final String message) {
							((THETarneeb) mContext)
									.runOnGLThread(new Runnable() {

										@Override
										public void run() {
											try {
												// Lines that arrive after `closeConnection` are
												// dropped here.
												if (isConnectionOpen) {
													onMessageRecieved(message
															.getBytes("UTF-8"));
												}
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									});

						}
					});
				} else {
					mTcpClient.setListener(new OnMessageReceived() {

						@Override
						public void messageReceived(final String message) {
							((THETarneeb) mContext)
									.runOnGLThread(new Runnable() {

										@Override
										public void run() {
											try {
												if (isConnectionOpen) {
													onMessageRecieved(message
															.getBytes("UTF-8"));
												}
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
									});

						}
					});
				}
				try {
					isConnectionOpen = true;
					// Blocks until the connection ends. It returns normally after `stopClient`,
					// while an exception (refused connection, 11 s without a line, server closing)
					// reports `onError` and drops the client.
					mTcpClient.connect(sServerIp, sServerPort);
				} catch (Exception e) {
					callNativeOnError();
					closeConnection();
					isConnectionOpen = false;
				}
			}
		}).start();

		// Polls for up to 11 s until the client thread connects, then reports onConnected, or
		// onError if the connection is still open; a failed connect is reported by its own thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isConnected = false;
				if (mTcpClient == null) {
					isConnected = false;
				} else {
					// `closeConnection` clears `isConnectionOpen` before taking this lock, which
					// is what lets this busy loop end early.
					synchronized (mTcpClient) {

						long startTime = System.currentTimeMillis();
						while (mTcpClient != null && !mTcpClient
								.isConnected()) {
							long presentTime = System.currentTimeMillis();

							if ((!isConnectionOpen)
									|| (((presentTime - startTime) > (1000 * 11)))) {
								isConnected = false;
								break;
							}
						}

					}

					// After a timeout or close, `onError` is sent only while `isConnectionOpen` is
					// still true, so a connect failure already reported by the other thread is not
					// reported twice.
					if (mTcpClient != null
							&& mTcpClient.isConnected() && isConnectionOpen) {
						isConnected = true;
					}
				}
				if (isConnected) {
					((THETarneeb) mContext).runOnGLThread(new Runnable() {

						@Override
						public void run() {
							onConnected();
						}
					});
				} else if (isConnectionOpen) {
					// Handling error.
					callNativeOnError();
				}
			}
		}).start();

		return true;
	}

	/**
	 * Stops the read loop and drops the client, so the next `startConnection` creates a new one.
	 */
	public static void closeConnection() {
		try {

			if (mTcpClient != null) {

				isConnectionOpen = false;
				synchronized (mTcpClient) {
					mTcpClient.stopClient();
					mTcpClient = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendMessage(String msg) {

		if (mTcpClient == null || !mTcpClient.isConnected()) {
			return;
		}

		// The client reads the stream line by line, so each message must end with a newline.
		String message = msg + "\n";

		try {

			mTcpClient.sendMessage(message);

		} catch (IOException e) {

			e.printStackTrace();
			callNativeOnError();
		}

	}// sendMessage

	public static void sendMessageThroughServer(String targetIp, String msg) {

		// Send message via server.
		THETCPServerWrapper.sendMessage(targetIp, msg);
	}

	public static native void onMessageRecieved(byte[] message);

	public static native void onConnected();

	public static native void onError();

	static void callNativeOnError() {
		((THETarneeb) mContext).runOnGLThread(new Runnable() {

			@Override
			public void run() {
				onError();
			}
		});
	}

}// THETCPClientWrapper
