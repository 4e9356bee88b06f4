/*
 * Checks table discovery in THEWifiPlayHelper over SSDP multicast on loopback. After
 * initiateWifiPlay reports ready, createServer lists the own table, answers an M-SEARCH for its
 * type and takes in NOTIFY messages from other devices, filed by type. stopServer removes only the
 * own entry. otherDevice plays a second device with its own multicast socket, and closeWifiPlay
 * runs after each test.
 */
package com.rt.tarneeb.wifiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rt.tarneeb.Game;
import com.rt.tarneeb.upnp.THEUpnpHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding tables over SSDP, on the loopback interface (the build sets it). */
@RunWith(RobolectricTestRunner.class)
public class WifiPlayTest extends Game {

	/**
	 * The standard SSDP multicast group and port.
	 */
	private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

	@Before
	public void startGame() {
		start();
	}

	@After
	public void closeWifiPlay() {
		THEWifiPlayHelper.closeWifiPlay();
	}

	/** Another device on the group: sends one SSDP message and returns the first answer, if any is asked for. */
	private static String otherDevice(String message, boolean awaitAnswer) throws IOException {
		try (MulticastSocket socket = new MulticastSocket(0)) {
			// Sending through lo keeps the datagrams on the loopback interface the game listens
			// on.
			socket.setNetworkInterface(NetworkInterface.getByName("lo"));
			byte[] data = message.getBytes();
			socket.send(new DatagramPacket(data, data.length, GROUP));
			if (!awaitAnswer) {
				return null;
			}
			// The timeout makes a missing answer fail the test after 5 seconds instead of blocking
			// it.
			socket.setSoTimeout(5000);
			DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
			socket.receive(answer);
			return new String(answer.getData(), 0, answer.getLength());
		}
	}

	@Test
	public void aHostedTableIsListedUntilItStops() throws IOException {
		THEWifiPlayHelper.initiateWifiPlay();
		assertEquals("THEWifiPlayHelper.onWifiReady()", awaitCall("THEWifiPlayHelper."));
		THEWifiPlayHelper.createServer("Ali");
		// getJSONServerList maps each table name of one type to its address.
		await(() -> THEWifiPlayHelper.getJSONServerList("Theta Server").equals("{\"Ali\":\"127.0.0.1\"}"));

		String answer = otherDevice("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nST: Theta Server\r\n\r\n", true);
		// The answer to the search is an HTTP-style 200 naming the hosted table in its USN line.
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("USN: Ali\r\n"));
		otherDevice("NOTIFY * HTTP/1.1\r\nNT: Theta Server\r\nNTS: ssdp:alive\r\nUSN: Omar\r\nLOCATION: http://127.0.0.1:9600/\r\n\r\n", false);
		// A notice of another type is filed under that type only and stays out of the table list.
		otherDevice("NOTIFY * HTTP/1.1\r\nNT: Printer\r\nNTS: ssdp:alive\r\nUSN: Laser\r\nLOCATION: http://127.0.0.1:631/\r\n\r\n", false);
		await(() -> THEWifiPlayHelper.getJSONServerList("Theta Server").equals("{\"Ali\":\"127.0.0.1\",\"Omar\":\"127.0.0.1\"}"));

		THEWifiPlayHelper.stopServer();
		// Stopping drops only the own table; the table learned by notice stays, and the other
		// type's list is untouched.
		await(() -> THEWifiPlayHelper.getJSONServerList("Theta Server").equals("{\"Omar\":\"127.0.0.1\"}"));
		assertEquals("{\"Laser\":\"127.0.0.1\"}", THEWifiPlayHelper.getJSONServerList("Printer"));
	}
}
