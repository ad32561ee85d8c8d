/*
 * Sets up store-specific links, rating prompts, update checks and a store-switch prompt for an
 * app, all driven by a platform code and counters kept in the "aap_prefs" preferences. The
 * constructor resolves the platform into a market name plus rate, share and feature URLs, and
 * then, unless the app id is "0", loads and bumps the run, update and nag counters. On some runs
 * it starts the background update check, whose result comes back on the UI thread into
 * updateAvailable and the stored prefs. Callers then call presentRateIfTime,
 * checkNagForGplaySwitch or presentUpdate, which read that state and show dialogs whose buttons
 * write the counters back.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ApeAppsPromotion {
    private Context context;
    private String applicationName;
    private String applicationID;
    private String applicationVersion;
    private String packageName;
    private String platform;
    private String localizedName;
    private String apeAccountApiKey;
    private String marketName;
    private String rateURL;
    private String shareURL;
    private String featuredPrefix;
    /**
     * Runs since the last rating-prompt reset, loaded from prefs and bumped once per construction;
     * the prompt fires only when it equals exactly 7.
     */
    private int run_count = 0;
    private int gPlayCode = 0;
    /**
     * Both start from prefs ("update_ready", "update_location") and are replaced only by a
     * non-blank, non-"current" update response.
     */
    private String updateLocation;
    private boolean updateAvailable = false;
    /**
     * Computed once in the constructor; checkNagForGplaySwitch does nothing unless it is true.
     */
    private boolean gplaySwitchAvailable = false;
    /**
     * When null, the background update check returns at once and nothing is changed.
     */
    private String ourFileProvider = null;
    /**
     * Created lazily on the first platform-2 rating request and then reused.
     */
    ReviewManager reviewManager = null;
    private String pendingUpdateLocation = null;

    /**
     * Every piece of state that the dialogs use is fixed here, so the object must be built before
     * any present or check method is called.
     */
    public ApeAppsPromotion(
            Context contextArg,
            String applicationNameArg,
            String applicationIDArg,
            String applicationVersionArg,
            String packageNameArg,
            String platformArg,
            String localizedNameArg,
            String apeAccountApiKeyArg,
            String ourFileProvider
    ) {
        Log.d("APE APPS PROMOTION", "here 1");
        this.context = contextArg;
        this.applicationName = applicationNameArg;
        this.applicationID = applicationIDArg;
        this.applicationVersion = applicationVersionArg;
        this.packageName = packageNameArg;
        this.platform = platformArg;
        this.localizedName = localizedNameArg;
        this.apeAccountApiKey = apeAccountApiKeyArg;
        this.ourFileProvider = ourFileProvider;
        // All counters and flags of this class share this one private prefs file, so the keys
        // written here are also read by the listeners below.
        SharedPreferences prefs = contextArg.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);

        // A platform-2 install with no activity that handles the Play Store market scheme falls
        // back to platform "1", so every URL below uses the default web links.
        if (
                this.platform.contentEquals("2")
                        &&
                        !hasGooglePlayMarket(contextArg)
        ) {
            this.platform = "1";
        }

        // Defaults for platform "1" and any unknown code: an app named "My App" gets a rate and
        // share URL ending in "/my-app.html", because every space becomes a hyphen.
        this.marketName = "Ape Market";
        this.rateURL = "https://market.ape-apps.com/" + this.applicationName.toLowerCase().replace(" ","-") + ".html";
        this.shareURL = this.rateURL;
        this.featuredPrefix = "https://market.ape-apps.com/app.php?app=";

        // Codes 2, 3 and 7 override all three URLs; codes 8, 9, 11 and 12 below change only the
        // market name and keep the default web URLs.
        if (this.platform.contentEquals("2")) {
            this.rateURL = "market://details?id=" + this.packageName;
            this.shareURL = "https://play.google.com/store/apps/details?id=" + this.packageName;
            this.featuredPrefix = "market://details?id=";
            this.marketName = "Google Play";
        }
        if (this.platform.contentEquals("3")) {
            this.rateURL = "amzn://apps/android?p=" + this.packageName;
            this.shareURL = "https://www.amazon.com/gp/mas/dl/android?p=" + this.packageName;
            this.featuredPrefix = "amzn://apps/android?p=";
            this.marketName = "Amazon Appstore";
        }
        if (this.platform.contentEquals("7")) {
            this.rateURL = "sam://details?id=" + this.packageName;
            this.shareURL = "https://slideme.org/app/" + this.packageName;
            this.featuredPrefix = "sam://details?id=";
            this.marketName = "SlideMe";
        }
        if (this.platform.contentEquals("8")) {
            this.marketName = "Opera Mobile Store";
        }
        if (this.platform.contentEquals("9")) {
            this.marketName = "Anzhi Market";
        }
        if (this.platform.contentEquals("11")) {
            this.marketName = "GetJar";
        }
        if (this.platform.contentEquals("12")) {
            this.marketName = "Aptoide";
        }
        // With app id "0", no counters are loaded or saved, run_count stays 0 so the rating prompt
        // never fires, and no update check or store-switch prompt is set up.
        if (this.applicationID.contentEquals("0")) {
            return;
        }

        int updateCount = 0;
        int gplayNagCount = 0;

        // These are only the fallbacks for a missing key, so platform 7 waits longer before its
        // first checks on a fresh install and uses the normal cadence once values are stored.
        if (this.platform.contentEquals("7")) {
            updateCount = -5;
            gplayNagCount = -5;
        }

        // Values in prefs win over the defaults above.
        updateCount = prefs.getInt("updateCount", updateCount);
        gplayNagCount = prefs.getInt("gplayNagCount", gplayNagCount);

        this.run_count = prefs.getInt("run_count", 0);
        this.updateAvailable = prefs.getBoolean("update_ready",false);
        this.updateLocation = prefs.getString("update_location","0");

        // The update check runs only on platform "1". A stored count of 4 triggers it and resets
        // the count to 1, which is stored as 2, so later checks happen every third construction
        // (stored values 2, 3, then 4).
        if (
                (updateCount > 3)
                        &&
                        (this.platform.contentEquals("1"))
        ) {
            new checkForUpdate().execute();
            updateCount = 1;
        }
        // All four conditions must hold on this run, and the counter is not reset here. It stays
        // true on later runs until a dialog button writes a negative count back.
        this.gplaySwitchAvailable = gplayNagCount > 3 && this.platform.contentEquals("1") && hasGooglePlayMarket(contextArg) && getIsOnGplay(contextArg);

        // The bumped counters are saved on every construction, so each launch moves every cadence
        // forward by one.
        gplayNagCount = gplayNagCount + 1;
        updateCount = updateCount + 1;
        this.run_count = this.run_count + 1;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("run_count", this.run_count);
        editor.putInt("updateCount", updateCount);
        editor.putInt("gplayNagCount",gplayNagCount);
        editor.apply();
    }

    /**
     * Fetches the first line of the update endpoint off the main thread, and onPostExecute applies
     * it to the outer object's fields and prefs on the UI thread.
     */
    private class checkForUpdate extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            Log.d("APE APPS PROMOTION", "BG 1");
            // A null result makes onPostExecute return without touching any state.
            if (ourFileProvider == null) {
                return null;
            }

            String checkString = "https://market.ape-apps.com/app_resources/new_check_for_updates.php?a=";
            checkString += applicationID;
            checkString += "&v=";
            checkString += applicationVersion;
            checkString += "&p=";
            checkString += platform;
            Log.d("ApeAppsPromotion", "checking: " + checkString);
            try {
                URL url = new URL(checkString);
                URLConnection connection = url.openConnection();
                // Read the result if not available exception will be thrown.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the response is used as the answer.
                String line = reader.readLine();
                reader.close();
                return line;
            } catch (Exception exp) {
                Log.d("APE APPS PROMOTION", "BG 2");
                // Any network or I/O failure becomes the "fail" sentinel, which leaves the stored
                // update state as it was.
                return "fail";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences prefs = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null result or "fail" keeps the earlier state, "current" clears the update flag,
            // and a blank line is ignored; any other text is taken as the update location.
            if (result == null) {
                return;
            }
            if (result.contentEquals("fail")) {
                return;
            }
            if (result.contentEquals("current")) {
                updateAvailable = false;
                editor.putBoolean("update_ready", false);
                editor.apply();
                return;
            }
            if (result.trim().length() < 1) {
                return;
            }

            // The raw response line, untrimmed, is kept as the location, both in memory and in
            // prefs for later constructions.
            updateLocation = result;
            updateAvailable = true;
            editor.putBoolean("update_ready", true);
            editor.putString("update_location",updateLocation);
            editor.apply();
            Log.d("ApeAppsPromotion", "updateLocation: " + updateLocation);
        }
    }

    public String getAppName() {
        return this.applicationName;
    }

    public String getApeMarketId() {
        return this.applicationID;
    }

    public String getApeAppsApiKey() {
        return this.apeAccountApiKey;
    }

    public String getMarketName() {
        return this.marketName;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getRateURL() {
        return this.rateURL;
    }

    public String getShareURL() {
        return this.shareURL;
    }

    public String getFeaturePrefix() {
        return this.featuredPrefix;
    }

    /**
     * Intended to be called once per launch after construction. Because the counter is exact,
     * declining resets the count to 0 and the prompt returns seven launches later, while accepting
     * jumps past 7 for good.
     */
    public void presentRateIfTime(Context contextArg) {
        if (this.run_count == 7) {
            ping_for_rate(contextArg);
        }
    }

    /**
     * With no stored flag, it reports the app as present on Google Play (true).
     */
    public static boolean getIsOnGplay(Context contextArg) {
        SharedPreferences prefs = contextArg.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("app_is_on_google_play",true);
    }

    public void launchRateUri(Context contextArg) {
        // Platform 2 uses the Play in-app review flow, which needs contextArg to be an Activity
        // for the cast below. If requesting review info fails, it opens rateURL as every other
        // platform does.
        if (this.platform.contentEquals("2")) {
            if (reviewManager == null) {
                reviewManager = ReviewManagerFactory.create(contextArg);
            }
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow((Activity) contextArg, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        Log.d("Ape Apps Promotion", "Review Completed");
                    });
                } else {
                    // This runs from the review request's completion listener, which is why the
                    // store link is opened through a helper method here.
                    this.launchReviewFlowOldFashionedWay(contextArg);
                }
            });
            return;
        }
        // Every platform except "2" opens rateURL with a plain view intent, for example a
        // custom-scheme URL for platform 3 or 7, or the web page for platform 1.
        android.content.Intent store_intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        store_intent.setData(android.net.Uri.parse(this.rateURL));
        contextArg.startActivity(store_intent);
    }

    private void launchReviewFlowOldFashionedWay(Context contextArg) {
        android.content.Intent store_intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        store_intent.setData(android.net.Uri.parse(this.rateURL));
        contextArg.startActivity(store_intent);
    }

    /**
     * Builds the rate-me dialog. Accepting stops later prompts and opens the rating flow, while
     * declining or cancelling resets the count so the prompt comes back.
     */
    private void ping_for_rate(final Context contextArg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextArg);
        alertDialog.setTitle(contextArg.getString(R.string.rate_me_nagger_title) + " " + this.localizedName);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(contextArg.getString(R.string.dialog_ok_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting 99 and saving it moves the counter past 7, so the equality test
                        // in presentRateIfTime never matches again as the count keeps climbing.
                        run_count = 99;
                        SharedPreferences.Editor prefs_editor = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit();
                        prefs_editor.putInt("run_count",run_count);
                        prefs_editor.apply();
                        launchRateUri(contextArg);
                    }
                });
        alertDialog.setNegativeButton(contextArg.getString(R.string.dialog_harsh_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetRunCount();
                    }
                });
        alertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        resetRunCount();
                    }
                });

        alertDialog.setMessage(contextArg.getString(R.string.general_greeting) + "  " + contextArg.getString(R.string.general_thanks_for) + " " + this.localizedName + ".  " + contextArg.getString(R.string.rate_me_nagger_plea));
        // Any failure to create or show the dialog is caught and only logged.
        try {
            AlertDialog rateMeDialog = alertDialog.create();
            rateMeDialog.show();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Writes 0 to both the field and prefs, so the next construction counts 1 and the prompt
     * appears on the seventh one.
     */
    private void resetRunCount() {
        this.run_count = 0;
        SharedPreferences.Editor prefs_editor = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit();
        prefs_editor.putInt("run_count",this.run_count);
        prefs_editor.apply();
    }

    public boolean updateReady() {
        return this.updateAvailable;
    }

    /**
     * Offers to open the Play Store listing for packageName. Each answer writes a negative nag
     * count, which pushes the next offer several launches away.
     */
    public void checkNagForGplaySwitch(final Context contextArg) {
        if (!(this.gplaySwitchAvailable)) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextArg);
        alertDialog.setTitle(contextArg.getString(R.string.gplay_nag_header));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(contextArg.getString(R.string.dialog_ok_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        android.content.Intent market_intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + packageName));
                        contextArg.startActivity(market_intent);
                        SharedPreferences.Editor prefs_editor = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit();
                        // Stored -1 is read and bumped on each construction (-1, 0, 1, 2, 3), so a
                        // count of 4 is read again on the sixth construction after accepting.
                        prefs_editor.putInt("gplayNagCount",-1);
                        prefs_editor.apply();
                    }
                });
        alertDialog.setNegativeButton(contextArg.getString(R.string.dialog_soft_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor prefs_editor = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit();
                        // Stored -4 delays the next offer further: the reads run from -4 to 3
                        // first, so the dialog can return only on the ninth construction.
                        prefs_editor.putInt("gplayNagCount",-4);
                        prefs_editor.apply();
                    }
                });
        alertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        SharedPreferences.Editor prefs_editor = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit();
                        prefs_editor.putInt("gplayNagCount",-4);
                        prefs_editor.apply();
                    }
                });

        alertDialog.setMessage(this.localizedName + "  " + contextArg.getString(R.string.gplay_nag_body));
        AlertDialog gplayDialog = alertDialog.create();
        gplayDialog.show();
    }

    /**
     * With no update flagged, it shows an informational dialog whose buttons do nothing. Otherwise
     * it offers a download.
     */
    public void presentUpdate(Activity act) {
        if (!(this.updateAvailable)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
            alertDialog.setTitle(act.getString(R.string.auto_updater_no_update_header));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

            alertDialog.setMessage(act.getString(R.string.auto_updater_no_update_message) + " " + this.localizedName + ".");
            AlertDialog noUpdateDialog = alertDialog.create();
            noUpdateDialog.show();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        alertDialog.setTitle(act.getString(R.string.auto_updater_update_available_header));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(act.getString(R.string.dialog_download),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        android.content.Intent store_intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                        // The download button opens rateURL, the store or web page chosen in the
                        // constructor, not updateLocation.
                        store_intent.setData(android.net.Uri.parse(rateURL));
                        act.startActivity(store_intent);
                    }
                });
        alertDialog.setNegativeButton(act.getString(R.string.dialog_soft_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        alertDialog.setMessage(act.getString(R.string.auto_updater_update_available_prompt) + " " + this.localizedName + " on the Ape Market.  " + act.getString(R.string.auto_updater_update_available_reason));
        AlertDialog updateDialog = alertDialog.create();
        updateDialog.show();
    }

    /**
     * Returns true if any activity that resolves the market search intent belongs to a package
     * whose name contains the Play Store package id.
     */
    public static boolean hasGooglePlayMarket(Context contextArg) {
        List<ResolveInfo> rList = getMarketHandlers(contextArg);
        for (ResolveInfo r : rList) {
            if (r.activityInfo.packageName.contains("com.android.vending")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the activities that can view a market-scheme search URI. The query text is only there
     * to form a valid URI to resolve.
     */
    public static List<ResolveInfo> getMarketHandlers(Context contextArg) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager pm = contextArg.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list;
    }

    public String getAppVersion() {
        return this.applicationVersion;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

    }
}
