/* Stand-in for the maio SDK (not the real SDK): the listener of the SDK's events. */
package jp.maio.sdk.android;

public interface c {
	void onInitialized();
	void didChangeCanShow(String zoneId, boolean newValue);
	void onOpenAd(String zoneId);
	void onStartedAd(String zoneId);
	void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);
	void onCloseAd(String zoneId);
	void onClickAd(String zoneId);
	void onFailed(a_2 reason, String zoneId);
}
