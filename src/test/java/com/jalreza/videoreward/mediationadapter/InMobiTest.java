/*
 * Tests the InMobi adapter: init, prepare and fetch of spot 2, then the load request parameters, a
 * failure with nothing on offer, and the events and reward callback of a full showing.
 */
package com.jalreza.videoreward.mediationadapter;

import static org.junit.Assert.assertEquals;

import com.inmobi.monetization.IMInterstitial;
import com.jalreza.webview.MraidWebView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class InMobiTest extends AdapterTestBase {
	/**
	 * The same params map goes to init and to the adapter, so the config and the adapter agree on
	 * the property id.
	 */
	private InMobi fetched(String propertyId) {
		Map<String, String> params = map("propertyID", propertyId);
		InMobi.init(activity, configs("InMobi", 2, params), USER);
		InMobi inMobi = prepare(new InMobi(), params);
		inMobi.fetch(2);
		return inMobi;
	}

	@Test
	public void fetchLoadsWithTheRequestParams() throws Exception {
		IMInterstitial.PROPERTIES_ON_OFFER.add("property-1");
		fetched("property-1");
		awaitEvent("load 2");
		// The request parameters must be exactly these two, with tp-ver taken from MraidWebView.
		assertEquals(map("tp", "c_adstir", "tp-ver", MraidWebView.getSDKVersion()), IMInterstitial.lastRequestParams);
	}

	@Test
	public void fetchFailsWithNoAdOnOffer() throws Exception {
		// "property-none" is never put on offer, so the only event expected is the failure.
		fetched("property-none");
		awaitEvent("failed 2");
		assertEquals(Arrays.asList("failed 2"), events);
	}

	@Test
	public void showRewardsAndSendsTheRewardCallback() throws Exception {
		IMInterstitial.PROPERTIES_ON_OFFER.add("property-1");
		InMobi inMobi = fetched("property-1");
		awaitEvent("load 2");
		inMobi.show(2);
		awaitEvent("close");
		// Expects reward before finished, and finished without a status.
		assertEquals(Arrays.asList("load 2", "start", "reward", "finished", "close"), events);
		assertRewardCallback("/video/reward/callback/inmobi_sdk");
	}
}
