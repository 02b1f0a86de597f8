/*
 * Tests the Maio adapter against one fixed config of spots 3 and 4: loading, fetches made close
 * together, start failures, skipped videos, and a reward callback sent even without a dist
 * response.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import jp.maio.sdk.android.a_2;
import jp.maio.sdk.android.b_2;

import org.junit.Before;
import org.junit.Test;

import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardSpot;

/**
 * Maio starts its SDK once a run, so every test here gives the same config: spot 3 has an ad on offer,
 * spot 4 none.
 */
public class MaioTest extends AdapterTestBase {
	private static final Map<String, String> READY = map("MediaID", "media-1", "ZoneID", "zone-3");

	@Before
	public void initFromConfig() {
		b_2.ZONES_ON_OFFER.add("zone-3");
		ArrayList<AdstirVideoRewardConfig> configs = configs("Maio", 3, READY);
		// getSpots returns the config's own list, so this adds spot 4 to the config that init
		// receives.
		configs.get(0).getSpots().add(new AdstirVideoRewardSpot(4,
				new AdstirVideoRewardParam(map("MediaID", "media-1", "ZoneID", "zone-4"))));
		Maio.init(activity, configs, USER);
	}

	@Test
	public void fetchLoadsAZoneThatCanShow() throws Exception {
		loaded(new Maio(), READY, 3);
		assertEquals(Arrays.asList("load 3"), events);
	}

	@Test
	public void spotsFetchedInCloseSuccessionEachLoadTheirOwnZone() throws Exception {
		// The second fetch is made without waiting for the first, and each must still end with its
		// own zone's outcome.
		prepare(new Maio(), READY).fetch(3);
		prepare(new Maio(), map("MediaID", "media-1", "ZoneID", "zone-4")).fetch(4);
		await(() -> events.size() == 2);
		assertEquals(Arrays.asList("load 3", "failed 4"), events);
	}

	@Test
	public void showOfASpotThatCannotShowFailsToStartAndSdkFailureFails() throws Exception {
		loaded(new Maio(), READY, 3).show(4);
		// Calls the listener held by b_2 directly with a failure for zone-4. The expected list
		// shows the adapter reports it for its own spot, 3.
		b_2.listener.onFailed(a_2.NETWORK, "zone-4");
		assertEquals(Arrays.asList("load 3", "startFailed 4", "failed 3"), events);
	}

	@Test
	public void showRewardsAndSendsTheRewardCallback() throws Exception {
		loaded(new Maio(), READY, 3).show(3);
		awaitEvent("close");
		// Expects "finished SHOWN" before "reward", the reverse of the UnityAds order.
		assertEquals(Arrays.asList("load 3", "start", "finished SHOWN", "reward", "close"), events);
		assertRewardCallback("/video/reward/callback/maio_sdk");
	}

	@Test
	public void rewardCallbackTakesItsValuesFromTheSavedRewardInfo() throws Exception {
		Maio maio = loaded(new Maio(), READY, 3);
		// With no dist response, the callback must still carry spid 12, nid 3, coin and 5, the
		// values saved when the spot was loaded.
		maio.setDistResponse(null);
		maio.show(3);
		assertRewardCallback("/video/reward/callback/maio_sdk");
	}

	@Test
	public void skippedVideoCancelsTheReward() throws Exception {
		loaded(new Maio(), READY, 3).show(3);
		await(() -> events.contains("start"));
		// Calls the listener's onFinishedAd for zone-3 directly. The expected list ends in
		// "finished SKIPPED" then "rewardCanceled", with no close.
		b_2.listener.onFinishedAd(5, true, 30, "zone-3");
		assertEquals(Arrays.asList("load 3", "start", "finished SKIPPED", "rewardCanceled"), events);
	}

	@Test
	public void nowDateIsYearMonthDayAndTime() {
		String now = Maio.getNowDate();
		// Checks only the shape, four-digit year then two-digit fields, as in "2024/01/31
		// 09:05:00".
		assertTrue(now, now.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}
}
