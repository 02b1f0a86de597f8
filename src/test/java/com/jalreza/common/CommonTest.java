/*
 * Tests the common helpers under Robolectric, which supplies the Android Context, WebSettings and
 * manifest these helpers use. The HTTP test runs a local JDK HttpServer.
 */
package com.jalreza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	@Test
	public void sha1IsLowercaseHex() throws Exception {
		// The expected value is the SHA-1 of "abc" as 40 lowercase hex digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1.generate("abc"));
	}

	@Test
	public void getHttpGivesTheBodyOnlyOnSuccess() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/ok");
			// The length 4 matches "body", and the same body is sent with a 404 to show that
			// getHttp drops it.
			exchange.sendResponseHeaders(found ? 200 : 404, 4);
			exchange.getResponseBody().write("body".getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("body", Http.getHttp(base + "/ok", 5, "ua"));
			assertNull(Http.getHttp(base + "/missing", 5, "ua"));
		} finally {
			server.stop(0);
		}
		int closedPort;
		// The port of a socket that is opened and then closed at once is very likely free, so the
		// connection is refused. The exception is caught inside getHttp, which returns null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(Http.getHttp("http://127.0.0.1:" + closedPort + "/ok", 5, "ua"));
	}

	@Test
	public void hasActivitiesOnlyWhenAllAreDeclared() {
		Context context = RuntimeEnvironment.getApplication();
		// Passes only if the manifest Robolectric loads declares both of these activities. The
		// second call fails on the undeclared name even though the first is present.
		assertTrue(AndroidManifest.hasActivities(context,
				"com.inmobi.androidsdk.IMBrowserActivity", "jp.maio.sdk.android.AdFullscreenActivity"));
		assertFalse(AndroidManifest.hasActivities(context,
				"com.inmobi.androidsdk.IMBrowserActivity", "com.example.UndeclaredActivity"));
	}
}
