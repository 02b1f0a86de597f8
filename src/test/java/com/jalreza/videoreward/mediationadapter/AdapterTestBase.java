/*
 * Shared fixture for the adapter tests. Each test gets a fresh activity, an event list filled by a
 * recording listener, and a local HTTP server that the JVM proxy settings route every plain-http
 * request to. The helpers go in order: configs and map build init input, prepare and loaded set up
 * and fetch an adapter, await drives the main looper, and assertRewardCallback checks one
 * delivered callback against the dist values set in prepare.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalreza.common.Sha1;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs an adapter as its caller does; the reward callbacks reach a local server through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdapterTestBase {
	/**
	 * Contains a space, so the test also checks that the user value is encoded in the callback URL
	 * and decodes back.
	 */
	static final String USER = "user 1";

	protected Activity activity;
	/**
	 * Each listener event becomes a short string such as "load 2" or "finished SHOWN", and tests
	 * compare the whole list to fix the order.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Each callback request that arrived: its URI and the track file as it stood then. */
	private final BlockingQueue<String[]> callbacks = new LinkedBlockingQueue<String[]>();
	private HttpServer server;

	@Before
	public void startActivityAndCallbackServer() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The track file is read before the reply is sent, so the snapshot shows the URL was
			// saved before its delivery completed.
			callbacks.add(new String[] {exchange.getRequestURI().toString(), trackFile()});
			// The length 2 matches the "OK" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopCallbackServer() {
		// Cleared after each test so later tests do not send plain-http requests to a server that
		// has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * One config holding one spot, in mutable lists so a test can add spots.
	 */
	static ArrayList<AdstirVideoRewardConfig> configs(String className, int spot, Map<String, String> params) {
		ArrayList<AdstirVideoRewardSpot> spots = new ArrayList<AdstirVideoRewardSpot>();
		spots.add(new AdstirVideoRewardSpot(spot, new AdstirVideoRewardParam(params)));
		ArrayList<AdstirVideoRewardConfig> configs = new ArrayList<AdstirVideoRewardConfig>();
		configs.add(new AdstirVideoRewardConfig(className, spots));
		return configs;
	}

	/** Hands the adapter what its caller gives it: activity, parameters, dist response, ad id and a listener. */
	<T extends AdapterBase> T prepare(T adapter, Map<String, String> params) {
		// These values feed the callback check: spid=12, nid=3, rwd_currency=coin and
		// rwd_amount=5, and ifa-1 as ifa.
		AdstirVideoRewardDistResponse dist = new AdstirVideoRewardDistResponse();
		dist.setSpId(12);
		dist.setNid(3);
		dist.setCurrency("coin");
		dist.setAmount("5");
		adapter.setActivity(activity);
		adapter.setParameters(params);
		adapter.setDistResponse(dist);
		adapter.setAdId("ifa-1");
		adapter.setListener(new AdapterBase.Listener() {
			public void onLoad(int spot_no) { events.add("load " + spot_no); }
			public void onFailed(int spot_no) { events.add("failed " + spot_no); }
			public void onStartFailed(int spot_no) { events.add("startFailed " + spot_no); }
			public void onStart() { events.add("start"); }
			public void onFinished(AdstirVideoRewardResult result) {
				events.add("finished" + (result == null || result.getStatus() == null ? "" : " " + result.getStatus()));
			}
			public void onReward() { events.add("reward"); }
			public void onRewardCanceled() { events.add("rewardCanceled"); }
			public void onClose() { events.add("close"); }
			public void onClicked() { events.add("clicked"); }
		});
		return adapter;
	}

	/** Fetches the spot as the caller does and waits for its onLoad. */
	<T extends AdapterBase> T loaded(T adapter, Map<String, String> params, int spot_no) throws InterruptedException {
		// Fails through await's assertion if onLoad for that spot does not arrive.
		prepare(adapter, params).fetch(spot_no);
		awaitEvent("load " + spot_no);
		return adapter;
	}

	/** Runs the main looper, a second of its clock at a time, until the condition holds (20 s at most). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 1 s of looper time and 50 ms of real sleep, which makes the 20 s.
		// The condition is checked once more in the assertion after the loop.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	void awaitEvent(String event) throws InterruptedException {
		await(() -> events.contains(event));
	}

	String trackFile() {
		// A missing or unreadable file reads as "", so "not contains" checks also pass when the
		// file was never created.
		try (InputStream in = activity.openFileInput(AdapterBase.TRACK_FILE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Asserts that the next reward callback reaches the server at the path, with its values and their SHA-1
	 * validation, that the track file held it then, and that it is cleared once delivered.
	 */
	void assertRewardCallback(String path) throws Exception {
		await(() -> !callbacks.isEmpty());
		String[] callback = callbacks.poll();
		String url = callback[0];
		assertTrue(url, url.startsWith("http://") && url.contains(path + "?"));
		Map<String, String> query = new HashMap<String, String>();
		// Splits on "&" and on the first "=" only, then URL-decodes the value, so "user%201" or
		// "user+1" becomes "user 1". A pair with no "=" throws.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		// Comparing whole maps also rules out extra keys. rwd_id and validation are taken from the
		// query itself, so only their presence is checked here.
		assertEquals(map("spid", "12", "nid", "3", "user", USER, "ifa", "ifa-1", "rwd_id", query.get("rwd_id"),
				"rwd_currency", "coin", "rwd_amount", "5", "validation", query.get("validation")), query);
		// The hash input joins spid, nid, rwd_id, currency, amount and user in that order. For
		// example, with rwd_id r it is the SHA-1 of "123" + r + "coin5" + "user 1".
		assertEquals(Sha1.generate("123" + query.get("rwd_id") + "coin5" + USER), query.get("validation"));
		// The snapshot must hold the URL with count 0, in the form "0\t" + url + "\n".
		assertTrue(callback[1], callback[1].contains("0\t" + url + "\n"));
		await(() -> !trackFile().contains(url));
	}
}
