/*
 * Connects the Maio video SDK to the reward-video mediation layer and sends a signed server-side
 * reward callback after a full view. The static init registers one listener for all instances;
 * that listener records per-zone readiness in canShow and forwards play events to lastInstance,
 * the adapter that last called show. An instance's fetch first writes reward details to a file in
 * the background, then polls canShow for its zone before reporting load or failure. A non-skipped
 * finish triggers serverSideCallback, which falls back to the saved file when in-memory details
 * are missing and retries the request for several minutes.
 */
package com.jalreza.videoreward.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Sha1;
import com.jalreza.videoreward.AdstirVideoRewardConfig;
import com.jalreza.videoreward.AdstirVideoRewardDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardParam;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardSpot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import jp.maio.sdk.android.a_2;
import jp.maio.sdk.android.b_2;
import jp.maio.sdk.android.c;

import org.json.JSONObject;

public class Maio extends AdapterBase {
	/*
	 *  Server-side callback end point of reward validation
	 */
	private static final String REWARDED_VIDEO_CALLBACK_URL =
			"http://vr.rewardhost.example/video/reward/callback/maio_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	
	/**
	 * Maps a zone ID back to its spot number; init fills it alongside zoneIds.
	 */
	public static HashMap<String, Integer> spots = new HashMap<String, Integer>();
	private static String mediaId;
	private int spot_no;
	/**
	 * Instance that last called show; the static listener routes start, finish, close, click and
	 * failure events to it, so events reach whichever adapter showed most recently.
	 */
	private static Maio lastInstance;
	private static final String NAME = "Maio";
	/**
	 * Zone ID to the latest readiness flag reported by the listener; load waits only for a key to
	 * exist, whatever its value, and every access locks this map.
	 */
	private static HashMap<String, Boolean> canShow = new HashMap<String, Boolean>();
	
	/**
	 * Static so the listener thread and loadRewardInfos share one value; init sets it and
	 * loadRewardInfos may overwrite it from the file.
	 */
	private static String mediaUserId = null;
	private AdstirVideoRewardDistResponse dist;
	private AdstirVideoRewardResult result;
	
	/**
	 * Lock for the reward information file.
	 */
	private static final Object ADSTIR_REWARD_INFO_FILELOCK = REWARD_INFO_FILELOCK;


