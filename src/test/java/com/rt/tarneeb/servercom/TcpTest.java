/*
 * Runs a host through THETCPServerWrapper and a client through THETCPClientWrapper on loopback,
 * and checks the callbacks each sends to native code. hostATable picks a free port, starts the
 * host and waits for onConnected before any client dials in. The tests cover messages both ways,
 * the wifi-play poller, one error per failed start, a host that drops, and a client that connects
 * twice. They also cover restarting either side after a close. closeAll closes both sides after
 * each test.
 */
package com.rt.tarneeb.servercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rt.tarneeb.Game;
import com.rt.tarneeb.wifiplay.THEWifiPlayHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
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
		// The port is free when returned but not reserved, since the probe socket is already
		// closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Hosts a table on a free port, and returns the port once the host is ready. */
	private static int hostATable() throws IOException {
		int port = freePort();
		THETCPServerWrapper.createTCPServer(port);
		THETCPServerWrapper.startConnection();
		awaitCall("THETCPServerWrapper.onConnected()");
		return port;
	}

	@Test
	public void aHostAndAClientTalk() throws IOException {
		int port = hostATable();
		THETCPClientWrapper.createTCPClient("127.0.0.1", port);
		THETCPClientWrapper.startConnection();
		awaitCall("THETCPClientWrapper.onConnected()");

		THETCPClientWrapper.sendMessage("bid 7");
		// The host reports the sender's address together with the message.
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,bid 7)");
		THETCPServerWrapper.sendMessage("deal");
		awaitCall("THETCPClientWrapper.onMessageRecieved(deal)");
		// After the host sends deal, both the client and the host report it.
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,deal)");

		THEWifiPlayHelper.startPoller();
		// Advancing the main looper by ten seconds lets the poller fire, and the client then
		// receives "?".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		awaitCall("THETCPClientWrapper.onMessageRecieved(?)");
		THEWifiPlayHelper.endPoller();

		// Once that address is closed, the host still reports its own message but the client must
		// not; the pause and idle give a late delivery time to appear before the check.
		THEWifiPlayHelper.closeClient("/127.0.0.1");
		THETCPServerWrapper.sendMessage("after");
		awaitCall("THETCPServerWrapper.onMessageRecieved(/127.0.0.1,after)");
		pause(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(nativeCalls().stream().noneMatch(call -> call.equals("THETCPClientWrapper.onMessageRecieved(after)")));
	}

	private static long calls(String call) {
		return nativeCalls().stream().filter(call::equals).count();
	}

	@Test
	public void aFailedStartIsOneError() throws IOException {
		// Nothing listens on a just-probed port, so the client start fails.
		THETCPClientWrapper.createTCPClient("127.0.0.1", freePort());
		THETCPClientWrapper.startConnection();
		assertEquals("THETCPClientWrapper.onError()", awaitCall("THETCPClientWrapper."));
		try (ServerSocket taken = new ServerSocket(0)) {
			// The port is held by taken, so the host cannot bind it and its start fails.
			THETCPServerWrapper.createTCPServer(taken.getLocalPort());
			THETCPServerWrapper.startConnection();
			assertEquals("THETCPServerWrapper.onError()", awaitCall("THETCPServerWrapper."));
		}
		// the threads of both end before the next test starts
		await(() -> THETCPClientWrapper.mTcpClient == null && !THETCPClientWrapper.isConnectionOpen
				&& THETCPServerWrapper.mTcpServer == null && !THETCPServerWrapper.isConnectionOpen);
		// After both threads end, the pause and idle let any late callback land, so a count of
		// exactly 1 also catches a second error.
		pause(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls("THETCPClientWrapper.onError()"));
		assertEquals(1, calls("THETCPServerWrapper.onError()"));
	}

	@Test
	public void aClientWhoseServerLeavesIsAnError() throws IOException {
		try (ServerSocket table = new ServerSocket(0)) {
			THETCPClientWrapper.createTCPClient("127.0.0.1", table.getLocalPort());
			THETCPClientWrapper.startConnection();
			// The connection is accepted before waiting for onConnected; closing it afterwards is
			// what makes the client report onError.
			Socket host = table.accept();
			awaitCall("THETCPClientWrapper.onConnected()");
			host.close();
			awaitCall("THETCPClientWrapper.onError()");
		}
	}

	@Test
	public void aClientThatConnectsAgainStillHearsTheHost() throws IOException {
		int port = hostATable();
		try (Socket first = new Socket("127.0.0.1", port); Socket again = new Socket("127.0.0.1", port)) {
			// The host ends the first of two connections from the same address, so its read
			// returns end of stream at once, while the second still gets the deal line.
			assertEquals(-1, first.getInputStream().read());
			pause(300);
			THETCPServerWrapper.sendMessage("deal");
			again.setSoTimeout(5000);
			// The message arrives as one line; the 5-second timeout bounds the wait.
			assertEquals("deal", new BufferedReader(new InputStreamReader(again.getInputStream())).readLine());
		}
	}

	@Test
	public void aTableStartsAgainWithoutBeingCreatedAgain() throws IOException {
		int port = hostATable();
		// The host restarts on the same port without createTCPServer, which the second onConnected
		// proves.
		THETCPServerWrapper.closeConnection();
		pause(300);
		THETCPServerWrapper.startConnection();
		await(() -> calls("THETCPServerWrapper.onConnected()") == 2);

		THETCPClientWrapper.createTCPClient("127.0.0.1", port);
		THETCPClientWrapper.startConnection();
		awaitCall("THETCPClientWrapper.onConnected()");
		THETCPClientWrapper.closeConnection();
		// The client likewise reconnects without createTCPClient, and neither side reports an
		// error.
		THETCPClientWrapper.startConnection();
		await(() -> calls("THETCPClientWrapper.onConnected()") == 2);
		assertTrue(nativeCalls().stream().noneMatch(call -> call.endsWith("onError()")));
	}
}
