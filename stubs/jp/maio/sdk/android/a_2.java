/* Stand-in for the maio SDK (not the real SDK): why the SDK failed. */
package jp.maio.sdk.android;

public enum a_2 {
	NETWORK, VIDEO, UNKNOWN
}
