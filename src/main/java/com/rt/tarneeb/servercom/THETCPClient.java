package com.rt.tarneeb.servercom;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Blocking line-based TCP client; connect() does not return until the read loop ends.
 */
public class THETCPClient {

	private volatile Socket mSocket;

	private String mServerIP;
	private int mServerPort;

	public interface OnMessageReceived {
		/**
		 * Called when the server has sent a message.
		 * 
		 * @param message
		 *            the message that was received
		 */
		public void messageReceived(String message);
	}

	private OnMessageReceived mMessageListener = null;
	private String serverMessage;
	private volatile boolean mRun = false;

	BufferedWriter out;
	BufferedReader in;

	public THETCPClient() {
	}

	public THETCPClient(OnMessageReceived listener) {
		mMessageListener = listener;
	}

	public void setListener(OnMessageReceived listener) {
		mMessageListener = listener;
	}

	/**
	 * Blocks the calling thread until stopClient, a read error, the server closing the connection
	 * or the 11 s read timeout, after which the exception is rethrown.
	 */
	public void connect(String mServerIP, int mServerPort) throws Exception {
		this.mServerIP = mServerIP;
		this.mServerPort = mServerPort;

		run();
	}

	/**
	 * Sends the message entered by client to the server
	 * 
	 * @param message
	 *            text entered by client
	 */
	public void sendMessage(String message) throws IOException {
		// Messages sent before the writer exists are silently dropped; no newline is added here.
		if (out != null) {
			out.append(message);
			out.flush();

		}
	}

	/**
	 * Only clears the flag, so the loop stops after the current readLine returns or times out.
	 */
	public void stopClient() {
		mRun = false;
	}

	public boolean isConnected() {
		if (mSocket != null && mRun) {
			return mSocket.isConnected();
		}
		return false;
	}

	private void run() throws Exception {
		try {
			InetAddress serverAddr = InetAddress.getByName(mServerIP);

			Log.e("TCP Client", "C: Connecting...");

			// create a socket to make the connection with the server
			mSocket = new Socket(serverAddr, mServerPort);
			// With an 11 s read timeout, 11 s of silence from the server throws and ends the
			// connection.
			mSocket.setSoTimeout(1000*11);

			try {

				// writer used to send messages to the server
				out = new BufferedWriter(new OutputStreamWriter(
						mSocket.getOutputStream(), "UTF-8"));

				Log.e("TCP Client", "C: Sent.");

				Log.e("TCP Client", "C: Done.");

				// receive the message which the server sends back
				in = new BufferedReader(new InputStreamReader(
						mSocket.getInputStream(), Charset.forName("UTF-8")
								.newDecoder()));
				// isConnected() reports false until the streams are ready.
				mRun = true;
				// in this while the client listens for the messages sent by the
				// server
				while (mRun) {
					serverMessage = in.readLine();
					if (serverMessage == null && mRun) {
						throw new IOException("the server closed the connection");
					}

					if (serverMessage != null && mMessageListener != null) {
						// notify the listener
						mMessageListener.messageReceived(serverMessage);
					}
					serverMessage = null;

				}

			} catch (final Exception e) {

				e.printStackTrace();
				throw e;

			} finally {
				// the socket must be closed. It is not possible to reconnect to
				// this socket
				// after it is closed, which means a new socket instance has to
				// be created.

				mSocket.close();
			}

		} catch (final Exception e) {

			e.printStackTrace();
			throw e;

		}

	}

}
