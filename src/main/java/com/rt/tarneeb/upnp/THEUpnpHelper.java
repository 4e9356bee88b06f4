/*
 * Runs SSDP on one multicast socket, kept in static state that every caller shares. startService
 * joins the group on a background thread, sends one M-SEARCH for game servers, then stays in
 * receive until the socket closes. hostServer and stopServer send alive and byebye notices for the
 * hosted name. receive answers searches for that name and records or drops other devices'
 * announcements in sDevices. The class lock guards sSocket, sAddress and sHostedName; sDevices is
 * a synchronized map, read through getDeviceList. stopService closes the socket, which ends the
 * receive loop.
 */
package com.rt.tarneeb.upnp;

import android.util.Log;

import com.rt.tarneeb.util.THEConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds and announces game tables with SSDP, UPnP's discovery protocol, on the multicast group
 * 239.255.255.250:1900. A hosted table is announced as a device of type
 * THEConstants.UPNP_THETA_SERVER, named by the host, with this device's IP address. The network
 * interface is the system property tarneeb.upnp.interface (a name such as "lo"); without it, the
 * first multicast interface that is up.
 */
public class THEUpnpHelper {

	public interface IConnectionListener {
		void onServiceStarted();
	}

	public static final String INTERFACE_PROPERTY = "tarneeb.upnp.interface";
	private static final String TAG = "THEUpnpHelper";
	private static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 1900);

	/**
	 * Null until startService succeeds, and null again after stopService. announce does nothing
	 * while it is null.
	 */
	private static MulticastSocket sSocket;
	private static String sAddress;
	private static String sHostedName;
	/** Device name to its type and IP address. */
	private static final Map<String, String[]> sDevices = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

	/**
	 * A second call while the socket is open only notifies the listener; it sends no new search
	 * and starts no second receive loop.
	 */
	public static void startService(final IConnectionListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MulticastSocket socket;
				// The socket is opened under the class lock, so concurrent starts open at most
				// one. Only the thread that sets sSocket goes on to search and receive.
				synchronized (THEUpnpHelper.class) {
					try {
						if (sSocket == null) {
							NetworkInterface networkInterface = findInterface();
							socket = new MulticastSocket(GROUP.getPort());
							socket.setNetworkInterface(networkInterface);
							socket.joinGroup(GROUP, networkInterface);
							sAddress = findAddress(networkInterface);
							// sSocket is assigned last, so a failure at an earlier step leaves it
							// null and a later start can try again.
							sSocket = socket;
						} else {
							listener.onServiceStarted();
							return;
						}
					} catch (IOException e) {
						Log.e(TAG, "could not join the SSDP group: " + e);
						return;
					}
				}
				// The listener runs outside the lock, before the search is sent.
				listener.onServiceStarted();
				send(socket, "M-SEARCH * HTTP/1.1", "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
						+ THEConstants.UPNP_THETA_SERVER, GROUP);
				receive(socket);
			}
		}, "SSDP").start();
	}

	/**
	 * stopServer runs first, so the byebye is sent while the socket is still open.
	 */
	public static synchronized void stopService() {
		stopServer();
		if (sSocket != null) {
			sSocket.close();
			sSocket = null;
		}
		sDevices.clear();
	}

	public static synchronized void hostServer(String name) {
		sHostedName = name;
		// While the service is stopped nothing is sent, but the name is still stored.
		announce(sSocket, "ssdp:alive", GROUP);
	}

	public static synchronized void stopServer() {
		announce(sSocket, "ssdp:byebye", GROUP);
		sHostedName = null;
	}

	/** The devices of the given type that announced themselves: name to IP address. */
	public static Map<String, String> getDeviceList(String type) {
		// A copy is returned, so callers can iterate it while receive keeps changing sDevices.
		Map<String, String> devices = new LinkedHashMap<String, String>();
		// A synchronized map has to be locked by hand for iteration. Without the lock, a
		// concurrent put or remove could throw ConcurrentModificationException.
		synchronized (sDevices) {
			for (Map.Entry<String, String[]> device : sDevices.entrySet()) {
				// receive can store the type as the string "null", and such entries match only a
				// request for "null".
				if (device.getValue()[0].equals(type)) {
					devices.put(device.getKey(), device.getValue()[1]);
				}
			}
		}
		return devices;
	}

	private static NetworkInterface findInterface() throws IOException {
		String name = System.getProperty(INTERFACE_PROPERTY);
		if (name != null) {
			// A named interface is used as it is, even a loopback or one that is down, such as
			// "lo"; an unknown name makes getByName return null.
			return NetworkInterface.getByName(name);
		}
		for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Loopback is skipped here, so a machine with only loopback up fails to start unless
			// the property is set.
			if (candidate.isUp() && !candidate.isLoopback() && candidate.supportsMulticast()) {
				return candidate;
			}
		}
		throw new IOException("no multicast interface is up");
	}

	private static String findAddress(NetworkInterface networkInterface) throws IOException {
		for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
			// The first IPv4 address is used. An interface with only IPv6 addresses makes the
			// start fail.
			if (address instanceof Inet4Address) {
				return address.getHostAddress();
			}
		}
		throw new IOException(networkInterface.getName() + " has no IPv4 address");
	}

	/** Announces the hosted table, if any: to the group for NOTIFY, or to a searcher. */
	private static void announce(MulticastSocket socket, String nts, SocketAddress to) {
		// Every caller holds the class lock, so the name and address cannot change while the
		// message is built.
		String name = sHostedName;
		if (socket == null || name == null) {
			return;
		}
		String device = "USN: " + name + "\r\nLOCATION: http://" + sAddress + ":" + THEConstants.SOCKET_PORT_NUMBER + "/";
		// This is an identity check: only the GROUP constant itself selects a multicast NOTIFY
		// with NT. The address of a searcher gets a unicast 200 OK with ST instead.
		if (to == GROUP) {
			send(socket, "NOTIFY * HTTP/1.1", "NT: " + THEConstants.UPNP_THETA_SERVER + "\r\nNTS: " + nts + "\r\n" + device, to);
		} else {
			send(socket, "HTTP/1.1 200 OK", "ST: " + THEConstants.UPNP_THETA_SERVER + "\r\n" + device, to);
		}
	}

	private static void send(MulticastSocket socket, String startLine, String headers, SocketAddress to) {
		// HOST always comes right after the start line. getBytes uses the platform charset.
		byte[] data = (startLine + "\r\nHOST: 239.255.255.250:1900\r\n" + headers + "\r\n\r\n").getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			Log.e(TAG, "could not send " + startLine + ": " + e);
		}
	}

	private static void receive(MulticastSocket socket) {
		// One buffer serves every packet, and its text is copied out before the next receive. A
		// datagram longer than 2048 bytes is cut short.
		byte[] buffer = new byte[2048];
		// The close in stopService makes a blocked receive throw, which returns. isClosed covers a
		// close that happens between packets.
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			String[] lines = new String(packet.getData(), 0, packet.getLength()).split("\r\n");
			Map<String, String> headers = new HashMap<String, String>();
			for (String line : lines) {
				int colon = line.indexOf(':');
				// Names are upper-cased, so "st:" and "ST:" both match. A line with no colon or a
				// leading colon, such as any start line, is skipped.
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
				}
			}
			if (lines[0].startsWith("M-SEARCH")) {
				String target = headers.get("ST");
				// A search is answered only if it targets the game server type or ssdp:all, and
				// only when a name is being hosted.
				if (THEConstants.UPNP_THETA_SERVER.equals(target) || "ssdp:all".equals(target)) {
					synchronized (THEUpnpHelper.class) {
						announce(socket, "ssdp:alive", packet.getSocketAddress());
					}
				}
			} else if ("ssdp:byebye".equals(headers.get("NTS"))) {
				// A byebye removes its USN whatever the device's type.
				sDevices.remove(headers.get("USN"));
			} else if (headers.containsKey("USN") && headers.containsKey("LOCATION")) {
				// A NOTIFY takes its type from NT and any other packet from ST. String.valueOf
				// turns a missing header into "null".
				String type = String.valueOf(lines[0].startsWith("NOTIFY") ? headers.get("NT") : headers.get("ST"));
				try {
					// URI.create throws IllegalArgumentException on malformed text, and getHost is
					// null when the text has no host.
					String ip = URI.create(headers.get("LOCATION")).getHost();
					sDevices.put(headers.get("USN"), new String[] {type, ip});
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "bad LOCATION: " + headers.get("LOCATION"));
				}
			}
		}
	}
}
