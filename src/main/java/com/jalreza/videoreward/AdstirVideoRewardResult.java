package com.jalreza.videoreward;

/**
 * Holds how a video ended; status stays null until set.
 */
public class AdstirVideoRewardResult {
	public enum Status {
		SHOWN, SKIPPED
	}

	private Status status;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
