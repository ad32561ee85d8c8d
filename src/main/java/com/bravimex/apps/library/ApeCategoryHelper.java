/*
 * Fetches a category's app list from the server on a background thread when constructed, then
 * shows it as a list dialog whose rows open a link when tapped. The constructor's thread posts the
 * form-encoded category, reads one response line and stores it in catItems, which is the only
 * state shared between that thread and the UI thread. showCategoryItemsList reads that array and
 * does nothing until it holds data. Each row gets a link chosen by platform, and onDialogSelected
 * opens the tapped item's tag as a URI.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeCategoryHelper {
    /**
     * Written once by the fetch thread and read on the UI thread; volatile makes the new array
     * visible there. It stays null if the request or the JSON parse fails.
     */
    private volatile JSONArray catItems;
    private String category;
    private String excludeId;
    private boolean useDark;
    private String platform;
    private FragmentActivity activity;

    /**
     * Returns at once, because the network call runs on a new thread. The dialog appears by itself
     * only when alertWhenReady is true; otherwise the caller must call showCategoryItemsList after
     * the data has arrived.
     */
    public ApeCategoryHelper(final FragmentActivity activity, final String cateogy, String useThisPlatform, String doNotIncludeThisApeAppId, Boolean alertWhenReady, boolean isDark) {
        excludeId = doNotIncludeThisApeAppId;
        platform = useThisPlatform;
        category = cateogy;
        useDark = isDark;

        this.activity = activity;

        Thread fetchThread = new Thread(new Runnable() {
            public void run() {
                //now get the category list
                List<Pair> catParams = new ArrayList<Pair>();
                // With no category the request body is empty. The dialog then titles the list as
                // recently updated apps and caps it at six entries.
                if (category!=null) {
                    catParams.add(new Pair("cat", cateogy));
                }
                try {
                    URL url = new URL("https://market.vendor.example/app_resources/get-category.php");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");

                    con.setDoInput(true);
                    con.setDoOutput(true);

                    // Limits only the connect phase, to 8000 ms.
                    con.setConnectTimeout(8000);

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // The body is form-encoded by the shared getQuery helper, e.g. category
                    // "Games" gives cat=Games. The writer is closed before reading so the whole
                    // body is sent first.
                    writer.write(ApeMarketStatLogger.getQuery(catParams));
                    writer.flush();
                    writer.close();
                    os.close();

                    con.connect();


                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            con.getInputStream()));
                    // Only the first line is parsed, so the server must return the whole JSON
                    // array on one line.
                    String inputLine = in.readLine();
                    in.close();
                    catItems = new JSONArray(inputLine);
                    // When alertWhenReady is true, the dialog is shown on the main thread.
                    if (alertWhenReady) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showCategoryItemsList();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any network, HTTP or JSON failure is only logged, so catItems keeps its old
                    // value and no dialog appears.
                    Log.d("Category Fetch Error", e.toString());
                }

            }
        });
        fetchThread.start();
    }

    private  NativeListDialog.onDialogOptionSelectedListener onDialogSelected = new  NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem app) {
            // Tags of four characters or fewer after trimming open nothing.
            if (app!=null && app.getTag()!=null && app.getTag().trim().length()>4) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getTag().trim()));
                activity.startActivity(intent);
            }

        }
    };


    public void showCategoryItemsList() {
        // Also returns when the server sent an empty array.
        if (catItems == null || catItems.length()==0) {
            //not loaded yet
            return;
        }
        String title = category;
        if (title==null) {
            title = "Recently Updated Apps";
        }
        final  NativeListDialog mydialog =  NativeListDialog.newInstance(title, "Dismiss", useDark, "#009688", false);
        ArrayList<NativeListItem> ourList = new ArrayList<NativeListItem>();
        for (int i = 0; i < catItems.length(); i++) {
            //if no category, only show 6
            if (category==null && ourList.size()>=6) {
                break;
            }
            try {
                JSONObject thisItem = catItems.getJSONObject(i);

                // appid must be an integer. It is turned into text so it can be compared with
                // excludeId, e.g. appid 42 is skipped when excludeId is "42".
                String appId = Integer.toString(thisItem.getInt("appid"));

                if (excludeId==null || !excludeId.contentEquals(appId)) {
                    String icon = "https://market.vendor.example/app_icons/" + thisItem.getString("icon");
                    String appName = thisItem.getString("app_name");
                    String desc = thisItem.getString("description");
                    // entries without a website field are skipped
                    thisItem.getString("website");
                    // The description is cut to its first segment only when it splits into three
                    // or more parts. With a single break (two parts) the whole text is kept, tags
                    // included.
                    String[] descParts = desc.split("<br />");
                    if (descParts.length > 2) {
                        desc = descParts[0].trim();
                    }

                    // Builds the fallback page name, e.g. "My App" gives my-app.html.
                    String sanitizedAppName = appName.toLowerCase();
                    sanitizedAppName = sanitizedAppName.replace(" ", "-");

                    String playPackage = thisItem.getString("androidmarket");
                    String amazonPackage = thisItem.getString("amazon_market");
                    String samPackage = thisItem.getString("android_slideme_package");
                    String websiteUrl = "https://market.vendor.example/"+sanitizedAppName+".html";



                    // For platforms "2", "3" and "7" the store link replaces the web page. An app
                    // whose package for that store is not longer than four characters after
                    // trimming is dropped. Any other platform keeps the web page link.
                    boolean validEntry = true;

                    if (platform.contentEquals("2")) {
                        if (playPackage.trim().length()>4) {
                            websiteUrl = "market://details?id=" + playPackage;
                        }
                        else {
                            validEntry = false;
                        }
                    }
                    if (platform.contentEquals("3")) {
                        if (amazonPackage.trim().length()>4) {
                            websiteUrl = "amzn://apps/android?p=" + amazonPackage;
                        }
                        else {
                            validEntry = false;
                        }
                    }
                    if (platform.contentEquals("7")) {
                        if (samPackage.trim().length()>4) {
                            websiteUrl = "sam://details?id=" + samPackage;
                        }
                        else {
                            validEntry = false;
                        }
                    }

                    // Only platform "2" gets a labelled button and colour; elsewhere both stay
                    // null.
                    String linkButton = null;
                    String bgColor = null;
                    if (platform.contentEquals("2")) {
                        linkButton = "Download from Google Play";
                        bgColor = "#01875F";
                    }

                    if (validEntry) {
                        ourList.add(new NativeListItem(icon, appName, null, desc, linkButton, bgColor, null, websiteUrl));
                    }
                }

            } catch (Exception e) {
                // A malformed item, such as one missing a field read above, is printed and skipped
                // so the rest of the list still loads.
                e.printStackTrace();
                continue;
            }

        }

        // Nothing is shown when every item was excluded or dropped, e.g. when none has a package
        // for the chosen store.
        if (ourList.size()==0) {
            return;
        }

        mydialog.setList(ourList);

        mydialog.setOnDialogOptionSelectedListener(onDialogSelected);

        try {

            // Showing a fragment can throw, for example after the activity has saved its state;
            // the error is only printed.
            mydialog.show(activity.getSupportFragmentManager(), "dialog");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
