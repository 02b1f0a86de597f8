/*
 * Plays the caller for all three networks in one run. It builds a config per network, calls each
 * adapter's static init, hands each adapter its activity, parameters, dist response, ad id and a
 * printing listener, then fetches and shows all three while a local server counts the reward
 * callbacks. The main looper is advanced by await, because the adapters' events arrive through it.
 */
package com.jalreza.videoreward.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.inmobi.monetization.IMInterstitial;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.jalreza.videoreward.mediationadapter.AdapterBase;
import com.jalreza.videoreward.mediationadapter.InMobi;
import com.jalreza.videoreward.mediationadapter.Maio;
import com.jalreza.videoreward.mediationadapter.UnityAds;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.maio.sdk.android.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the caller's part: configures, loads and shows one rewarded video of each network (the stand-ins
 * in stubs/), and prints the events and the reward callbacks that reach a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {
	/**
	 * Synchronized because listeners may be called off the test thread. As a Set it counts
	 * repeated event strings once; since each string starts with the network and spot, different
	 * adapters never collide.
	 */
	private final Set<String> events = Collections.synchronizedSet(new HashSet<String>());

	@Test
	public void run() throws Exception {
		AtomicInteger callbacks = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			System.out.println("reward callback request: " + exchange.getRequestURI());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			callbacks.incrementAndGet();
		});
		server.start();
		// HttpURLConnection sends plain-http requests through http.proxyHost and http.proxyPort,
		// so every callback URL reaches this server whatever host it names. These properties are
		// never cleared here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each id put on offer matches a zone or property in params below; AdapterTestBase's tests
		// show a spot with nothing on offer failing its fetch.
		com.unity3d.ads.android.UnityAds.ZONES_ON_OFFER.add("zone-1");
		IMInterstitial.PROPERTIES_ON_OFFER.add("property-2");
		b_2.ZONES_ON_OFFER.add("zone-3");
		String[] networks = {"UnityAds", "InMobi", "Maio"};
		List<Map<String, String>> params = List.of(Map.of("gameID", "game-1", "zoneID", "zone-1"),
				Map.of("propertyID", "property-2"), Map.of("MediaID", "media-3", "ZoneID", "zone-3"));
		ArrayList<AdstirVideoRewardConfig> configs = new ArrayList<AdstirVideoRewardConfig>();
		// Builds one config per network with a single spot numbered i + 1, so UnityAds has spot 1,
		// InMobi spot 2 and Maio spot 3, each holding the same params map its adapter gets.
		for (int i = 0; i < 3; i++) {
			ArrayList<AdstirVideoRewardSpot> spots = new ArrayList<AdstirVideoRewardSpot>();
			spots.add(new AdstirVideoRewardSpot(i + 1, new AdstirVideoRewardParam(params.get(i))));
			configs.add(new AdstirVideoRewardConfig(networks[i], spots));
		}
		// The static inits receive all three configs and the user id before any adapter instance
		// exists.
		UnityAds.init(activity, configs, "user-1");
		InMobi.init(activity, configs, "user-1");
		Maio.init(activity, configs, "user-1");

		AdapterBase[] adapters = {new UnityAds(), new InMobi(), new Maio()};
		for (int i = 0; i < 3; i++) {
			AdstirVideoRewardDistResponse dist = new AdstirVideoRewardDistResponse();
			// The ids differ per adapter: spId 100, 101 and 102, and nid 1, 2 and 3.
			dist.setSpId(100 + i);
			dist.setNid(i + 1);
			dist.setCurrency("coin");
			dist.setAmount("10");
			adapters[i].setActivity(activity);
			adapters[i].setParameters(params.get(i));
			adapters[i].setDistResponse(dist);
			adapters[i].setAdId("ad-id-1");
			adapters[i].setListener(printing(networks[i] + " spot " + (i + 1)));
		}
		for (int i = 0; i < 3; i++) {
			adapters[i].fetch(i + 1);
		}
		// Waits for any three events, whether onLoad or onFailed, so show runs even if a fetch
		// failed.
		await(() -> events.size() == 3);
		for (int i = 0; i < 3; i++) {
			adapters[i].show(i + 1);
		}
		File trackFile = activity.getFileStreamPath(AdapterBase.TRACK_FILE);
		// Waits for three onClose events, exactly two callback requests and an empty track file.
		// File.length also gives 0 when the file does not exist. This await does not assert, so on
		// timeout the run simply goes on to print.
		await(() -> events.stream().filter(e -> e.endsWith("onClose")).count() == 3 && callbacks.get() == 2
				&& trackFile.length() == 0);
		System.out.println("track file after delivery: \"" + new String(Files.readAllBytes(trackFile.toPath()), "UTF-8") + "\"");
		server.stop(0);
	}

	private AdapterBase.Listener printing(final String who) {
		return new AdapterBase.Listener() {
			private void print(String event) {
				System.out.println("[" + who + "] " + event);
				events.add(who + " " + event);
			}

			public void onLoad(int spot_no) { print("onLoad"); }
			public void onFailed(int spot_no) { print("onFailed"); }
			public void onStartFailed(int spot_no) { print("onStartFailed"); }
			public void onStart() { print("onStart"); }
			public void onFinished(AdstirVideoRewardResult result) {
				// A null result or a null status prints plain "onFinished".
				print("onFinished" + (result == null || result.getStatus() == null ? "" : " " + result.getStatus()));
			}
			public void onReward() { print("onReward"); }
			public void onRewardCanceled() { print("onRewardCanceled"); }
			public void onClose() { print("onClose"); }
			public void onClicked() { print("onClicked"); }
		};
	}

	/** Runs the main looper, a second of its clock at a time, until the condition holds (30 s at most). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 600 rounds: each advances the main looper's clock by 1 s and sleeps 50 ms, so
		// that other threads can progress. That comes to about 30 s of real time but 600 s of
		// looper time.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
	}
}
