package com.rt.tarneeb.servercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rt.tarneeb.Game;
import com.rt.tarneeb.wifiplay.THEWifiPlayHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hosting and joining a table over TCP on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TcpTest extends Game {

	@Before
	public void startGame() {
		start();
	}

	@After
	public void closeAll() {
		THETCPClientWrapper.closeConnection();
		THETCPServerWrapper.closeConnection();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void aHostAndAClientTalk() throws IOException {
		int port = freePort();
		THETCPServerWrapper.createTCPServer(port);
		THETCPServerWrapper.startConnection();
		awaitCall("THETCPServerWrapper.onConnected()");
		THETCPClientWrapper.createTCPClient("127.0.0.1", port);
		THETCPClientWrapper.startConnection();
		awaitCall("THETCPClientWrapper.onConnected()");

		THETCPClientWrapper.sendMessage("bid 7");
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,bid 7)");
		THETCPServerWrapper.sendMessage("deal");
		awaitCall("THETCPClientWrapper.onMessageRecieved(deal)");
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,deal)");

		THEWifiPlayHelper.startPoller();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		awaitCall("THETCPClientWrapper.onMessageRecieved(?)");
		THEWifiPlayHelper.endPoller();

		THEWifiPlayHelper.closeClient("/127.0.0.1");
		THETCPServerWrapper.sendMessage("after");
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,after)");
		pause(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeCalls().stream().noneMatch(call -> call.equals("THETCPClientWrapper.onMessageRecieved(after)")));
	}

	@Test
	public void aClientWithNoServerIsAnError() throws IOException {
		THETCPClientWrapper.createTCPClient("127.0.0.1", freePort());
		THETCPClientWrapper.startConnection();
		assertEquals("THETCPClientWrapper.onError()", awaitCall("THETCPClientWrapper."));
		// both of its threads end before the next test's client starts
		await(() -> THETCPClientWrapper.mTcpClient == null && !THETCPClientWrapper.isConnectionOpen);
		pause(200);
	}
}
