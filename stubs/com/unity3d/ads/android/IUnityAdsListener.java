/* Stand-in for the Unity Ads SDK (not the real SDK): only what the adapter calls. */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onVideoStarted();
	void onVideoCompleted(String rewardItemKey, boolean skipped);
	void onShow();
	void onHide();
	void onFetchFailed();
	void onFetchCompleted();
}
