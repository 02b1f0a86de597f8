/*
 * Adapts the Unity Ads SDK to the reward-video mediation layer. Static init maps spot numbers to
 * zone IDs and records one game ID; fetch checks the manifest, matches the spot's zone and game
 * against this instance's parameters, and initializes the SDK on first use or reuses it
 * afterwards. The listener turns SDK events into load, start, reward, finish and close callbacks
 * for this instance, and show plays the stored zone when canShowZone allows it.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityAds extends AdapterBase {
	private static final String NAME = "UnityAds";
	/**
	 * Static, so the SDK is initialized once per process; later loads only swap activity and
	 * listener.
	 */
	private static boolean initialized = false;
	static private String gameId;
	private AdstirVideoRewardResult result;
	private int spot_no;
	private String zoneId;

	@SuppressLint("UseSparseArrays")
	static public HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();

	/**
	 * gameId is overwritten for every UnityAds spot, so the last spot read wins; a repeated spot
	 * number replaces its earlier zone ID.
	 */
	static public void init(Activity activity, ArrayList<AdstirVideoRewardConfig> config_array, String mediaUserId) {
		UnityAds.mediaUserId = mediaUserId;
		try {
			synchronized(zoneIds){
	        	for (AdstirVideoRewardConfig config : config_array) {

	        		if(config.getClassName().equals(NAME)){
			        	for (AdstirVideoRewardSpot spot : config.getSpots()) {

							int spot_no = spot.getSpot();
			        		AdstirVideoRewardParam param = spot.getParam();
			        		gameId = param.getParameter("gameID");
			        		zoneIds.put(spot_no, param.getParameter("zoneID"));
			        	}
	        		}
	        	}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Does nothing when fetch never set a zone or the zone cannot show. The user ID goes to the
	 * SDK as sid when known; a failing setZone is logged and show still runs.
	 */
	@Override
	public void show(int spot_no) {
		try {
			if (zoneId != null) {
				if (canShowZone(zoneId)) {
					HashMap<String, Object> zoneParam = new HashMap<String, Object>();
					if(mediaUserId != null){
						zoneParam.put("sid", mediaUserId);
					}
					try {
						com.unity3d.ads.android.UnityAds.setZone(zoneId);
					} catch (IllegalStateException e) {
						Log.d(e);
					}
					com.unity3d.ads.android.UnityAds.show(zoneParam);
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	IUnityAdsListener listener = new IUnityAdsListener() {
		@Override
		public void onVideoStarted() {
			Log.d("onVideoStarted");
			onStart();
		}

		@Override
		public void onVideoCompleted(String rewardItemKey,
				final boolean skipped) {
			Log.d("onVideoCompleted skipped:" + skipped);
			result = new AdstirVideoRewardResult();
			// Reward or cancel is reported before onFinished.
			if (!skipped) {
				result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
				onReward();
			} else {
				result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
				onRewardCanceled();
			}
			onFinished(result);
		}

		@Override
		public void onShow() {
			Log.d("onShow");
		}

		@Override
		public void onHide() {
			Log.d("onHide");
			onClose();

		}

		@Override
		public void onFetchFailed() {
			Log.d("onFetchFailed");
			onFailed(spot_no);
		}

		@Override
		public void onFetchCompleted() {
			// Also called directly by load once the SDK is initialized, so readiness is rechecked
			// for the current zone.
			if (zoneId == null) {
				onFailed(spot_no);
			} else {
				com.unity3d.ads.android.UnityAds.setZone(zoneId);
				if (UnityAds.canShowZone(zoneId)) {
					Log.d("onFetchCompleted");
					onLoad(spot_no);
				} else {
					Log.d("onFetchCompleted::But error.");
					onFailed(spot_no);
				}
			}
		}
	};

	@Override
	public void pause() {
		// Do nothing
	}

	@Override
	public void resume(Activity activity) {
		// Hands the SDK the resumed activity.
		com.unity3d.ads.android.UnityAds.changeActivity(activity);
	}

	@Override
	public void destroy() {
		// Do nothing
	}

	@Override
	public void fetch(int spot_no) {
		Log.d("UnityAds fetch " + spot_no);
		this.spot_no = spot_no;
		
		// check AndroidManifest.xml
        if(!AndroidManifest.hasActivities(activity.getApplicationContext(),
        		"com.unity3d.ads.android.view.UnityAdsFullscreenActivity")){
        	Log.e("There has no definition of the UnityAds's activitiy in AndroidManifest.xml. Please check the manual.");
    		onFailed(spot_no);
        }else{
			load();
        }
	}

	private void load() {
		Log.d("gameId = " + gameId);
		zoneId = zoneIds.get(spot_no);
		
		// The zone and game from this instance's parameters must equal the values init stored; any
		// null or mismatch fails the fetch.
		String check_zone = getParameters().get("zoneID");
		String check_game = getParameters().get("gameID");
		
		if(zoneId == null
		|| check_zone == null
		|| !zoneId.equals(check_zone)
		|| gameId == null
		|| check_game == null
		|| !gameId.equals(check_game)){
			onFailed(spot_no);
		} else {
			try {
				if (!initialized) {
					com.unity3d.ads.android.UnityAds.init(activity, check_game, listener);
					// Set only after init returns, so an exception leaves it false and the next
					// load retries init.
					initialized = true;
				} else {
					com.unity3d.ads.android.UnityAds.changeActivity(activity);
					com.unity3d.ads.android.UnityAds.setListener(listener);
					listener.onFetchCompleted();
				}

				
			} catch (Exception e) {
				Log.e(e);
				onFailed(spot_no);
			}
		}
	}


	/**
	 * For a non-empty zone ID the zone manager must already know the zone before the SDK-wide
	 * canShow is asked; a null or empty ID skips that check.
	 */
	public static boolean canShowZone(String zoneId) {
		boolean result;
		if (zoneId != null && zoneId.length() > 0) {
			UnityAdsZoneManager zoneManager = UnityAdsWebData.getZoneManager();
			if (zoneManager != null && zoneManager.getZone(zoneId) != null) {
				result = com.unity3d.ads.android.UnityAds.canShow();
			} else {
				result = false;
			}
		} else {
			result = com.unity3d.ads.android.UnityAds.canShow();
		}
		return result;
	}
}
