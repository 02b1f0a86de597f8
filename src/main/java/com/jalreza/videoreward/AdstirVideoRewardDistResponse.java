/*
 * Mutable holder of the distribution ids and reward for one spot.
 */
package com.jalreza.videoreward;

/**
 * What the reward distribution answered for a spot: the ids and the reward.
 */
public class AdstirVideoRewardDistResponse {
	/**
	 * spId and nid are 0, and currency and amount are null, until they are set. In the tests, spId
	 * 12 and nid 3 show up as spid=12 and nid=3 in the reward callback query.
	 */
	private int spId;
	private int nid;
	private String currency;
	/**
	 * The amount is kept as text, so "5" goes into the callback and its validation hash exactly as
	 * given.
	 */
	private String amount;

	public int getSpId() {
		return spId;
	}

	public void setSpId(int spId) {
		this.spId = spId;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
