/*
 * Stand-in for the Unity Ads SDK (not the real SDK): only what the adapter calls. The zones in ZONES_ON_OFFER
 * have an ad, any other zone has none; callbacks are posted on the main looper and a shown ad plays to its end.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.android.webapp.UnityAdsWebData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UnityAds {
	public static final Set<String> ZONES_ON_OFFER = Collections.synchronizedSet(new HashSet<String>());
	public static Activity activity;
	public static IUnityAdsListener listener;
	public static Map<String, Object> showOptions;
	private static String zone;

	/**
	 * The gameId argument is ignored in this stub, while Unity Ads uses the game ID to fetch the
	 * game's ads.
	 */
	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		UnityAds.activity = activity;
		UnityAds.listener = listener;
		UnityAdsWebData.load();
		post(new Runnable() {
			public void run() {
				if (ZONES_ON_OFFER.isEmpty()) {
					UnityAds.listener.onFetchFailed();
				} else {
					UnityAds.listener.onFetchCompleted();
				}
			}
		});
	}

	public static void changeActivity(Activity activity) {
		UnityAds.activity = activity;
	}

	public static void setListener(IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static void setZone(String zoneId) {
		zone = zoneId;
	}

	public static boolean canShow() {
		return zone != null && ZONES_ON_OFFER.contains(zone);
	}

	public static void show(Map<String, Object> options) {
		if (!canShow()) {
			return;
		}
		showOptions = options;
		final String shownZone = zone;
		post(new Runnable() {
			public void run() {
				listener.onShow();
				listener.onVideoStarted();
				listener.onVideoCompleted(shownZone, false);
				listener.onHide();
			}
		});
	}

	private static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
