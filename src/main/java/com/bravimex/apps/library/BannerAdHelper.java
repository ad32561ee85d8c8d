/*
 * Fills a RelativeLayout with a banner, trying each configured ad network in turn and falling back
 * to a WebView page banner when none is left. adOrder is the shared queue: setUpAdOrder rebuilds
 * it from the stored ad policy and the ids that are set, showNextBanner pops its head, and each
 * network's failure callback calls showNextBanner again. The constructor reads AdMob ids from
 * bah_prefs and counts launches. From the second launch it refreshes the ad policy, and on the
 * third it refreshes the AdMob ids, both in AsyncTasks that write back to bah_prefs. A show method
 * sets adLayout, so it must run before any banner code.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class BannerAdHelper {

    private AppCompatActivity context;
    private RelativeLayout adLayout;

    private AnalyticsHelper ah;

    /**
     * "0" means not configured throughout the class, and AdMob is queued only when both ids differ
     * from it.
     */
    private String admobApp = "0";
    private String admobBanner = "0";
    private String facebookBanner = "0";
    private String apeMarketId;
    private String currentPlatform;
    private ConsentHelper consentHelper;

    /**
     * Queue of network codes taken from the front: "1" is Facebook and "2" is AdMob. An empty
     * queue means the WebView banner is next.
     */
    private ArrayList<String> adOrder;

    /**
     * True while the WebView banner is in adLayout, so updateBlend knows to reload it with the new
     * colour.
     */
    private boolean showingNative = false;
    private boolean fixedSize = false;

    private com.google.android.gms.ads.AdView googleAdView;
    private com.facebook.ads.AdView facebookAdView;

    private boolean blendColor = false;
    private boolean isForTv = false;

    private String colorToBlend = "#222222";

    /**
     * On platform "2" with an empty queue this stops any banner from showing; otherwise it is
     * passed to the WebView as kg=1.
     */
    private boolean useKidsGloves = false;

    public BannerAdHelper(AppCompatActivity context, String platformString, String apeMarketId, String defaultAdmobApp, String defaultAdmobBanner, boolean useKidsGloves, ConsentHelper ch) {
        this.context = context;
        consentHelper = ch;
        this.useKidsGloves = useKidsGloves;
        //Admob ads
        SharedPreferences prefs = context.getSharedPreferences(
                "bah_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        this.apeMarketId = apeMarketId;
        currentPlatform = platformString;

        // Stored server ids replace the defaults only when both defaults are given. With either
        // default null, both ids stay "0" and AdMob is never queued, even if ids were saved
        // earlier.
        if (defaultAdmobApp!=null && defaultAdmobBanner!=null) {
            admobApp = prefs.getString("bah_server_admob_app", defaultAdmobApp);
            admobBanner = prefs.getString("bah_server_admob_banner", defaultAdmobBanner);
        }

        // MobileAds is started under the same condition that puts AdMob in the queue.
        if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0")) {
            MobileAds.initialize(this.context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d(
                            "BannerAdHelper",
                            "admob is init");
                }
            });
        }

        // Platforms "1" and "8" are treated as "2" when the Google Play store is present. That
        // changes the p value sent to the WebView and lets the kids setting suppress the fallback
        // banner.
        if (currentPlatform.contentEquals("1") || currentPlatform.contentEquals("8")) {
            //treat as Google Play when its market is installed
            if (ApeAppsPromotion.hasGooglePlayMarket(context)) {
                currentPlatform = "2";
            }
        }

        // Built here so adOrder is never null when showNextBanner first runs.
        setUpAdOrder();

        // Launch counter kept in bah_prefs. On the second construction only the policy check runs;
        // on the third, runCount goes from 2 to 3 and both tasks run; from the fourth on, only the
        // policy check runs.
        int runCount = prefs.getInt(
                "run_count", 0);
        runCount++;

        if (runCount>=2) {
            //check ad policy
            new UpdateAdPolicy().execute();
        }

        if (runCount==3) {
            //check admob ids
            new RefreshAdmobIds().execute();
        }

        editor.putInt(
                "run_count", runCount);
        editor.apply();
    }

    public void setAnalyticsHelper(AnalyticsHelper ah) {
        this.ah = ah;
    }

    public void setMobfoxId(String id) {
    }

    public void setAmazonId(String id) {
    }

    public void preferMobfox() {
    }

    /**
     * Ignored for null or "0". Rebuilding the queue puts Facebook ahead of AdMob, and it also
     * resets any queue that showNextBanner was partway through.
     */
    public void setFacebookId(String id) {
        if (id!=null && !id.contentEquals("0")) {
            AudienceNetworkAds.initialize(context);

            facebookBanner = id;
            Log.d("BannerAdHelper", "FACEBOOK ID SET: " + facebookBanner);
            setUpAdOrder();
        }
    }

    public void onPause () {
    }

    public void onResume () {
    }

    public void onDestroy() {
        if (facebookAdView!=null) {
            facebookAdView.destroy();
        }
    }

    /**
     * Makes the WebView banner fill its parent instead of being 50 dp tall. The queue's contents
     * do not depend on isForTv.
     */
    public void useTvAds() {
        isForTv = true;
        setUpAdOrder();
    }

    /**
     * A stored policy other than "0" leaves the queue empty, so every show goes straight to the
     * WebView banner unless the kids setting stops it. With policy "0" Facebook is queued before
     * AdMob when their ids are set, e.g. both set gives ["1", "2"].
     */
    private void setUpAdOrder() {
        SharedPreferences prefs = context.getSharedPreferences(
                "bah_prefs", Context.MODE_PRIVATE);

        String adPolicy = prefs.getString("aap_ad_policy", "0");
        adOrder = new ArrayList<String>();
        if (!adPolicy.contentEquals("0")) {
            return;
        }

        //put in order of preference
        if (!facebookBanner.contentEquals("0")) {
            adOrder.add("1");
        }

        if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0")) {
            adOrder.add("2");
        }
    }

    /**
     * Fixed size affects only AdMob, which then uses the standard banner size instead of an
     * adaptive width.
     */
    public void showBannerFixedSize(RelativeLayout adLayout) {
        this.adLayout = adLayout;
        fixedSize = true;
        showNextBanner();
    }

    public void showBanner(RelativeLayout adLayout) {
        this.adLayout = adLayout;
        fixedSize = false;
        showNextBanner();
    }

    /**
     * The colour is sent to the WebView banner without its #; network banners ignore it.
     */
    public void showBannerAndBlend(RelativeLayout adLayout, String colorToBlend) {
        this.adLayout = adLayout;
        fixedSize = false;
        blendColor = true;
        this.colorToBlend = colorToBlend;
        showNextBanner();
    }

    /**
     * Reloads only while the WebView banner is showing; otherwise the new colour is used at the
     * next fallback.
     */
    public void updateBlend(String newBlendColor) {
        colorToBlend = newBlendColor;
        if (showingNative) {
            juiceUpNativeAd();
        }
    }

    private void showNextBanner() {
        Log.d("BannerAdHelper", "SHOW NEXT BANNER");
        showingNative = false;

        // When the queue is empty, shows the WebView banner and refills the queue so a later show
        // call tries the networks again.
        if (adOrder.size() == 0) {
            if (currentPlatform.contentEquals("2") && useKidsGloves) {
                Log.d("BannerAdHelper", "KIDS GLOVES, DONT SHOW!");
                return;
            }
            juiceUpNativeAd();
            //refill order for next time
            setUpAdOrder();
            return;
        }

        // Pops the head so that a failure callback calling showNextBanner moves on. For example,
        // with ["1", "2"] a Facebook error leads to AdMob, and an AdMob error then leads to the
        // WebView banner.
        String nextInLine = adOrder.get(0);
        adOrder.remove(0);

        if (nextInLine.contentEquals("1")) {
            juiceUpFacebook();
        }

        if (nextInLine.contentEquals("2")) {
            juiceUpAdmob();
        }
    }

    /**
     * Clears adLayout and loads a remote page. The query carries the blend colour without #, a dt
     * flag, the app id, the platform and the kids flag, e.g. #222222 becomes bc=222222. dt is "1"
     * when ThemeSetter.getForegroundDarkReduced returns true for the colour. The values are joined
     * into the URL without encoding.
     */
    private void juiceUpNativeAd() {
        Log.d("BannerAdHelper", "SHOW NATIVE");
        adLayout.removeAllViews();
        facebookAdView = null;
        showingNative = true;

        String dt = "0";
        if (ThemeSetter.getForegroundDarkReduced(colorToBlend)) {
            dt = "1";
        }
        String kg = "0";
        if (useKidsGloves) {
            kg = "1";
        }


        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://market.vendor.example/app_resources/native_banner_display.php?bc=" +
                colorToBlend.replace("#","")
                + "&dt=" + dt
                + "&a=" + apeMarketId
                + "&p=" + currentPlatform + "&kg="+kg
        );

        LinearLayout.LayoutParams params;
        if (isForTv) {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else {
            // The non-TV height is 50 dp in pixels, e.g. 150 px at density 3.0.
            float dipAmount = 50;
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipAmount, context.getResources().getDisplayMetrics());
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)px);
        }

        adLayout.addView(webView, params);

    }

    private void juiceUpFacebook() {
        Log.d("BannerAdHelper", "SHOW FACEBOOK");
        // With no Facebook id, skips straight to the next source in the queue.
        if (facebookBanner.contentEquals("0")) {
            Log.d("BannerAdHelper", "NO ADMOB ID");
            showNextBanner();
            return;
        }
        facebookAdView = null;
        adLayout.removeAllViews();
        // Creates a 50 dp tall Facebook banner and adds it to the layout before loading, so it
        // appears once the ad arrives. Errors go to facebookListener.
        facebookAdView = new AdView(context, facebookBanner, AdSize.BANNER_HEIGHT_50);

        adLayout.addView(facebookAdView);

        facebookAdView.loadAd(facebookAdView.buildLoadAdConfig().withAdListener(facebookListener).build());

    }

    /**
     * Only onError changes the flow: it moves on to the next source in the queue.
     */
    private AdListener facebookListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            Log.d("BannerAdHelper", "FACEBOOK AD ERROR");
            // Wrapped so a failure while logging the message cannot stop the move to the next
            // banner.
            try {
                Log.d("BannerAdHelper", adError.getErrorMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            showNextBanner();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Log.d("BannerAdHelper", "SHOWING FACEBOOK");
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    private void juiceUpAdmob() {
        Log.d("BannerAdHelper", "SHOW ADMOB");
        if (admobBanner.contentEquals("0")) {
            Log.d("BannerAdHelper", "NO ADMOB ID");
            showNextBanner();
            return;
        }
        facebookAdView = null;
        adLayout.removeAllViews();
        googleAdView = new com.google.android.gms.ads.AdView(context);

        googleAdView.setAdUnitId(admobBanner);
        googleAdView.setAdListener(admobListener);
        // Fixed size uses the standard banner; otherwise getAdSize gives an anchored adaptive size
        // for the full screen width.
        if (fixedSize) {
            googleAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        }
        else {
            googleAdView.setAdSize(getAdSize());
        }

        adLayout.addView(googleAdView);

        // An empty extras bundle is attached for the AdMob adapter, so no extra parameters are
        // sent.
        Bundle extras = new Bundle();

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        // The view is already in the layout; the load result arrives in admobListener.
        googleAdView.loadAd(adRequest);

        // Made non-focusable so key focus stays with the app's own views.
        googleAdView.setFocusable(false);
        googleAdView.setFocusableInTouchMode(false);
        googleAdView.clearFocus();

        // Capture key events
        googleAdView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pass key events on
                v.dispatchKeyEvent(event);
                return false;
            }
        });
    }

    private com.google.android.gms.ads.AdListener admobListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            String errorMessage = errorCode.getMessage();
            if (errorMessage!=null) {
                Log.d("BannerAdHelper", "ADMOB FAILURE: " + errorMessage);
            }
            else {
                Log.d("BannerAdHelper", "ADMOB FAILURE");
            }

            showNextBanner();

            googleAdView.clearFocus();

        }

        // Builds and loads a fresh AdMob banner directly, without going through the queue.
        @Override
        public void onAdClosed() {
            juiceUpAdmob();
        }

        // Once an ad arrives, resets the banner to full width and content height. It then removes
        // focus from the banner and from whatever view in the activity holds it.
        @Override
        public void onAdLoaded() {
            Log.d("BannerAdHelper", "ADMOB LOADED!");
            super.onAdLoaded();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            googleAdView.setLayoutParams(params);

            googleAdView.setFocusable(false);
            googleAdView.setFocusableInTouchMode(false);
            googleAdView.clearFocus();
            final View focused = context.getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
            }

        }
    };

    /**
     * The width in dp is the pixel width divided by density, truncated, e.g. 1080 px at density
     * 2.625 gives 411 dp.
     */
    private com.google.android.gms.ads.AdSize getAdSize() {
        // Determine the screen width in dp to use for the ad width.
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int widthInDp = (int) (outMetrics.widthPixels/ outMetrics.density);

        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthInDp);
    }

    /**
     * Fetches one line of JSON with app and unit fields for this app. On a network error it
     * returns "fail" instead of throwing.
     */
    private class RefreshAdmobIds extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Log.d("BAH", "Checking Units");

            String url = "https://market.vendor.example/app_resources/get_admob_units.php?app="+apeMarketId;

            try {

                URL myurl = new URL(url);
                URLConnection myURLConnection = myurl.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader (
                        myURLConnection.getInputStream()));
                String inputLine = in.readLine();
                in.close();

                return inputLine;

            } catch (Exception e) {
                return "fail";
            }


        }

        @Override
        protected void onPostExecute(String response) {

            Log.d("BAH", "Unit Check Done");

            try {
                Log.d("BAH", response);
                // A null or "fail" response ends in the catch below, which keeps the current ids.
                JSONObject newItem = new JSONObject(response);
                String newApp = newItem.getString("app").trim();
                String newBanner = newItem.getString("unit").trim();

                Log.d("BAH", newApp);
                Log.d("BAH", newBanner);

                if (newApp.contentEquals("0") || newBanner.contentEquals("0")) {
                    //server error - use current admob ids
                    return;
                }

                //no change
                if (newApp.contentEquals(admobApp) && newBanner.contentEquals(admobBanner)) {
                    return;
                }
                //we have changes - update admob ids
                SharedPreferences prefs = context.getSharedPreferences(
                        "bah_prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                // The new ids are only saved; this helper keeps its current ids. They take effect
                // from the next construction, and only when both defaults passed to it are
                // non-null.
                editor.putString("bah_server_admob_app", newApp);
                editor.putString("bah_server_admob_banner", newBanner);
                editor.apply();

                String packageName = context.getPackageName();
                if (packageName==null || packageName.trim().length()==0) {
                    packageName = "Package Unknown";
                }

                // Reported only if setAnalyticsHelper was called before the task finished.
                if (ah!=null) {
                    ah.trackEvent("admob unit update", apeMarketId, packageName, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                //do nothing - use current admob id
            }
        }
    }

    /**
     * Reads the first line of a shared policy file. onPostExecute stores it as aap_ad_policy,
     * which setUpAdOrder checks.
     */
    private class UpdateAdPolicy extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String url = "https://market.vendor.example/adpolicy.txt";

            try {

                URL myurl = new URL(url);
                URLConnection myURLConnection = myurl.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader (
                        myURLConnection.getInputStream()));
                String inputLine = in.readLine();
                in.close();

                return inputLine;

            } catch (Exception e) {
                return "fail";
            }


        }

        @Override
        protected void onPostExecute(String response) {
            // A null line or a failed fetch both become "0", the policy that allows network ads.
            if (response==null) {
                response = "0";
            }
            if (response.contentEquals("fail")) {
                response="0";
            }

            String adPolicy = "0";

            // A response equal to this app's id also becomes "0", so the app named in the file
            // keeps network ads while any other non-"0" response turns them off. For example,
            // response "17" gives policy "0" for app 17 and "17" for every other app.
            if (!response.contentEquals(apeMarketId)) {
                adPolicy = response;
            }

            //update ad policy
            SharedPreferences prefs = context.getSharedPreferences(
                    "bah_prefs", Context.MODE_PRIVATE);

            // Saved before the queue is rebuilt, because setUpAdOrder reads the policy back from
            // the preferences. A banner that is already showing is not changed.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("aap_ad_policy", adPolicy);
            editor.apply();


            //now rebuild ad order
            setUpAdOrder();
        }
    }

}
