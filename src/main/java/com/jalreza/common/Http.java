/*
 * Small HTTP helpers: the WebView's default user agent, and a blocking GET that turns every
 * failure into null.
 */
package com.jalreza.common;

import android.content.Context;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	/**
	 * @return the web view's default user agent
	 */
	public static String getUA(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * GET of the url.
	 *
	 * @return the body on a 2xx answer, null on any other answer or error
	 */
	public static String getHttp(String url, int timeoutSeconds, String userAgent) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The seconds are turned into milliseconds, so 5 becomes 5000 for both timeouts and 0
			// means no timeout at all. Above 2147483 seconds the product overflows to a negative
			// value, which makes the setter throw IllegalArgumentException; the catch below then
			// returns null.
			connection.setConnectTimeout(timeoutSeconds * 1000);
			connection.setReadTimeout(timeoutSeconds * 1000);
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			int status = connection.getResponseCode();
			// Redirects the connection follows by default are already resolved at this point. Any
			// other 3xx, a 4xx or 5xx, or -1 for a reply that is not valid HTTP returns null
			// without reading a body.
			if (status < 200 || status >= 300) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.d(e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
