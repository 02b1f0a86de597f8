/*
 * Stand-in for the maio SDK (not the real SDK): only what the adapter calls. The zones in ZONES_ON_OFFER
 * have an ad, any other zone has none; callbacks are posted on the main looper and a shown ad plays to its end,
 * DURATION_SECONDS after its start.
 */
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class b_2 {
	private static final int DURATION_SECONDS = 30;
	public static final Set<String> ZONES_ON_OFFER = Collections.synchronizedSet(new HashSet<String>());
	public static c listener;

	/**
	 * Starts the SDK for the media: reports it initialized, then each zone that can show.
	 */
	public static void a(Activity activity, String mediaId, final c listener) {
		b_2.listener = listener;
		final ArrayList<String> zones;
		synchronized (ZONES_ON_OFFER) {
			zones = new ArrayList<String>(ZONES_ON_OFFER);
		}
		post(0, new Runnable() {
			public void run() {
				listener.onInitialized();
				for (String zoneId : zones) {
					listener.didChangeCanShow(zoneId, true);
				}
			}
		});
	}

	/**
	 * @return whether the zone can show an ad
	 */
	public static boolean a(String zoneId) {
		return listener != null && ZONES_ON_OFFER.contains(zoneId);
	}

	/**
	 * Shows the zone's ad.
	 */
	public static void b(final String zoneId) {
		if (!a(zoneId)) {
			post(0, new Runnable() {
				public void run() {
					listener.onFailed(a_2.UNKNOWN, zoneId);
				}
			});
			return;
		}
		post(0, new Runnable() {
			public void run() {
				listener.onOpenAd(zoneId);
				listener.onStartedAd(zoneId);
			}
		});
		post(DURATION_SECONDS * 1000L, new Runnable() {
			public void run() {
				listener.onFinishedAd(DURATION_SECONDS, false, DURATION_SECONDS, zoneId);
				listener.onCloseAd(zoneId);
			}
		});
	}

	private static void post(long delayMillis, Runnable callback) {
		new Handler(Looper.getMainLooper()).postDelayed(callback, delayMillis);
	}
}
