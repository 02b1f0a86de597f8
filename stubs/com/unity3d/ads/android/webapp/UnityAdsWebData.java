/* Stand-in for the Unity Ads SDK (not the real SDK): the zone data, there once the SDK is initialized. */
package com.unity3d.ads.android.webapp;

import com.unity3d.ads.android.zone.UnityAdsZoneManager;

public class UnityAdsWebData {
	private static UnityAdsZoneManager zoneManager;

	public static void load() {
		zoneManager = new UnityAdsZoneManager();
	}

	public static UnityAdsZoneManager getZoneManager() {
		return zoneManager;
	}
}
