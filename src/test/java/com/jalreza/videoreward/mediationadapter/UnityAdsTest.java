/*
 * Tests the UnityAds adapter with zone-1 on offer and init run before each test: loading, a full
 * showing with the user id passed as sid, a skip, a zone not on offer, and resume with a new
 * activity.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UnityAdsTest extends AdapterTestBase {
	private static final Map<String, String> PARAMS = map("gameID", "game-1", "zoneID", "zone-1");

	@Before
	public void initFromConfig() {
		// zone-1 is put on offer before init, and PARAMS names it, so a fetch of spot 1 can load.
		com.unity3d.ads.android.UnityAds.ZONES_ON_OFFER.add("zone-1");
		UnityAds.init(activity, configs("UnityAds", 1, PARAMS), USER);
	}

	@Test
	public void fetchLoadsAZoneOnOffer() throws Exception {
		loaded(new UnityAds(), PARAMS, 1);
		assertEquals(Arrays.asList("load 1"), events);
	}

	@Test
	public void showRewardsAndSendsTheUserIdAsSid() throws Exception {
		loaded(new UnityAds(), PARAMS, 1).show(1);
		awaitEvent("close");
		assertEquals(Arrays.asList("load 1", "start", "reward", "finished SHOWN", "close"), events);
		// The user given to init must reach the show options under "sid".
		assertEquals(USER, com.unity3d.ads.android.UnityAds.showOptions.get("sid"));
	}

	@Test
	public void skippedVideoCancelsTheReward() throws Exception {
		loaded(new UnityAds(), PARAMS, 1);
		// Calls the SDK listener directly after loading, without show. The expected list puts
		// "rewardCanceled" before "finished SKIPPED", the reverse of Maio's order.
		com.unity3d.ads.android.UnityAds.listener.onVideoCompleted("zone-1", true);
		assertEquals(Arrays.asList("load 1", "rewardCanceled", "finished SKIPPED"), events);
	}

	@Test
	public void fetchFailsWhenTheParametersNameAnotherZone() throws Exception {
		// zone-2 is never put on offer, so the fetch must fail for spot 1.
		prepare(new UnityAds(), map("gameID", "game-1", "zoneID", "zone-2")).fetch(1);
		awaitEvent("failed 1");
	}

	@Test
	public void resumeHandsTheNewActivityToTheSdk() throws Exception {
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		loaded(new UnityAds(), PARAMS, 1).resume(next);
		// The SDK must hold exactly the activity passed to resume, not an equal copy.
		assertSame(next, com.unity3d.ads.android.UnityAds.activity);
	}
}
