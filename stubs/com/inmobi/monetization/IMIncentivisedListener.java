/* Stand-in for the InMobi SDK (not the real SDK): only what the adapter calls. */
package com.inmobi.monetization;

import java.util.Map;

public interface IMIncentivisedListener {
	void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> params);
}
