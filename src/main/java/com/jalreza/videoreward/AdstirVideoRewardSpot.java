package com.jalreza.videoreward;

/**
 * One spot number and the parameters it was configured with.
 */
public class AdstirVideoRewardSpot {
	private final int spot;
	private final AdstirVideoRewardParam param;

	public AdstirVideoRewardSpot(int spot, AdstirVideoRewardParam param) {
		this.spot = spot;
		this.param = param;
	}

	public int getSpot() {
		return spot;
	}

	public AdstirVideoRewardParam getParam() {
		return param;
	}
}
