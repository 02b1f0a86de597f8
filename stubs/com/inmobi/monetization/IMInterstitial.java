/*
 * Stand-in for the InMobi SDK (not the real SDK): only what the adapter calls. The properties in
 * PROPERTIES_ON_OFFER have an ad, any other has none; callbacks are posted on the main looper and a
 * shown ad plays to its end. lastRequestParams holds the params of the last ad request.
 */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IMInterstitial {
	public enum State {
		INIT, LOADING, READY, ACTIVE
	}

	public static final Set<String> PROPERTIES_ON_OFFER = Collections.synchronizedSet(new HashSet<String>());
	public static Map<String, String> lastRequestParams;

	private final String propertyId;
	private volatile State state = State.INIT;
	private Map<String, String> requestParams = new HashMap<String, String>();
	private IMInterstitialListener listener;
	private IMIncentivisedListener incentivisedListener;

	public IMInterstitial(Activity activity, String propertyId) {
		this.propertyId = propertyId;
	}

	public void setRequestParams(Map<String, String> params) {
		requestParams = params;
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public void setIMIncentivisedListener(IMIncentivisedListener listener) {
		incentivisedListener = listener;
	}

	public State getState() {
		return state;
	}

	public void loadInterstitial() {
		state = State.LOADING;
		lastRequestParams = requestParams;
		post(new Runnable() {
			public void run() {
				// The fill here depends only on PROPERTIES_ON_OFFER, while InMobi's SDK requests
				// the ad from its ad server.
				if (PROPERTIES_ON_OFFER.contains(propertyId)) {
					state = State.READY;
					listener.onInterstitialLoaded(IMInterstitial.this);
				} else {
					state = State.INIT;
					listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
				}
			}
		});
	}

	public void show() {
		if (state != State.READY) {
			return;
		}
		state = State.ACTIVE;
		post(new Runnable() {
			public void run() {
				listener.onShowInterstitialScreen(IMInterstitial.this);
				incentivisedListener.onIncentCompleted(IMInterstitial.this, new HashMap<Object, Object>());
				state = State.INIT;
				listener.onDismissInterstitialScreen(IMInterstitial.this);
			}
		});
	}

	private static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
