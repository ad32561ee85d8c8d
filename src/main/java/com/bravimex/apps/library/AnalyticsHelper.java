/*
 * Sends Google Analytics Measurement Protocol hits as form-encoded POSTs, each on its own
 * background AsyncTask: screen views, events, and ecommerce transactions with their items. The
 * constructor settles the state that every hit shares, a client id kept in private preferences and
 * an installer package name. The public methods choose the trackers. The app's own id is always
 * used, and the fixed global or commerce tracker is added on request. Private builders assemble
 * the parameter list and hand it to AnalyticsDataSender, which encodes it through getQuery. No
 * caller waits for a send or sees whether it worked.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AnalyticsHelper
{
    private Context context;
    /**
     * uuid is sent as cid in every hit, so all hits from one install share a client id for as long
     * as the stored preference lasts.
     */
    private String analyticsId, appName, appVersion, uuid;
    private SharedPreferences prefs;

    /**
     * platformStoreCode ends up as an installer package name, or as null or a dotless value; in
     * those last cases screen views leave out aiid.
     */
    private String platformStoreCode, thisPackageName;

    /**
     * GLOBAL_TRACKER receives install reports and the major screens and events, while
     * COMMERCE_TRACKER receives a copy of every purchase.
     */
    public static final String GLOBAL_TRACKER = "UA-XXXXXXXX-16";
    public static final String COMMERCE_TRACKER = "UA-XXXXXXXX-17";

    public AnalyticsHelper(Context context, String analyticsId, String appName, String appVersion, String platformStoreCode)
    {
        this.context = context;
        this.analyticsId = analyticsId;

        this.appName = appName;
        this.appVersion = appVersion;

        this.thisPackageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();
        // The installer the system reports is used when it looks like a package name, meaning it
        // contains a dot; a null or dotless value falls through to the argument.
        this.platformStoreCode = packageManager.getInstallerPackageName(context.getPackageName());
        if(this.platformStoreCode == null || !this.platformStoreCode.contains("."))
        {
            // Inside this block the bare name platformStoreCode is the constructor argument,
            // because it shadows the field. Codes 1 to 3 map to store package names; for example,
            // a null installer with argument "2" yields the second name. Any other code leaves the
            // field as the installer value.
            if("1".equals(platformStoreCode)) { this.platformStoreCode = "com.bravimex.market"; }
            if("2".equals(platformStoreCode)) { this.platformStoreCode = "com.android.vending"; }
            if("3".equals(platformStoreCode)) { this.platformStoreCode = "com.amazon.venezia"; }
        }

        prefs = context.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
        // "0" marks that no id is stored yet. The first run replaces it with a random UUID and
        // saves it, so later instances reuse the same cid.
        uuid = prefs.getString("ah_uuid", "0");
        if (uuid.contentEquals("0"))
        {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ah_uuid", uuid);
            // apply() writes to disk in the background, but the in-memory preferences already
            // return the new id, so an instance created right after reads the same value.
            editor.apply();
        }
    }

    public void trackInstall(String edition)
    {
        // installFlag limits this report to once per install: 0 sends the hits and then stores 1.
        int installFlag = prefs.getInt("installFlag", 0);
        if(installFlag == 0)
        {
            trackEventItem(this.analyticsId, "Installation", "Edition", edition);
            trackEventItem(GLOBAL_TRACKER, "Installation", "Edition", edition);

            SharedPreferences.Editor editor = prefs.edit();
            // The flag is set once the hits are queued, not once they are delivered, so a send
            // that fails is not retried.
            editor.putInt("installFlag", 1);
            editor.apply();

            // The package-name check also runs only on that first call, and it is skipped when the
            // package name is null or blank.
            if(thisPackageName != null && thisPackageName.trim().length() > 0)
            {
                trackEventItem(this.analyticsId, "Package Check", "Android", thisPackageName);
                trackEventItem(GLOBAL_TRACKER, "Android Package Check", this.appName, thisPackageName);
            }
        }
    }

    private void trackScreenView(String tracker, String screenName)
    {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // For example, a display area of 1080 by 1920 gives "1080x1920".
        String resolution = Integer.toString(width) + "x" + Integer.toString(height);

        List<Pair> apiParams = new ArrayList<Pair>();
        apiParams.add(new Pair("v", "1"));
        apiParams.add(new Pair("tid", tracker));
        apiParams.add(new Pair("cid", this.uuid));
        apiParams.add(new Pair("t", "appview"));
        apiParams.add(new Pair("an", this.appName));
        apiParams.add(new Pair("av", this.appVersion));
        apiParams.add(new Pair("cd", screenName));
        apiParams.add(new Pair("sr", resolution));

        // This uses the same dot test as the constructor, so only a package-like installer name is
        // sent as aiid.
        if(platformStoreCode != null && platformStoreCode.contains("."))
        {
            apiParams.add(new Pair("aiid", this.platformStoreCode));
        }

        // Each hit gets a fresh AsyncTask because an AsyncTask instance can run only once.
        new AnalyticsDataSender().execute(apiParams);
    }

    private void trackEventItem(String tracker, String eventCategory, String eventAction, String eventLabel)
    {
        List<Pair> apiParams = new ArrayList<Pair>();
        apiParams.add(new Pair("v", "1"));
        apiParams.add(new Pair("tid", tracker));
        apiParams.add(new Pair("cid", this.uuid));
        apiParams.add(new Pair("t", "event"));
        apiParams.add(new Pair("an", this.appName));
        apiParams.add(new Pair("av", this.appVersion));
        apiParams.add(new Pair("ec", eventCategory));
        apiParams.add(new Pair("ea", eventAction));
        apiParams.add(new Pair("el", eventLabel));

        new AnalyticsDataSender().execute(apiParams);
    }

    private void trackCommerceTransaction(String tracker, Double price, String transactionId, String afl)
    {
        List<Pair> apiParams = new ArrayList<Pair>();
        apiParams.add(new Pair("v", "1"));
        apiParams.add(new Pair("tid", tracker));
        apiParams.add(new Pair("cid", this.uuid));
        apiParams.add(new Pair("t", "transaction"));
        apiParams.add(new Pair("an", this.appName));
        apiParams.add(new Pair("av", this.appVersion));
        apiParams.add(new Pair("ti", transactionId));

        apiParams.add(new Pair("ta", afl));
        // The transaction revenue is 70% of the price, while trackCommerceItem sends the full
        // price; for example, 2.0 is reported as tr 1.4 and ip 2.0.
        price = (price * 0.70);
        apiParams.add(new Pair("tr", Double.toString(price)));
        // Tax and shipping are fixed at zero and the currency at USD for every transaction.
        apiParams.add(new Pair("ts", "0.00"));
        apiParams.add(new Pair("tt", "0.00"));
        apiParams.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(apiParams);
    }

    private void trackCommerceItem(String tracker, Double price, String transactionId, String itemName, String itemCode)
    {
        List<Pair> apiParams = new ArrayList<Pair>();
        apiParams.add(new Pair("v", "1"));
        apiParams.add(new Pair("tid", tracker));
        apiParams.add(new Pair("cid", this.uuid));
        apiParams.add(new Pair("t", "item"));
        apiParams.add(new Pair("an", this.appName));
        apiParams.add(new Pair("av", this.appVersion));
        apiParams.add(new Pair("ti", transactionId));


        apiParams.add(new Pair("in", itemName));
        apiParams.add(new Pair("ip", Double.toString(price)));
        apiParams.add(new Pair("iq", "1"));
        apiParams.add(new Pair("ic", itemCode));
        apiParams.add(new Pair("iv", "iap"));
        apiParams.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(apiParams);
    }

    //Shortcut methods
    public void trackScreen(String screenName, boolean isMajor)
    {
        trackScreenView(this.analyticsId, screenName);
        // A major screen also records a view on the global tracker, with the app name in place of
        // the screen name.
        if(isMajor) { trackScreenView(GLOBAL_TRACKER, this.appName); }
    }

    public void trackCustomScreen(String customTracker, String screenName)
    {
        trackScreenView(customTracker, screenName);
    }


    public void trackEvent(String category, String action, String label, boolean isMajor)
    {
        trackEventItem(this.analyticsId, category, action, label);
        // Major events are copied unchanged to the global tracker.
        if (isMajor) { trackEventItem(GLOBAL_TRACKER, category, action, label); }
    }

    public void trackCustomEvent(String customTracker, String category, String action, String label)
    {
        trackEventItem(customTracker, category, action, label);
    }


    /**
     * Both trackers get the same transaction id, so the two reports can be matched. Each also gets
     * an item hit carrying the sku under that id.
     */
    public void trackProductTransaction(String sku, String afl, Double price)
    {
        Random rand = new Random();
        // Ids run from t1000 to about two billion, so separate purchases rarely share one.
        int ranNum = (rand.nextInt(Integer.MAX_VALUE - 1000) + 1000);
        // For example, ranNum 48213 gives "t48213", and the same id goes into all four hits below.
        String transactionId = "t" + Integer.toString(ranNum);
        trackCommerceTransaction(this.analyticsId, price, transactionId, afl);
        trackCommerceItem(this.analyticsId, price, transactionId, sku, sku);
        trackCommerceTransaction(COMMERCE_TRACKER, price, transactionId, afl);
        trackCommerceItem(COMMERCE_TRACKER, price, transactionId, sku, sku);
    }

    public void trackProductImpression(String pid, String name)
    {
        trackEventItem(this.analyticsId, "Product Impression", pid, name);
    }

    /**
     * Joins the pairs as key=value separated by "&" with no leading "&", URL-encoding both sides
     * as UTF-8; for example, ("cd", "Main Menu") becomes cd=Main+Menu. Each part must be a String.
     * A null value makes encode throw, the sender's catch absorbs it, and the hit is dropped.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }
        return result.toString();
    }

    private class AnalyticsDataSender extends AsyncTask<List<Pair>, Void, String>
    {
        /**
         * Posts the query built from the list as the request body. It returns the first response
         * line, or null when any step throws, in which case the exception is only printed.
         */
        @Override protected String doInBackground(List<Pair>... data)
        {
            try
            {
                URL url = new URL("https://www.google-analytics.com/collect");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // data[0] is the single list that was passed to execute.
                writer.write(getQuery(data[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = reader.readLine();
                reader.close();
                return line;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }
}
