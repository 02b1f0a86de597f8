/* Stand-in for the InMobi SDK (not the real SDK): only what the adapter calls. */
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
	/**
	 * The stand-in has nothing to set up: its interstitials need no initialized state.
	 */
	public static void initialize(Activity activity, String propertyId) {
	}
}
