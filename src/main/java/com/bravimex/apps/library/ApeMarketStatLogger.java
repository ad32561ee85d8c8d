/*
 * Sends usage, sale and error reports as form-encoded POSTs, each on its own AsyncTask so the
 * caller does not wait. The constructor fixes the fields shared by the reports; each log method
 * adds its own fields and hands the list to a fresh DataSender. logStat keeps an install flag in
 * the ah_prefs preferences, so only the first logStat call on a given set of stored preferences
 * reports "1". getQuery is static and also builds ApeCategoryHelper's request body.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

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

public class ApeMarketStatLogger {

    private String apeMarketId;
    private String platform;
    private String subPlatString;
    private String tvString;
    private Context context;
    private SharedPreferences prefs;



    /**
     * A null subPlatString is sent as "none". isTv becomes "1" or "0" in the tv field.
     */
    public ApeMarketStatLogger(Context context, String apeMarketId, String platform, boolean isTv, String subPlatString) {
        this.context = context;
        this.apeMarketId = apeMarketId;
        this.platform = platform;
        if (subPlatString!=null) {
            this.subPlatString = subPlatString;
        }
        else {
            this.subPlatString = "none";
        }
        if (isTv) {
            tvString = "1";
        }
        else {
            tvString = "0";
        }
        prefs = context.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
    }

    public void logStat(String version) {
        String installFlagKey = "amsl-install-flag";
        // Defaults to "1" when never stored. It is set to "0" right after the request is queued,
        // whether or not the send later succeeds.
        String installFlag = prefs.getString(installFlagKey, "1");
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("a", apeMarketId));
        params.add(new Pair("p", platform));
        params.add(new Pair("i", installFlag));
        params.add(new Pair("v", version));
        params.add(new Pair("tv", tvString));
        params.add(new Pair("sp", subPlatString));
        String url = "https://stats.vendor.example/logstat.php";
        // execute returns at once; the POST runs on the AsyncTask executor.
        new DataSender(url).execute(params);
        //update flag
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(installFlagKey, "0");
        editor.apply();
    }

    /**
     * total is sent unchanged as the pr field.
     */
    public void logSale(String total) {
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("a", apeMarketId));
        params.add(new Pair("p", platform));
        params.add(new Pair("pr", total));
        params.add(new Pair("sp", subPlatString));

        String url = "https://stats.vendor.example/logsale.php";
        new DataSender(url).execute(params);
    }

    public void logError(String version, String subcode, String line, String message) {
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("a", apeMarketId));
        params.add(new Pair("p", platform));
        params.add(new Pair("v", version));
        params.add(new Pair("sp", subPlatString));
        params.add(new Pair("sc", subcode));
        params.add(new Pair("li", line));
        params.add(new Pair("ms", message));
        String url = "https://stats.vendor.example/logerror.php";
        new DataSender(url).execute(params);
    }

    /**
     * Posts the first parameter list given to execute to apiUrl. It returns the first line of the
     * response, or null on any error.
     */
    private class DataSender extends AsyncTask<List<Pair>, Void, String> {

        private String apiUrl;

        public DataSender(String thisUrl) {
            apiUrl = thisUrl;
        }

        /**
         * Only apeParams[0] is sent; each log method passes exactly one list.
         */
        protected String doInBackground(List<Pair>... apeParams) {

            try  {

                // constructs the POST body using the parameters
                String query = getQuery(apeParams[0]);


                URL url = new URL(apiUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                con.connect();

                // Reading the input stream completes the request and waits for the server's reply.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                return inputLine;

            } catch (Exception e) {
                // Failures are printed and not rethrown, so a lost report never reaches the
                // caller.
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Joins pairs as key=value with & in list order, URL-encoding both sides as UTF-8. For
     * example, [(a, 12), (sp, none)] gives a=12&sp=none, and a space becomes +. Every first and
     * second must be a String because of the casts, and an empty list gives an empty string.
     */
    public static String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String)pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String)pair.second, "UTF-8"));
        }

        return result.toString();
    }

}
