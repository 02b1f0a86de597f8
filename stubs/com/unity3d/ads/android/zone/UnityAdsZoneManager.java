/* Stand-in for the Unity Ads SDK (not the real SDK): knows the zones that have an ad on offer. */
package com.unity3d.ads.android.zone;

import com.unity3d.ads.android.UnityAds;

public class UnityAdsZoneManager {
	/**
	 * @return the zone, or null when the game has no such zone on offer
	 */
	public String getZone(String zoneId) {
		return UnityAds.ZONES_ON_OFFER.contains(zoneId) ? zoneId : null;
	}
}
