package com.jalreza.videoreward;

import java.util.Map;

/**
 * Wraps the map it is given without copying it, so later changes to that map show through
 * getParameter.
 */
public class AdstirVideoRewardParam {
	private final Map<String, String> parameters;

	public AdstirVideoRewardParam(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}
}
