/*
 * Plain holder pairing an adapter class name with its spots.
 */
package com.jalreza.videoreward;

import java.util.List;

/**
 * The mediation config of one ad network: its adapter's class name and its spots.
 */
public class AdstirVideoRewardConfig {
	private final String className;
	private final List<AdstirVideoRewardSpot> spots;

	public AdstirVideoRewardConfig(String className, List<AdstirVideoRewardSpot> spots) {
		this.className = className;
		this.spots = spots;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Returns the list it was given, not a copy. MaioTest adds a spot through this getter to
	 * change the config in place.
	 */
	public List<AdstirVideoRewardSpot> getSpots() {
		return spots;
	}
}
