/*
 * Base class for rewarded-video adapters: each subclass implements fetch, show, pause, resume and
 * destroy, and reports what happens through the protected onX methods, which pass each call on
 * unchanged to the Listener. The caller gives each instance its activity, parameters, dist
 * response, ad id and listener through setters; the tests do this before fetch. The static helpers
 * work on two private app files that every instance shares. One is the track file of reward
 * callback URLs, whose append and rewrite both hold TRACK_FILELOCK. The other is the reward info
 * file, which is read back as JSON.
 */
package com.jalreza.videoreward.mediationadapter;

import android.app.Activity;
import android.content.Context;

import com.jalreza.common.Log;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

/**
 * The base of a rewarded-video adapter. Its caller hands in the activity, the spot's parameters and
 * a listener, which receives the adapter's events.
 */
public abstract class AdapterBase {
	/**
	 * The events an adapter reports. The spot-numbered ones concern loading or starting a given
	 * spot; the rest follow one showing.
	 */
	public interface Listener {
		void onLoad(int spot_no);
		void onFailed(int spot_no);
		void onStartFailed(int spot_no);
		void onStart();
		void onFinished(AdstirVideoRewardResult result);
		void onReward();
		void onRewardCanceled();
		void onClose();
		void onClicked();
	}

	/** Private file of the reward callback URLs not yet delivered, a line each: count TAB url */
	public static final String TRACK_FILE = "reward_track_urls.dat";
	/**
	 * Makes the read and rewrite in clearSpecifiedUrl one step with respect to appendTrackUrl, so
	 * a line appended between them is not lost.
	 */
	private static final Object TRACK_FILELOCK = new Object();
	/** Guards the reward info file, which every adapter keeps its entries in */
	protected static final Object REWARD_INFO_FILELOCK = new Object();

	/**
	 * Static, so one value serves every adapter instance of every network.
	 */
	protected static String mediaUserId;
	protected Activity activity;
	private Map<String, String> parameters;
	private Listener listener;
	private AdstirVideoRewardDistResponse distResponse;
	private String adId;

	public abstract void fetch(int spot_no);
	public abstract void show(int spot_no);
	public abstract void pause();
	public abstract void resume(Activity activity);
	public abstract void destroy();

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public AdstirVideoRewardDistResponse getDistResponse() {
		return distResponse;
	}

	public void setDistResponse(AdstirVideoRewardDistResponse distResponse) {
		this.distResponse = distResponse;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	/**
	 * Each of these forwards to the listener. If setListener was never called, any event throws
	 * NullPointerException.
	 */
	protected void onLoad(int spot_no) {
		listener.onLoad(spot_no);
	}

	protected void onFailed(int spot_no) {
		listener.onFailed(spot_no);
	}

	protected void onStartFailed(int spot_no) {
		listener.onStartFailed(spot_no);
	}

	protected void onStart() {
		listener.onStart();
	}

	protected void onFinished(AdstirVideoRewardResult result) {
		listener.onFinished(result);
	}

	protected void onReward() {
		listener.onReward();
	}

	protected void onRewardCanceled() {
		listener.onRewardCanceled();
	}

	protected void onClose() {
		listener.onClose();
	}

	protected void onClicked() {
		listener.onClicked();
	}

	/**
	 * @return the entries of the reward info file as JSON text, "{}" when there are none
	 */
	protected static String readRewardInfos(Context context) {
		// The lines are joined without their line breaks and then parsed and re-serialized. A
		// missing file, a read error or text that is not a JSON object all give "{}".
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("adstir_reward_info.dat"), "UTF-8"))) {
			StringBuilder json = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				json.append(line);
			}
			return new JSONObject(json.toString()).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	/**
	 * Appends a line (count TAB url, newline) to the track file.
	 */
	protected static void appendTrackUrl(Context context, String line) {
		// The caller supplies the whole line including its "\n", because the writer adds nothing.
		// MODE_APPEND creates the file if it is missing, and failures are only logged.
		synchronized (TRACK_FILELOCK) {
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(TRACK_FILE, Context.MODE_APPEND), "UTF-8")) {
				writer.write(line);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	/**
	 * Removes the lines of the url from the track file.
	 */
	protected static void clearSpecifiedUrl(Context context, String url) {
		synchronized (TRACK_FILELOCK) {
			StringBuilder kept = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(TRACK_FILE), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null;) {
					if (!line.substring(line.indexOf('\t') + 1).equals(url)) {
						kept.append(line).append('\n');
					}
				}
			} catch (FileNotFoundException e) {
				// With no file there is nothing to remove, and none is created.
				return;
			} catch (Exception e) {
				Log.e(e);
				return;
			}
			// MODE_PRIVATE truncates the file, which is rewritten with the kept lines, each ending
			// in "\n". When nothing is kept the file is left empty (length 0).
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(TRACK_FILE, Context.MODE_PRIVATE), "UTF-8")) {
				writer.write(kept.toString());
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}
}
