/*
 * Adapts an InMobi incentivised interstitial to the adapter base's spot lifecycle. `init` records
 * a property ID per spot and initializes the SDK. `fetch` checks the manifest and saves reward
 * details to a private JSON file, then `load` builds and requests the ad on the UI thread. SDK
 * listener callbacks are mapped onto the base's `onLoad`, `onFailed`, `onStart`, `onClicked`,
 * `onClose`, `onReward` and `onFinished`. On incentive completion a background thread builds a
 * signed callback URL from the distribution response, or from the saved file when that is gone,
 * records it and requests it until one request succeeds. `propertyId` and `spot_no` are instance
 * state shared by `fetch`, `load`, the listeners and the file helpers, so `fetch` must run before
 * `show` can act.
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
import com.jalreza.webview.MraidWebView;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InMobi extends AdapterBase {
    private static final String NAME = "InMobi";

    /**
     * `String.format` in the reward thread fills the placeholders in order: two ints (spid, nid),
     * then six strings; the user, currency and amount are URL-encoded first.
     */
    private static final String REWARDED_VIDEO_CALLBACK_URL = "http://vr.ad-stir.com/video/reward/callback/inmobi_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> propertyIds = new HashMap<>();

    private IMInterstitial rewardedAd;
    private String propertyId;
    /**
     * Set true only in `onInterstitialLoaded`, when the ad is READY and the property ID matches.
     * `load` resets it, and `show` does nothing while it is false.
     */
    private boolean isLoaded = false;
    private int spot_no;
    private AdstirVideoRewardResult result;
    private AdstirVideoRewardDistResponse dist;

    // Serializes writes to the reward info file
    private static final Object ADSTIR_REWARD_INFO_FILELOCK = REWARD_INFO_FILELOCK;

    /**
     * Goes through every config whose class name equals NAME and, for each of its spots, stores
     * the propertyID and initializes the SDK with it. A later spot with the same number overwrites
     * the earlier entry. Any exception is logged and ends the loops early, leaving the map partly
     * filled.
     */
    public static void init(Activity activity , ArrayList<AdstirVideoRewardConfig> configs, String _mediaUserId){
        mediaUserId = _mediaUserId;

        try{
            // The lock keeps concurrent `init` calls from interleaving puts; the reads in `fetch`
            // and the listener do not take it.
            synchronized (propertyIds) {
                for (AdstirVideoRewardConfig config : configs) {
                    if (config.getClassName().equals(NAME)) {
                        for (AdstirVideoRewardSpot spot : config.getSpots()) {
                            int spot_no = spot.getSpot();
                            AdstirVideoRewardParam param = spot.getParam();
                            propertyIds.put(spot_no, param.getParameter("propertyID"));
                            com.inmobi.commons.InMobi.initialize(activity, param.getParameter("propertyID"));
                        }
                    }
                }
            }
        }catch(Exception e){
            Log.e(e);
        }
    }

    @Override
    public void fetch(int spot_no) {
        Log.d("Inmobi fetch " + spot_no);

        // If `init` stored no ID for this spot, `propertyId` becomes null, and that null is then
        // used as the JSON key and the ad request's property.
        propertyId = propertyIds.get(spot_no);
        this.spot_no = spot_no;

        // Without the browser activity declared, the spot fails at once and nothing is saved or
        // loaded.
        if(!AndroidManifest.hasActivities(activity.getApplicationContext(),"com.inmobi.androidsdk.IMBrowserActivity")){
            Log.e("There has no definition of the InMobi's activitiy in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);

            return;
        }

        // Persist the reward info before loading so the callback can be sent later
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Saving needs more than 1024 * 1024 = 1,048,576 bytes free in internal storage;
                // otherwise `fetch` reports failure without touching the file.
                if(!hasFreeSpace()){
                    return false;
                }

                return saveRewardInfos();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // `onPostExecute` runs on the UI thread. A failed save fails the spot rather than
                // loading an ad whose reward details could not be recovered later.
                if(!success){
                    onFailed(spot_no);
                }else{
                    load();
                }
            }
        }.execute();
    }

    private boolean hasFreeSpace(){
        return activity.getFilesDir().getFreeSpace() > 1024 * 1024;
    }

    private void load() {
        isLoaded = false;
        Log.d("InMobi::load::Start");

        // The SDK object is created, configured and told to load on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("InMobi::load::Run");
                rewardedAd = new IMInterstitial(activity, propertyId);

                // Extra request parameters tag the request with the calling SDK and its version.
                HashMap<String, String> param = new HashMap<>();
                param.put("tp", "c_adstir");
                param.put("tp-ver", MraidWebView.getSDKVersion());
                rewardedAd.setRequestParams(param);

                rewardedAd.setIMInterstitialListener(new IMInterstitialListener() {
                    @Override
                    public void onDismissInterstitialScreen(IMInterstitial interstitial) {
                        Log.d("onDismissInterstitialScreen");
                        onClose();
                    }

                    @Override
                    public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
                        Log.d("onInterstitialFailed");

                        if (errorCode == IMErrorCode.DO_MONETIZE) {
                            Log.d("IMErrorCode.DO_MONETIZE");
                        } else if (errorCode == IMErrorCode.DO_NOTHING) {
                            Log.d("IMErrorCode.DO_NOTHING");
                        } else if (errorCode == IMErrorCode.INTERNAL_ERROR) {
                            Log.d("IMErrorCode.INTERNAL_ERROR");
                        } else if (errorCode == IMErrorCode.INVALID_REQUEST) {
                            Log.d("IMErrorCode.INVALID_REQUEST");
                        } else if (errorCode == IMErrorCode.NETWORK_ERROR) {
                            Log.d("IMErrorCode.NETWORK_ERROR");
                        } else if (errorCode == IMErrorCode.NO_FILL) {
                            Log.d("IMErrorCode.NO_FILL");
                        }

                        // Every error code ends in `onFailed`; the branches above only log which
                        // code arrived.
                        onFailed(spot_no);
                    }

                    @Override
                    public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
                        Log.d("onInterstitialInteraction");
                    }

                    @Override
                    public void onInterstitialLoaded(IMInterstitial interstitial) {
                        if (interstitial.getState() == IMInterstitial.State.READY) {
                            Log.d("onInterstitialLoaded " + spot_no);

                            // The base's propertyID overwrites the field and must equal the map
                            // entry for `spot_no`. If it does not, the load is ignored: neither
                            // `onLoad` nor `onFailed` is called.
                            propertyId = getParameters().get("propertyID");
                            String requested_propertyId = propertyIds.get(spot_no);

                            if (requested_propertyId != null && propertyId.equals(requested_propertyId)) {
                                isLoaded = true;
                                onLoad(spot_no);
                            }
                        } else {
                            Log.d("onInterstitialLoaded Failed" + spot_no);
                            onFailed(spot_no);
                        }
                    }

                    @Override
                    public void onLeaveApplication(IMInterstitial interstitial) {
                        Log.d("onLeaveApplication");
                        // Leaving the application is reported to the base as a click.
                        onClicked();
                    }

                    @Override
                    public void onShowInterstitialScreen(IMInterstitial interstitial) {
                        Log.d("onShowInterstitialScreen");
                        onStart();
                    }
                });

                rewardedAd.setIMIncentivisedListener(new IMIncentivisedListener() {

                    @Override
                    public void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> param) {
                        Log.d("onIncentCompleted:" + param);

                        // The reward and an empty result are reported before the server callback
                        // is attempted, so the caller never waits on the network.
                        onReward();
                        result = new AdstirVideoRewardResult();
                        onFinished(result);

                        // Send the reward callback, retrying up to 10 times once a minute
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String ua = Http.getUA(activity.getApplicationContext());
                                // A new random rwd_id per completion gives each callback a
                                // distinct identifier, and that identifier is also part of the
                                // signature.
                                String rwd_id = UUID.randomUUID().toString();
                                dist = getDistResponse();

                                // If either the in-memory distribution response or the user ID is
                                // missing, the values saved by `fetch` under `propertyId` are
                                // restored. Without a saved entry no callback is sent.
                                if (dist == null || mediaUserId == null) {
                                    Log.d("Load reward info from file");
                                    if (!loadRewardInfos()) {
                                        Log.d("--> Failed to load");
                                        return;
                                    }
                                }

                                try {
                                    // The SHA-1 input is spid, nid, rwd_id, currency, amount and
                                    // user concatenated with no separator. For example, spid 12
                                    // and nid 3 begin the string with "123", so the receiver must
                                    // join the same fields in the same order.
                                    String validation = Sha1.generate("" + dist.getSpId() + dist.getNid() + rwd_id + dist.getCurrency() + dist.getAmount() + mediaUserId);
                                    String url = String.format(Locale.getDefault(), REWARDED_VIDEO_CALLBACK_URL, dist.getSpId(), dist.getNid(),
                                            URLEncoder.encode(mediaUserId, "UTF-8"), getAdId(), rwd_id, URLEncoder.encode(dist.getCurrency(), "UTF-8"), URLEncoder.encode(dist.getAmount(), "UTF-8"), validation);

                                    Log.d("InMobi::Callback URL = " + url);

                                    // The URL is recorded with a leading "0\t" before any attempt,
                                    // so it is kept even if every attempt fails.
                                    // `clearSpecifiedUrl` removes it after the first non-null
                                    // response.
                                    appendTrackUrl(activity.getApplicationContext(), "0\t" + url + "\n");

                                    // After each failed request the thread sleeps 60,000 ms,
                                    // including after the tenth, so a send that never succeeds
                                    // keeps the thread alive at least ten minutes. An interrupt
                                    // only cuts one sleep short.
                                    for (int i = 0; i < 10; i++) {
                                        if (null != Http.getHttp(url, 10, ua)) {
                                            Log.d("Run clearSpecifiedUrl");
                                            clearSpecifiedUrl(activity.getApplicationContext(), url);
                                            return;
                                        }

                                        try {
                                            Thread.sleep(1000 * 60);
                                        } catch (InterruptedException e) {
                                            Log.e(e);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }).start();
                    }
                });

                rewardedAd.loadInterstitial();
            }
        });
    }

    /**
     * Reads the whole file into one string with line breaks dropped and parses it as JSON. If
     * there is an entry under the current `propertyId`, it restores the ad ID, the distribution
     * response (in the field and in the base) and the user ID. It returns false for a missing
     * file, bad JSON, or a missing key or field, and the stream is closed in every case.
     */
    private boolean loadRewardInfos(){
        FileInputStream in = null;

        try{
            in = activity.openFileInput("adstir_reward_info.dat");

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String str;

            while((str = reader.readLine()) != null){
                sb.append(str);
            }

            String json = sb.toString();
            Log.d("Loaded json = " + json);

            JSONObject saved = new JSONObject(json);
            if(saved.has(propertyId)) {
                JSONObject info = saved.getJSONObject(propertyId);

                this.setAdId(info.getString("ifa"));

                dist = new AdstirVideoRewardDistResponse();
                dist.setSpId(info.getInt("spid"));
                dist.setNid(info.getInt("nid"));
                dist.setCurrency(info.getString("currency"));
                dist.setAmount(info.getString("amount"));

                this.setDistResponse(dist);

                mediaUserId = info.getString("user");
            }else{
                return false;
            }

            return true;
        }catch(Exception e){
            Log.d(e);
        }finally{
            if(null != in){
                try{
                    in.close();
                }catch(Exception e){
                    Log.d(e);
                }
            }
        }

        return false;
    }

    /**
     * Holding the shared file lock, reads the existing JSON, adds or replaces the entry keyed by
     * `propertyId` and rewrites the whole file, so entries for other property IDs are kept.
     * Returns true only after the new JSON has been flushed.
     */
    private boolean saveRewardInfos(){
        synchronized(ADSTIR_REWARD_INFO_FILELOCK) {
            FileOutputStream out = null;
            PrintWriter writer = null;

            try {
                final AdstirVideoRewardDistResponse dist = getDistResponse();
                // The read must come before `openFileOutput`, because opening in MODE_PRIVATE
                // truncates the file.
                final String saved = readRewardInfos(activity);

                out = activity.openFileOutput("adstir_reward_info.dat", android.content.Context.MODE_PRIVATE);

                // Anonymous `JSONObject` subclasses with instance initializers build the nested
                // entry. If `getDistResponse` returned null, the puts throw and the method returns
                // false.
                String json = new JSONObject(saved) {
                    {
                        put(propertyId, new JSONObject() {
                            {
                                put("spid", dist.getSpId());
                                put("nid", dist.getNid());
                                put("user", mediaUserId);
                                put("ifa", getAdId());
                                put("currency", dist.getCurrency());
                                put("amount", dist.getAmount());
                            }
                        });
                    }
                }.toString();

                Log.d("ADSTIR_REWARD_INFO JSON = " + json);
                writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.print(json);
                writer.flush();

                return true;
            } catch (Exception e) {
                Log.d(e);
            } finally {
                try {
                    if (null != out) {
                        out.close();
                    }

                    if (null != writer) {
                        writer.close();
                    }
                } catch (Exception e) {
                    Log.d(e);
                }
            }
        }

        return false;
    }

    @Override
    public void show(int spot_no) {
        Log.d("InMobi Show:" + spot_no);
        // Acts only after a matching load has set `isLoaded`; otherwise the call is ignored and no
        // event reaches the base.
        if (null != rewardedAd && isLoaded) {
            rewardedAd.show();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume(Activity activity) {
        // A new load starts only once a `fetch` has set `propertyId`, and it skips the free-space
        // check and the save that `fetch` performs.
        if (propertyId != null) {
            this.load();
        }
    }

    @Override
    public void destroy() {
    }
}
