package com.jalreza.common;

/**
 * Logs under one fixed tag. The Throwable overloads use the exception's toString as the message
 * and pass the exception itself, so the stack trace is logged too.
 */
public class Log {
	private static final String TAG = "VideoReward";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void d(Throwable e) {
		android.util.Log.d(TAG, e.toString(), e);
	}

	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}

	public static void e(Throwable e) {
		android.util.Log.e(TAG, e.toString(), e);
	}
}
