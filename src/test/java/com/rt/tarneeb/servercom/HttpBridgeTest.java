/*
 * Starts a local HttpServer on a free loopback port with four paths: a JSON reply, an XML error,
 * an empty reply and a body that stalls. It then sends requests through THEHTTPPostWrapper and
 * THEFriendListFetcher and checks the callback string each delivers to native code. Every handler
 * records the method-override header and the body into received. Tests can thus check how a
 * request was sent as well as how its reply became JSON. start() runs after the server is up, so
 * url is set before any test.
 */
package com.rt.tarneeb.servercom;

import static org.junit.Assert.assertEquals;

import com.rt.tarneeb.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game server and friend-list requests, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest extends Game {

	private HttpServer server;
	/** What the server received: the method override header, then the body. */
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private String url;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back when url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/json", exchange -> reply(exchange, 200, "{\"Id\":7}"));
		server.createContext("/xml", exchange -> reply(exchange, 400, "<Error><Message>Name \"Ali\" taken</Message></Error>"));
		server.createContext("/empty", exchange -> reply(exchange, 204, ""));
		server.createContext("/stall", exchange -> {
			// A 10-byte body is declared but none is sent, and the handler then blocks for 11
			// seconds, so the client's read gives up before the body ends.
			exchange.sendResponseHeaders(200, 10);
			exchange.getResponseBody().flush();
			pause(11000);
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void reply(HttpExchange exchange, int status, String body) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			// A plain POST carries no override header, so the entry starts with the text null.
			received.add(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") + " "
					+ new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// HttpServer takes -1 as "no body", while 0 would start a chunked body, so an empty reply
		// needs -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	public void aPostAnswersWithTheServersJson() {
		THEHTTPPostWrapper.postData(url + "/json", "{\"Name\":\"علي\"}", 3);
		assertEquals("THEHTTPPostWrapper.onResponseRecieved({\"Id\":7}, 3)", awaitCall("THEHTTPPostWrapper."));
		// The Arabic text in the body arrives intact as UTF-8.
		assertEquals("null {\"Name\":\"علي\"}", received.get(0));
	}

	@Test
	public void anXmlAnswerBecomesTheJsonMessageAndAnEmptyOneTheDummy() {
		THEHTTPPostWrapper.putData(url + "/xml", "{}", 4);
		// The 400 XML reply becomes JSON holding its Message, with the inner quotes escaped, plus
		// RegisterStatusId "1".
		assertEquals("THEHTTPPostWrapper.onResponseRecieved({\"Message\":\"Name \\\"Ali\\\" taken\",\"RegisterStatusId\":\"1\"}, 4)",
				awaitCall("THEHTTPPostWrapper.onResponseRecieved"));
		THEHTTPPostWrapper.deleteData(url + "/empty", "{\"dropped\":1}", 5);
		// The 204 reply with no body becomes {"Success":"true"}.
		assertEquals("THEHTTPPostWrapper.onResponseRecieved({\"Success\":\"true\"}, 5)",
				awaitCall("THEHTTPPostWrapper.onResponseRecieved({\"Success"));
		assertEquals("PUT {}", received.get(0));
		// PUT and DELETE are named in the override header; the DELETE body is not sent, so only
		// the method and a space arrive.
		assertEquals("DELETE ", received.get(1));
	}

	@Test
	public void aFriendsListBodyIsUnwrappedAndABodilessPostIsAGet() {
		THEHTTPPostWrapper.postData(url + "/json", "{\"FriendsList\":\"[\\\"1\\\",\\\"2\\\"]\"}", 6);
		awaitCall("THEHTTPPostWrapper.onResponseRecieved");
		// A FriendsList given as a JSON string is sent as a real array.
		assertEquals("null {\"FriendsList\":[\"1\",\"2\"]}", received.get(0));
		// With a null body the request goes out with GET as its override.
		THEHTTPPostWrapper.postData(url + "/json", null, 8);
		awaitCall("THEHTTPPostWrapper.onResponseRecieved({\"Id\":7}, 8)");
		assertEquals("GET ", received.get(1));
	}

	@Test
	public void anUnreachableServerIsAnHttpError() {
		// With the server stopped nothing listens on the port, and the error code is 0 for both
		// classes.
		server.stop(0);
		THEHTTPPostWrapper.postData(url + "/json", "{}", 9);
		assertEquals("THEHTTPPostWrapper.onHTTPError(0, 9)", awaitCall("THEHTTPPostWrapper."));
		THEFriendListFetcher.putData(url + "/json", "{}", 10);
		assertEquals("THEFriendListFetcher.onHTTPError(0, 10)", awaitCall("THEFriendListFetcher."));
	}

	@Test
	public void aBadUrlOrAMissingActivityIsAnHttpError() throws Exception {
		// The '|' makes the URL invalid, which also gives code 0.
		THEHTTPPostWrapper.postData(url + "/json?name=a|b", "{}", 13);
		assertEquals("THEHTTPPostWrapper.onHTTPError(0, 13)", awaitCall("THEHTTPPostWrapper."));
		Field context = THEHTTPPostWrapper.class.getDeclaredField("mContext");
		context.setAccessible(true);
		// Clearing the static mContext through reflection; the next error is read without waiting,
		// so it is already recorded when postData returns.
		context.set(null, null);
		THEHTTPPostWrapper.postData(url + "/json", "{}", 14);
		assertEquals("THEHTTPPostWrapper.onHTTPError(0, 14)", nativeCalls().get(1));
	}

	@Test
	public void aBodyThatStopsComingIsATimeout() {
		THEHTTPPostWrapper.postData(url + "/stall", "{}", 15);
		// The stalled body gives code 1, unlike the connection and URL failures, which give 0.
		assertEquals("THEHTTPPostWrapper.onHTTPError(1, 15)", awaitCall("THEHTTPPostWrapper."));
	}

	@Test
	public void theFriendListFetcherEscapesTheXmlMessage() {
		THEFriendListFetcher.postData(url + "/xml", "{\"FriendsList\":\"[1]\"}", 11);
		assertEquals("THEFriendListFetcher.onResponseRecieved({\"Message\":\"Name \\\"Ali\\\" taken\",\"RegisterStatusId\":\"1\"}, 11)",
				awaitCall("THEFriendListFetcher."));
		// The fetcher sends the FriendsList string as it is, where THEHTTPPostWrapper turns it
		// into an array.
		assertEquals("null {\"FriendsList\":\"[1]\"}", received.get(0));
		THEFriendListFetcher.deleteData(url + "/empty", null, 12);
		assertEquals("THEFriendListFetcher.onResponseRecieved({\"Success\":\"true\"}, 12)",
				awaitCall("THEFriendListFetcher.onResponseRecieved({\"Success"));
	}
}