	/**
	 * Fails at once when the SDK's fullscreen activity is not declared; otherwise saves reward
	 * info off the UI thread and only then calls load, so the callback data is on disk before any
	 * ad can play.
	 */
	@Override
	public void fetch(final int spot_no) {
		this.spot_no = spot_no;
		Log.d("Maio fetch " + spot_no);
		
		// check AndroidManifest.xml
        if(!AndroidManifest.hasActivities(activity.getApplicationContext(),
        		"jp.maio.sdk.android.AdFullscreenActivity")){
        	Log.e("There has no definition of the Maio's activity in AndroidManifest.xml. Please check the manual.");
    		onFailed(spot_no);
        }else{
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... params) {
					// A false result here, like a failed save, makes onPostExecute report onFailed
					// instead of loading.
					if (!hasFreeSpace()) return false;
					return saveRewardInfos();
				}
	            @Override
	            protected void onPostExecute(final Boolean result) {          
	                super.onPostExecute(result);
	                
	                // onPostExecute runs on the UI thread, so both onFailed and load are started
	                // from there.
	                if (result == false)
	                {
	                    Log.d("saveRewardInfos:failed");
	            		onFailed(spot_no);
	                }
	                else
	                {
	                    Log.d("saveRewardInfos:succeed");
		    			load(activity);
	                }
	        	}
        	}.execute();

        }
	}
	
	private boolean hasFreeSpace()
	{
		// Needs strictly more than 1,048,576 bytes free in the app files directory; exactly 1 MiB
		// counts as not enough.
		return (activity.getFilesDir().getFreeSpace() > 1024 * 1024 * 1);
	}
	
	@SuppressLint("UseSparseArrays")
	static public HashMap<Integer, String> zoneIds = new HashMap<Integer, String>();
	/**
	 * Runs its body only while mediaId is null, so once a media ID is set later calls do nothing.
	 * Only spots of configs named Maio are kept, and of those only spots sharing the first MediaID
	 * seen: with spots 1 (m1), 2 (m2), 3 (m1), zoneIds gets 1 and 3.
	 */
	static public void init(final Activity activity, ArrayList<AdstirVideoRewardConfig> config_array, final String mediaUserId) {
		if (mediaId == null) {
			try {
				synchronized (zoneIds) {
					Maio.mediaUserId = mediaUserId;
					for (AdstirVideoRewardConfig config : config_array) {
						if (config.getClassName().equals(NAME)) {
							for (AdstirVideoRewardSpot spot : config.getSpots()) {
								int spot_no = spot.getSpot();
								AdstirVideoRewardParam param = spot.getParam();
								//Check if the same apps by MediaID
								if (mediaId == null || mediaId.equals(param.getParameter("MediaID"))) {
									mediaId = param.getParameter("MediaID");
									zoneIds.put(spot_no, param.getParameter("ZoneID"));
									spots.put(param.getParameter("ZoneID"), spot_no);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(e);
			}

			// The listener is handed to b_2.a on the UI thread, and this one listener serves every
			// instance.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					b_2.a(activity, mediaId, new c() {
							public void onInitialized() {
								Log.d("Maio initialized");
							}

							// Any report, true or false, creates the key that load polls for.
							public void didChangeCanShow(String zoneID, boolean newValue) {
								Log.d("Maio didChangeCanShow: " + zoneID + " : " + newValue);
								synchronized (canShow) {
									canShow.put(zoneID, newValue);
								}
							}

							@Override
							public void onOpenAd(String zoneID) {
								Log.d("Maio onOpenAd");
							}

							public void onStartedAd(String zoneID) {
								Log.d("Maio onStartedAd");
								if (lastInstance != null) {
									lastInstance.onStart();
								}
							}

							public void onFinishedAd(int playtime, final boolean skipped, int duration, String zoneID) {
								Log.d("Maio onFinishedAd");
								AdstirVideoRewardResult result = new AdstirVideoRewardResult();
								// Full views report SHOWN, call onReward and start the server
								// callback; skipped views report SKIPPED and onRewardCanceled
								// instead. Both paths do nothing when no instance has called show
								// yet.
								if(!skipped){
									result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
				               		if (lastInstance != null) {
										lastInstance.onFinished(result);
										lastInstance.onReward();
										
										// Send callback to the reward validator
				        				lastInstance.serverSideCallback();
									}
				            	}else{
				            		result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
				            		if (lastInstance != null) {
										lastInstance.onFinished(result);
										lastInstance.onRewardCanceled();
									}
				            	}
							}

							public void onCloseAd(String zoneID) {
								Log.d("Maio onCloseAd");
								if (lastInstance != null) {
									lastInstance.onClose();
								}
							}

							public void onClickAd(String zoneID) {
								Log.d("Maio onClickAd");
								if (lastInstance != null) {
									lastInstance.onClicked();
								}
							}

							@Override
							public void onFailed(a_2 reason, String zoneID) {
								Log.d("Maio onFailed. " + reason.toString());
								synchronized (canShow) {
									// Storing false still creates the key, so a pending load stops
									// waiting and goes on to its final b_2.a check.
									canShow.put(zoneID, false);
								}
								if (lastInstance != null) {
									// Reports the spot that lastInstance last fetched, not one
									// derived from the zone argument.
									lastInstance.onFailed(lastInstance.spot_no);
								}
							}
						}
					);
				}
			});
		}
	}

	/**
	 * Fails at once for a spot with no zone ID. Otherwise a background thread checks canShow once
	 * a second for up to 15 tries (about 15 seconds); as soon as the zone has any entry it posts
	 * to the UI thread, where b_2.a(zoneId) decides between onLoad and onFailed. If no entry
	 * appears, onFailed is posted after the last try.
	 */
	private void load(final Activity activity) {
		Log.d("Maio::load::Start");
		final String zoneId = zoneIds.get(spot_no);
		if (zoneId == null) {
			onFailed(spot_no);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					//wait for Maio can show 15secs
					for (int i = 0; i < 15; i++) {
						synchronized (canShow) {
							if (canShow.containsKey(zoneId)) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (b_2.a(zoneId)) {
											onLoad(spot_no);
										} else {
											onFailed(spot_no);
										}
									}
								});
								// Returning here ends the thread so the timeout failure below is
								// not also sent.
								return;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt only cuts the current wait short; the loop keeps
							// counting tries.
							e.printStackTrace();
						}
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							onFailed(spot_no);
						}
					});
					return;
				}

			}).start();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getNowDate(){
	    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    final Date date = new Date(System.currentTimeMillis());
	    return sdf.format(date);
	}
	
	/**
	 * Sends the server-side reward callback
	 */
	private void serverSideCallback() {
		// Runs on its own thread because the retries below can block for about ten minutes.
		new Thread(new Runnable(){
			@Override
			public void run(){
				final String userAgent = Http.getUA(activity.getApplicationContext());
				final String rewardId = UUID.randomUUID().toString(); 
				dist = getDistResponse();
				// Either value missing makes it restore dist, ad ID and mediaUserId from the file
				// saved during fetch; with no stored entry for this media ID no callback is sent.
				if (dist == null || mediaUserId == null) {
					Log.d("Load reward info from file");
					if (!loadRewardInfos()) {
						Log.d("--> Failed to load");
						return;
					}
				}
				try {
					// Concatenates spot ID, nid, reward ID, currency, amount and user with no
					// separators before hashing: spId 12, nid 3, currency coin, amount 10, user u1
					// give "123" + UUID + "coin10u1".
					String plainValidation = "" + dist.getSpId() + dist.getNid()+ rewardId + dist.getCurrency() + dist.getAmount() + mediaUserId;
					String validation = Sha1.generate(plainValidation);
	
					// The two %d values are formatted with Locale.getDefault(); user, currency and
					// amount are URL-encoded while the ad ID and UUID go in unchanged.
					final String url = String.format(Locale.getDefault(), REWARDED_VIDEO_CALLBACK_URL,
							dist.getSpId(),
							dist.getNid(),
							URLEncoder.encode(mediaUserId, "UTF-8"),
							getAdId(),
							rewardId,
							URLEncoder.encode(dist.getCurrency(), "UTF-8"),
							URLEncoder.encode(dist.getAmount(), "UTF-8"),
							validation
						);
					Log.d("Maio::Callback URL = " + url);
					
					// Recorded before the first attempt so the URL stays on file if every attempt
					// fails or the process stops mid-retry.
					appendTrackUrl(activity.getApplicationContext(), "0\t" + url + "\n");	// Save or append server side callback URL to a file.
					
					/************************************
					 * *** FAIL SAFE MECHANISM START ***
					 ************************************/
					for(int i=0;i<10;i++){
						// A non-null response counts as success and removes the stored URL; each
						// failure is followed by a 60-second wait, even the tenth, so giving up
						// takes at least ten minutes.
						if(Http.getHttp(url, 10, userAgent) != null){
							/*
							 * Clear specified URL on success.
							 */
							Log.d("Run clearSpecifiedUrl");
							clearSpecifiedUrl(activity.getApplicationContext(), url);
							break;
						}
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							Log.e(e);
						}
					}
					/************************************
					 * *** FAIL SAFE MECHANISM END ***
					 ************************************/
				} catch (Exception e1) {
	                // Any exception ends the callback with no further attempts; the URL is only on
	                // file if it was appended before the failure.
	                Log.e(e1);
				}
			}
		}).start();
	}

	/**
	 * Sets lastInstance under the canShow lock so listener events follow this adapter. Reports
	 * onStartFailed when the spot has no zone ID, the zone never had a readiness report, or
	 * b_2.a(zoneId) returns false; otherwise calls b_2.b(zoneId).
	 */
	@Override
	public void show(int spot_no) {
		Log.d("Maio Show:" + spot_no);
		synchronized (canShow) {
			lastInstance = this;
			String zoneId = zoneIds.get(spot_no);
			if (zoneId == null
					|| !canShow.containsKey(zoneId)
					|| !b_2.a(zoneId)) {
				lastInstance.onStartFailed(spot_no);
			} else {
				b_2.b(zoneId);
			}

		}
	}

	
	@Override
	public void pause() {
		// Do nothing
	}

	@Override
	public void resume(Activity activity) {
		// Do nothing
	}

	@Override
	public void destroy() {
		// Do nothing
	}
	
    /**
     * Load current reward information
     * 
     * @return true, when a information is stored in a file. false, When it is not stored.
     */
    private boolean loadRewardInfos(){
    	boolean result = false;
		FileInputStream fis = null;
		try {
			// Reads the file written by saveRewardInfos; lines are joined without separators
			// before JSON parsing.
			fis = activity.openFileInput("adstir_reward_info.dat");
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder each = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				each.append(line);
			}
			String json = each.toString();
			Log.d("Loaded json = " + json);

			JSONObject json_obj = new JSONObject(json);
			// Entries are keyed by media ID; restoring one also sets the ad ID, the dist response
			// and the static mediaUserId. A missing file, malformed JSON or missing field is
			// caught and yields false.
			if (json_obj.has(mediaId)) {
				JSONObject json_child = json_obj.getJSONObject(mediaId);
				setAdId(json_child.getString("ifa"));
				dist = new AdstirVideoRewardDistResponse();
				dist.setSpId(json_child.getInt("spid"));
				dist.setNid(json_child.getInt("nid"));
				dist.setCurrency(json_child.getString("currency"));
				dist.setAmount(json_child.getString("amount"));
				setDistResponse(dist);
				mediaUserId = json_child.getString("user");
				result = true;
			}
		} catch (Exception e) {
			Log.d(e);
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (Exception e) {
					Log.d(e);
				}
			}
		}
		return result;
    }

    /**
     * Save reward information.
     */
    private boolean saveRewardInfos() {
		synchronized(ADSTIR_REWARD_INFO_FILELOCK){
			FileOutputStream fos = null;
			PrintWriter writer = null ;
			try {
				AdstirVideoRewardDistResponse dist = getDistResponse();
				// Existing content is read before openFileOutput because MODE_PRIVATE replaces the
				// file; the merge keeps other media IDs' entries and replaces only this one.
				final String saved = readRewardInfos(activity);
				fos = activity.openFileOutput("adstir_reward_info.dat", Activity.MODE_PRIVATE);
				String json = new JSONObject(saved){{
					put(mediaId, new JSONObject(){{
						put("spid", dist.getSpId());
						put("nid", dist.getNid());
						put("user", mediaUserId);
						put("ifa", getAdId());
						put("currency", dist.getCurrency());
						put("amount", dist.getAmount());
					}});
				}}.toString();
				Log.d("ADSTIR_REWARD_INFO JSON = " + json);
				writer = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
				writer.print(json);
				writer.flush();
			} catch (Exception e) {
				Log.d(e);
				// Any failure returns false, which makes fetch report onFailed.
				return false;
			}finally{
				try {
					if(fos != null)		fos.close();
					if(writer != null)	writer.close();
				} catch (Exception e) {
					Log.d(e);
				}
			}
		}
		return true;
    }
}
