/*
 * Manages a user's session with a remote account service for an Android app, and uses that session
 * to show account and about dialogs, report premium changes, sync cloud files and move coins. The
 * constructor reads a saved session pair from private preferences and, if both halves are set,
 * calls verifyLogin. verifyLogin posts them on an AsyncTask, and its onPostExecute either fills
 * the cached profile fields and sets isLoggedIn, reopens the login dialog with the stored
 * credentials, or logs out. The login dialog's listener stores a new session and calls verifyLogin
 * again. Most getters and every request builder check isLoggedIn first. Cloud and coin requests
 * run on plain threads and report to caller-supplied listeners from those threads.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeAppsAccountHelper {

    private String appName;
    private String apeMarketId;
    private String apiKey;
    private boolean darkTheme;
    /**
     * Set true only after the verify response parses; each getter returning profile data checks it
     * and returns null, false or 0 while it is false.
     */
    private boolean isLoggedIn = false;

    /**
     * Used to reach preferences, the fragment manager for dialogs, and runOnUiThread for
     * worker-thread callbacks.
     */
    private FragmentActivity activity;
    /**
     * Stays null if the constructor returns early on an apiKey of "0"; getIsAccountPremium loads
     * it lazily in that case.
     */
    private SharedPreferences app_preferences;
    private boolean isTvDevice = false;

    /**
     * The two halves of the session; "0" in either one means there is no session, and both are
     * saved under keys of the same name.
     */
    private String sida = "0";
    private String sidb = "0";

    /**
     * These hold the string fields of the verify response. They are null before the first
     * successful verify and after logOut. Several getters treat the value "0" as "not set".
     */
    private String loggedUsername;
    private String loggedEmail;
    private String loggedBirthday;
    private String loggedPremium;
    private String loggedProfilePic;
    private String loggedDefaultTheme;
    private String loggedSpamBlacklist;
    private String loggedApeCoinBalance;

    /**
     * Used for login verification, premium notices and coin requests; cloud file requests go to a
     * different host in asyncCloudRequestForResult.
     */
    public final static String APE_ACCOUNTS_API = "https://accounts.studio.example/api.php";
    /**
     * Single-letter method codes that CloudRequest writes into the "m" field of the request JSON.
     */
    public final static String CLOUD_METHOD_SAVE = "s";
    public final static String CLOUD_METHOD_DELETE = "d";
    public final static String CLOUD_METHOD_LISTING = "l";
    public final static String CLOUD_METHOD_OPEN = "o";
    public final static String CLOUD_METHOD_FOLDERS = "f";

    /**
     * Receives the login dialog's result and dismisses the dialog first. On success it saves the
     * new session pair and the entered username and password, then calls verifyLogin so that the
     * profile fields get loaded. On failure it writes "0" to the session keys, the stored
     * credentials and the stored premium flag.
     */
    private ApeAppsLoginDialog.onLoginListener onLogin = new ApeAppsLoginDialog.onLoginListener() {
        @Override
        public void onDialogOptionSelected(DialogFragment apeAppsLoginDialog, boolean success, String esida, String esidb, String un, String pw, String dialogStatusReserved) {
            apeAppsLoginDialog.dismiss();

            // The user counts as logged in only once verifyLogin has fetched a profile, so the
            // flag stays false until then even after a successful dialog.
            isLoggedIn = false;

            if (success) {
                sida = esida;
                sidb = esidb;

                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("sida", sida);
                editor.putString("sidb", sidb);
                editor.putString("aasun", un);
                editor.putString("aaspw", pw);
                editor.apply();

                // Runs asynchronously, so isLoggedIn is still false when this listener returns;
                // the status listener hears of success only from onPostExecute.
                verifyLogin();
            } else {
                sida = "0";
                sidb = "0";

                // Clearing "aaap" here means getIsAccountPremium's offline fallback reports false
                // after a failed sign-in.
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("aaap", "0");
                editor.putString("aasun", "0");
                editor.putString("aaspw", "0");
                editor.putString("sida", sida);
                editor.putString("sidb", sidb);
                editor.apply();
            }
        }
    };

    /**
     * Only one status listener is kept; each call to setOnLoginStatusListener replaces the
     * previous one.
     */
    private onLoginStatusChange loginListener = null;

    /**
     * Handles the rows built by showAccountOptionsDialog, matching on their exact tag strings. A
     * null item or a null tag does nothing.
     */
    private NativeListDialog.onDialogOptionSelectedListener accountSettingOptionSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem item) {
            if (item != null) {
                if (item.getTag() != null) {
                    if (item.getTag().contentEquals("signout")) {
                        logOut();
                    }
                    if (item.getTag().contentEquals("manage")) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://accounts.studio.example"));
                        activity.startActivity(intent);
                    }
                    if (item.getTag().contentEquals("premium")) {
                        // Tapping the premium row when the account is already premium does
                        // nothing, and the request is forwarded only if a premium listener has
                        // been set.
                        if (!getIsAccountPremium()) {
                            if (premiumRequested != null) {
                                premiumRequested.onPremiumRequested();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Set through setOnPremiumRequestedListener; it stays null until then.
     */
    private onPremiumRequestedListener premiumRequested = null;

    /**
     * Handles the rows of the about menu. Each recognised tag opens one fixed web page through
     * ACTION_VIEW. Nothing opens for a null item or on a TV device, which lets the menu be shown
     * on TV without launching a browser.
     */
    private NativeListDialog.onDialogOptionSelectedListener apeAboutItemSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem item) {
            if (item == null) {
                return;
            }

            if (isTvDevice) {
                return;
            }

            if (item.getTag().contentEquals("about")) {
                // The page path is built from the app name in lower case with spaces turned into
                // hyphens, so "My Cool App" becomes "my-cool-app".
                String appWebname = appName.toLowerCase();
                appWebname = appWebname.replace(" ", "-");

                String url = "http://apps.studio.example/" + appWebname + "/";
                Intent w = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("developer")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/profile.php?u=devuser"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("discord")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("support")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=4"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("theapeshow")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=studio-show"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("apetwit")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/studio"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("devtwit")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/devuser"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("youtube")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/studio"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("donate")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/donation/"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("patreon")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/studio"));
                activity.startActivity(w);
            }
            if (item.getTag().contentEquals("hangar")) {
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                activity.startActivity(w);
            }
        }
    };

    /**
     * tmpCurrentSendVal holds the slider's latest value, which the Send button reads.
     * sendCoinsDialog is kept in a field so the anonymous listeners in sendApeCoins can reach the
     * dialog.
     */
    private int tmpCurrentSendVal = 0;
    private NativeDialogFragment sendCoinsDialog = null;

    /**
     * Called with true after a verify succeeds and with false from logOut.
     */
    public interface onLoginStatusChange {
        public void onLoginStatusChanged(boolean userLoggedIn);
    }

    /**
     * A TV device always gets the dark theme. An apiKey of "0" makes the constructor return at
     * once, leaving apeMarketId, apiKey and the preferences unset and skipping verification.
     * Otherwise it restores the saved session. If either half is "0", the user simply stays logged
     * out and the listener is not called. If both are set, verification starts asynchronously, so
     * isLoggedIn is still false when the constructor returns.
     */
    public ApeAppsAccountHelper(FragmentActivity activity, String appName, String apeMarketId, String apiKey, boolean isTvDevice, boolean useDarkTheme) {
        this.activity = activity;
        this.darkTheme = useDarkTheme;
        this.isTvDevice = isTvDevice;

        if (isTvDevice) {
            this.darkTheme = true;
        }

        this.appName = appName;

        if (apiKey.contentEquals("0")) {
            return;
        }

        this.apeMarketId = apeMarketId;
        this.apiKey = apiKey;

        if (app_preferences == null) {
            app_preferences = this.activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
        }
        sida = app_preferences.getString("sida", "0");
        sidb = app_preferences.getString("sidb", "0");

        // No saved session means nothing to verify, so no network call is made.
        if (sida.contentEquals("0") || sidb.contentEquals("0")) {
            return;
        }

        verifyLogin();
    }

    /**
     * Parses the cached balance string, which the coin requests update. The result is 0 while
     * logged out.
     */
    public int getApeCoinBalance() {
        if (isLoggedIn) {
            return Integer.parseInt(loggedApeCoinBalance);
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the profile as JSON under the same short keys the verify response used, so the
     * result mirrors that response. Returns null when logged out or when building the JSON throws.
     */
    public String getProfileDataJson() {
        if (isLoggedIn) {
            try {
                JSONObject rawData = new JSONObject();

                rawData.put("bd", loggedBirthday);
                rawData.put("bl", loggedSpamBlacklist);
                rawData.put("dt", loggedDefaultTheme);
                rawData.put("em", loggedEmail);
                rawData.put("pp", loggedProfilePic);
                rawData.put("pre", loggedPremium);
                rawData.put("un", loggedUsername);
                rawData.put("bal", loggedApeCoinBalance);

                return rawData.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getSidA() {
        return sida;
    }

    public String getSidB() {
        return sidb;
    }

    /**
     * Returns the API key passed to the constructor, which is the third value needed to call the
     * service.
     */
    public String getSidC() {
        return apiKey;
    }

    /**
     * Bundles the session pair and API key under keys "a", "b" and "c", the same keys
     * sendCloudRequest posts. Returns null while logged out.
     */
    public String getLoginCredentialsDataJson() {
        if (isLoggedIn) {
            try {
                JSONObject rawData = new JSONObject();

                rawData.put("a", sida);
                rawData.put("b", sidb);
                rawData.put("c", apiKey);

                return rawData.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean getIsAccountLoggedIn() {
        return isLoggedIn;
    }

    /**
     * While logged in, only a "pre" field of exactly "1" counts as premium. While logged out it
     * falls back to the "aaap" flag saved by the last successful verify, so premium status carries
     * over between launches until logOut or a failed login writes "0". If the constructor skipped
     * loading the preferences, they are loaded here, and the method returns false when there is no
     * activity.
     */
    public boolean getIsAccountPremium() {
        if (isLoggedIn) {
            if (loggedPremium.contentEquals("1")) {
                return true;
            } else {
                return false;
            }
        } else {
            if (app_preferences == null) {
                if (activity == null) {
                    return false;
                } else {
                    app_preferences = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
                }
            }

            if (app_preferences == null) {
                return false;
            }

            String premstatus = app_preferences.getString("aaap", "0");
            if (premstatus.contentEquals("1")) {
                return true;
            }

            return false;
        }
    }

    public String getAccountUsername() {
        if (!isLoggedIn) { return null; }
        return loggedUsername;
    }

    public String getAccountEmail() {
        if (!isLoggedIn) { return null; }
        return loggedEmail;
    }

    public String getRawProfilePic() {
        if (!isLoggedIn) { return null; }
        return loggedProfilePic;
    }

    /**
     * A stored picture value of "0" means the account has none, and the method returns null. Any
     * other value is treated as a file name and appended to the fixed image path.
     */
    public String getProfilePicUrl() {
        if (!isLoggedIn) { return null; }
        if (!loggedProfilePic.contentEquals("0")) {
            return "https://accounts.studio.example/images/" + loggedProfilePic;
        } else {
            return null;
        }
    }

    public String getAccountBirthdayRaw() {
        if (!isLoggedIn) { return null; }
        return loggedBirthday;
    }

    /**
     * Parses the raw birthday with the pattern yyyy-MM-dd in the default time zone, so
     * "1990-05-17" gives midnight local time on that day. Any parse failure returns null instead
     * of throwing.
     */
    public Date getAccountBirthday() {
        if (!isLoggedIn) { return null; }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(loggedBirthday);
            return date;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows nothing while logged out. Without a picture it sets the bundled placeholder drawable.
     * With one, it loads getProfilePicUrl through the image loader, using a corner radius of 48
     * and disk caching when rounded corners are asked for, and the loader's default options when
     * they are not.
     */
    public void addProfilePicToImageview(ImageView imageview, boolean useRoundCorners) {
        if (!isLoggedIn) { return; }
        if (!loggedProfilePic.contentEquals("0")) {
            if (useRoundCorners) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(48))
                        .cacheOnDisc(true).build();

                ImageLoader.getInstance().displayImage(getProfilePicUrl(), imageview, options);
            } else {
                ImageLoader.getInstance().displayImage(getProfilePicUrl(), imageview);
            }
        } else {
            imageview.setImageResource(R.drawable.no_avatar);
        }
    }

    /**
     * Maps the "0" value to null, so callers get null both when logged out and when no theme is
     * set.
     */
    public String getAccountDefaultTheme() {
        if (!isLoggedIn) { return null; }
        if (!loggedDefaultTheme.contentEquals("0")) {
            return loggedDefaultTheme;
        } else {
            return null;
        }
    }

    /**
     * Any value other than "0" counts as blacklisted, and logged-out users always get false.
     */
    public boolean getAccountBlacklisted() {
        if (!isLoggedIn) { return false; }
        if (!loggedSpamBlacklist.contentEquals("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passing null for the username and password opens an empty form, unlike the prefilled retry
     * in onPostExecute. The result arrives through onLogin.
     */
    public void presentLoginDialog() {
        ApeAppsLoginDialog apeAppsLoginDialog = ApeAppsLoginDialog.newInstance(appName, apeMarketId, apiKey, darkTheme, null, null);
        apeAppsLoginDialog.setOnLoginListener(onLogin);
        apeAppsLoginDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Clears the session and every cached profile field. It then writes "0" to the session keys,
     * the stored credentials and the premium flag, so that neither getIsAccountPremium nor the
     * retry path in onPostExecute can use the old account. Finally it tells the status listener
     * about the change.
     */
    public void logOut() {
        sida = "0";
        sidb = "0";

        isLoggedIn = false;
        loggedUsername = null;
        loggedEmail = null;
        loggedBirthday = null;
        loggedPremium = null;
        loggedProfilePic = null;
        loggedDefaultTheme = null;
        loggedSpamBlacklist = null;
        loggedApeCoinBalance = null;

        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("aaap", "0");
        editor.putString("sida", sida);
        editor.putString("sidb", sidb);
        editor.putString("aasun", "0");
        editor.putString("aaspw", "0");
        editor.apply();

        notifyLoggedIn(false);
    }

    private void notifyLoggedIn(boolean userLoggedIn) {
        if (loginListener != null) {
            loginListener.onLoginStatusChanged(userLoggedIn);
        }
    }

    /**
     * Sends function code "1" with allowNull set to true, because this runs before isLoggedIn is
     * true and a strict build would return null. The extra "returl" pair is part of the request.
     */
    private void verifyLogin() {
        Log.d("WAC","VERIFY LOGIN");
        String function = "1";

        List<Pair> creds = buildAccountsAPICreds(function, true);
        if (creds != null) {
            creds.add(new Pair("returl", "app"));

            new GetLoginVerification(APE_ACCOUNTS_API).execute(creds);
        }
    }

    /**
     * Runs the verify POST. An AsyncTask is used so that onPostExecute, which touches dialogs and
     * shared fields, runs on the UI thread.
     */
    private class GetLoginVerification extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl;

        public GetLoginVerification(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        @Override
        protected String doInBackground(List<Pair>... lists) {
            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(ApeMarketStatLogger.getQuery(lists[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String response = reader.readLine();
                reader.close();

                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "fail";
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null || response.contentEquals("fail") || response.contentEquals("-1")) {
                // Session is no longer valid; retry with the stored credentials if there are any
                String esun = app_preferences.getString("aasun", "0");
                String espw = app_preferences.getString("aaspw", "0");

                // With no stored username or password the user is logged out, which notifies the
                // listener. Otherwise the login dialog opens prefilled, and its result goes back
                // through onLogin, which runs verifyLogin again.
                if (esun.contentEquals("0") || espw.contentEquals("0")) {
                    logOut();
                } else {
                    ApeAppsLoginDialog apeAppsLoginDialog = ApeAppsLoginDialog.newInstance(appName, apeMarketId, apiKey, darkTheme, esun, espw);
                    apeAppsLoginDialog.setOnLoginListener(onLogin);

                    // show throws if the activity has already saved its state or gone away, so the
                    // retry is dropped instead of crashing.
                    try {
                        apeAppsLoginDialog.show(activity.getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The reply is a JSON array whose first object holds the profile. isLoggedIn
                    // is set before the fields are read. If getString throws on a missing key, the
                    // catch block calls logOut, which resets the flag and the fields that were
                    // already filled.
                    JSONArray resultArray = new JSONArray(response);
                    JSONObject resultObject = resultArray.getJSONObject(0);

                    isLoggedIn = true;

                    loggedUsername = resultObject.getString("un");
                    loggedEmail = resultObject.getString("em");
                    loggedBirthday = resultObject.getString("bd");
                    loggedPremium = resultObject.getString("pre");
                    loggedProfilePic = resultObject.getString("pp");
                    loggedDefaultTheme = resultObject.getString("dt");
                    loggedSpamBlacklist = resultObject.getString("bl");
                    loggedApeCoinBalance = resultObject.getString("bal");

                    // Only the premium flag is saved; it feeds the logged-out branch of
                    // getIsAccountPremium.
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putString("aaap", loggedPremium);
                    editor.apply();

                    notifyLoggedIn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    logOut();
                }
            }
        }
    }

    public void setOnLoginStatusListener(onLoginStatusChange onLoginListener) {
        this.loginListener = onLoginListener;
    }

    /**
     * Shown only while logged in. hideManageAccount also forces the dark theme and leaves out the
     * manage row. The list always has a sign-out row, with the avatar or a placeholder, and a
     * premium row, which is red with "Not Premium" or green with "Premium". Taps are handled by
     * accountSettingOptionSelected.
     */
    public void showAccountOptionsDialog(boolean useDarkTheme, boolean hideManageAccount) {
        if (!isLoggedIn) { return; }

        boolean useTheme = useDarkTheme;
        if (hideManageAccount) {
            useTheme = true;
        }

        String defaTheme = loggedDefaultTheme;
        // loggedDefaultTheme is not null here because the method has already returned unless the
        // user is logged in, and a "0" theme becomes null so the dialog falls back to its default.
        if (defaTheme.contentEquals("0")) {
            defaTheme = null;
        }

        NativeListDialog nativeListDialog = NativeListDialog.newInstance(loggedUsername, "Dismiss", useTheme, defaTheme, false);

        ArrayList<NativeListItem> listItems = new ArrayList<NativeListItem>();

        String totalMsg = "You are currently signed in to " + appName + " as " + loggedUsername + ".";

        if (getProfilePicUrl() == null) {
            NativeListItem item = new NativeListItem(R.drawable.no_avatar, "Sign Out", null, totalMsg, null, null, null, "signout");
            listItems.add(item);
        } else {
            NativeListItem item = new NativeListItem(getProfilePicUrl(), "Sign Out", null, totalMsg, null, null, null, "signout");
            listItems.add(item);
        }

        totalMsg = "You are using the free version of " + appName + ".  Upgrade to get more features and remove advertising!";

        String subtitle = "Not Premium";
        String bckCol = "#F44336";

        // Because the user is logged in, this reads the live "pre" field, not the saved flag.
        if (getIsAccountPremium()) {
            totalMsg = "You are using the premium version of " + appName + "!  Thank you for your support!";

            subtitle = "Premium";
            bckCol = "#4CAF50";
        }
        NativeListItem upgradeItem = new NativeListItem(R.drawable.ind_upgrade, "Premium Upgrade", null, totalMsg, subtitle, bckCol, null, "premium");
        listItems.add(upgradeItem);

        if (!hideManageAccount) {
            NativeListItem manageItem = new NativeListItem(R.drawable.ind_export, "Manage Account", null, "Manage your Studio account settings.  You will be sent to the account management portal.", "https://accounts.studio.example", "#2196F3", null, "manage");
            listItems.add(manageItem);
        }

        nativeListDialog.setList(listItems);
        nativeListDialog.setOnDialogOptionSelectedListener(accountSettingOptionSelected);
        nativeListDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    public interface onPremiumRequestedListener {
        public void onPremiumRequested();
    }

    public void setOnPremiumRequestedListener(onPremiumRequestedListener premiumListener) {
        this.premiumRequested = premiumListener;
    }

    /**
     * This method and the two after it do the same thing apart from the platform code they send:
     * they do nothing while logged out and otherwise send a fire-and-forget notice with no
     * callback.
     */
    public void alertPaypalPremiumUpgrade(boolean premiumStatus) {
        if (!isLoggedIn) {
            return;
        }

        notifyPlatformPremiumChange("1", premiumStatus);
    }

    public void alertGplayPremiumUpgrade(boolean premiumStatus) {
        if (!isLoggedIn) {
            return;
        }

        notifyPlatformPremiumChange("2", premiumStatus);
    }

    public void alertAmazonPremiumUpgrade(boolean premiumStatus) {
        if (!isLoggedIn) {
            return;
        }

        notifyPlatformPremiumChange("3", premiumStatus);
    }

    /**
     * Sends the POST on a new thread and returns at once. No timeout is set, the first line of the
     * reply is only logged, and exceptions are only printed, so callers never learn whether the
     * request succeeded.
     */
    private static void dumbSendApiPost(List<Pair> postData, String apiUrl) {
        final String sendApiUrl = apiUrl;
        final List<Pair> sendData = postData;

        Thread sendingThread = (new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("AccountHelper","SENDING IAP REQUEST");
                    URL url = new URL(sendApiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(sendData));
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    Log.d("AccountHelper",in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        sendingThread.start();
    }

    /**
     * Sends function code "4" with the platform code in "lp" and "1" or "0" in "ls".
     * buildAccountsAPICreds returns null while logged out, and in that case nothing is sent.
     */
    private void notifyPlatformPremiumChange(String platform, boolean premiumStatus) {
        String premStr = "0";
        if (premiumStatus) {
            premStr = "1";
        }
        Log.d("ApeAppsAccount", "PreNot For " + platform + ":" + premStr);

        List<Pair> apiCreds = buildAccountsAPICreds("4", false);
        if (apiCreds != null) {
            apiCreds.add(new Pair("lp", platform));
            apiCreds.add(new Pair("ls", premStr));

            dumbSendApiPost(apiCreds, APE_ACCOUNTS_API);
        }
    }

    /**
     * Returns null while logged out unless allowNull is true. Otherwise it returns a new mutable
     * list holding the function code, both session halves, the market id and the API key under
     * both "ak" and "apikey". Callers can then append their own pairs without affecting other
     * requests.
     */
    private List<Pair> buildAccountsAPICreds(String function, boolean allowNull) {
        if (!isLoggedIn && !allowNull) {
            return null;
        }

        List<Pair> creds = new ArrayList<Pair>();
        creds.add(new Pair("f", function));
        creds.add(new Pair("s1", sida));
        creds.add(new Pair("s2", sidb));
        creds.add(new Pair("ak", apiKey));
        creds.add(new Pair("apikey", apiKey));
        creds.add(new Pair("am", apeMarketId));

        return creds;
    }

    /**
     * Fetches a token on a worker thread, builds an avatar URL from it, and posts
     * finishAboutDisplay to the UI thread. If any step fails, the menu still opens, with an empty
     * avatar URL. The connect timeout is 60 seconds, so the menu can take that long to appear. The
     * isTvDevice parameter, not the field, decides the TV behaviour here.
     */
    public void showAboutMenu(boolean useDarkTheme, boolean isTvDevice, String versionName, String appDescription, String platform) {
        final boolean darkTheme = useDarkTheme;
        final boolean isTv = isTvDevice;
        final String version = versionName;
        final String description = appDescription;
        final String platformId = platform;

        (new Thread(new Runnable() {
            public void run() {
                List<String> currentTokens = new ArrayList<String>();

                try {
                    // The reply's first line must be a JSON array whose first object has a "token"
                    // string. Anything else throws and takes the empty-avatar path.
                    URL url = new URL("https://tokens.studio.example/api.php?f=3&un=devuser");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(60000);
                    BufferedReader tokenReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String tokenLine = tokenReader.readLine();

                    JSONArray tokenArray = new JSONArray(tokenLine);

                    JSONObject tokenObject = tokenArray.getJSONObject(0);

                    String mainToken = tokenObject.getString("token");

                    // The token is appended unchanged as the last query parameter of the avatar
                    // URL.
                    final String urlBuild = "https://tokens.studio.example/gettoken.php?s=72&f=37&p=" + mainToken;

                    tokenReader.close();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishAboutDisplay(darkTheme, isTv, urlBuild, version, description, platformId);
                        }
                    });
                } catch (Exception e) {
                    Log.d("Avatar Fetch Error", e.toString());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishAboutDisplay(darkTheme, isTv, "", version, description, platformId);
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * The default theme is null when logged out, since logOut clears it and it starts out null,
     * and a "0" theme also counts as unset. A TV device forces the dark theme.
     */
    private void finishAboutDisplay(boolean useDarkTheme, boolean isTvDevice, String avatarUrl, String versionName, String appDescription, String platform) {
        String defaTheme = loggedDefaultTheme;
        if (loggedDefaultTheme != null) {
            if (loggedDefaultTheme.contentEquals("0")) {
                defaTheme = null;
            }
        } else {
            defaTheme = null;
        }

        boolean useTheme = useDarkTheme;
        if (isTvDevice) {
            useTheme = true;
        }

        AboutHelper.showAboutMenu(activity, appName, versionName, appDescription, apeAboutItemSelected, useTheme, defaTheme, avatarUrl, isTvDevice, platform);
    }

    /**
     * Requests the cloud listing under the default app name, then creates local placeholders for
     * the names it returns. The callback runs on the request thread, or right away on the calling
     * thread if the request fails before being sent. A failure result has a null array, so
     * finishCloudListingSync does nothing with it.
     */
    public void syncCloudListing(File localfolder) {
        if (localfolder == null) {
            Log.d("Cloud Listing", "NULL LOCAL FOLDER!!!");
            return;
        }
        Log.d("Cloud Listing","LETS SYNC THIS");
        final File localFolder = localfolder;
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_LISTING, null, null), new onCloudRequestCompleteListener() { @Override public void onCloudRequestComplete(CloudResult cloudResult) {
            Log.d("Cloud Listing", cloudResult.getRawResult());
            finishCloudListingSync(localFolder, cloudResult.getResultAsStringArray());
        } }, null);
    }

    // Writes an empty placeholder file locally for every file name in the cloud listing; a local
    // file of that name keeps its content
    private void finishCloudListingSync(File localFolder, String[] allCloudFiles) {
        if (allCloudFiles != null) {
            if (allCloudFiles.length != 0) {
                for (String dataString : allCloudFiles) {
                    // The path comes from joining the strings, so a listed name such as "../x"
                    // would point outside the folder; isInsideFolder skips any name that resolves
                    // there.
                    File newLocalFile = new File(localFolder + "/" + dataString);

                    try {
                        if (!isInsideFolder(localFolder, newLocalFile)) {
                            continue;
                        }

                        if (!newLocalFile.exists()) {
                            newLocalFile.createNewFile();
                        }
                        // Opening in append mode and writing zero bytes leaves an existing file
                        // unchanged and only makes sure a new file exists.
                        FileOutputStream fOut = new FileOutputStream(newLocalFile, true);
                        byte[] blankData = "".getBytes();
                        fOut.write(blankData);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(activity.getString(R.string.app_name), "Placeholder save error!");
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the two paths are compared. The
     * trailing separator stops a sibling with the same prefix from matching: for folder /data/a
     * the base is "/data/a/", which does not prefix /data/ab/f. The folder itself does not count
     * as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * This wrapper and the three after it only choose a method code. A non-null
     * updatedCloudAppName replaces the app name as the "n" value the server receives.
     */
    public void deleteFileFromCloud(String filename, onCloudRequestCompleteListener onCloudListener, String updatedCloudAppName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_DELETE, filename, null), onCloudListener, updatedCloudAppName);
    }

    public void openFileFromCloud(String filename, onCloudRequestCompleteListener onCloudListener, String updatedCloudAppName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_OPEN, filename, null), onCloudListener, updatedCloudAppName);
    }

    public void saveFileToCloud(String filename, String content, onCloudRequestCompleteListener onCloudListener, String updatedCloudAppName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_SAVE, filename, content), onCloudListener, updatedCloudAppName);
    }

    public void getCloudFileListing(onCloudRequestCompleteListener onCloudListener, String updatedCloudAppName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_LISTING, null, null), onCloudListener, updatedCloudAppName);
    }

    /**
     * Fails through the listener, on the calling thread, when logged out or when the request
     * cannot be encoded. Otherwise it posts the session pair, API key, market id, app name and
     * Base64 request under single-letter keys, together with the fixed "newaccount" pair.
     */
    private void sendCloudRequest(CloudRequest request, onCloudRequestCompleteListener onCloudListener, String updatedCloudAppName) {
        if (!getIsAccountLoggedIn()) {
            sendFailureCallback(onCloudListener, "You are not logged in!");
            return;
        }

        String base64_request = request.getEncodedJson();
        if (base64_request == null) {
            sendFailureCallback(onCloudListener, "Error parsing request!");
            return;
        }

        String cloudAppName = appName;
        if (updatedCloudAppName != null) {
            cloudAppName = updatedCloudAppName;
        }

        List<Pair> apiCreds = new ArrayList<Pair>();
        apiCreds.add(new Pair("newaccount", "1"));
        apiCreds.add(new Pair("a", sida));
        apiCreds.add(new Pair("b", sidb));
        apiCreds.add(new Pair("c", apiKey));
        apiCreds.add(new Pair("m", apeMarketId));
        apiCreds.add(new Pair("n", cloudAppName));
        apiCreds.add(new Pair("r", base64_request));

        asyncCloudRequestForResult(apiCreds, onCloudListener);
    }

    /**
     * Only network types named WIFI, MOBILE or Ethernet count, ignoring case, and any one of them
     * being connected is enough. Other types, such as VPN, are ignored. Reading network info needs
     * the ACCESS_NETWORK_STATE permission.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        boolean connectedEnet = false;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            Log.d("NETWORK TYPE", ni.getTypeName());
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
            if (ni.getTypeName().equalsIgnoreCase("Ethernet"))
                if (ni.isConnected())
                    connectedEnet = true;
        }

        if (haveConnectedWifi || haveConnectedMobile || connectedEnet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When offline it fails at once, on the calling thread. Otherwise it posts to the cloud host
     * on port 2728 from a new thread, with an 8-second connect timeout and no read timeout. The
     * first line of the reply is parsed on that thread, so the listener runs off the UI thread and
     * must post any UI work itself.
     */
    private void asyncCloudRequestForResult(List<Pair> params, onCloudRequestCompleteListener onCloudListener) {
        if (!haveNetworkConnection()) {
            parseCloudResponse(null, onCloudListener);
            return;
        }

        final List<Pair> postParams = params;
        final onCloudRequestCompleteListener finishListener = onCloudListener;

        Thread requestThread = (new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("https://cloud.studio.example:2728");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(postParams));
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String response = in.readLine();

                    parseCloudResponse(response, finishListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    parseCloudResponse(null, finishListener);
                }
            }
        }));
        requestThread.start();
    }


    /**
     * A reply must be a JSON object with "result". On success, "data" and "time" are required, and
     * a missing "time" turns even a successful reply into the parse-failure message. For example,
     * {"result":"success","data":["a.txt","b.txt"],"time":0} gives an empty data string and a
     * two-name array. Any result other than "success" reports its "reason" field.
     */
    private void parseCloudResponse(String jsonResponse, onCloudRequestCompleteListener onCloudListener) {
        if (jsonResponse == null) {
            sendFailureCallback(onCloudListener, "Bad response from cloud server!");
            return;
        }
        Log.d("CloudResponse",jsonResponse);
        try {
            JSONObject responseObject = new JSONObject(jsonResponse);

            String responseResult = responseObject.getString("result");
            if (responseResult.contentEquals("success")) {
                String dataString = "";
                // Start empty so a string result still carries a non-null array and an array
                // result still carries a non-null string.
                String[] allDataStrings = new String[0];

                Object json = responseObject.get("data");

                if (json instanceof JSONArray) {
                    Log.d("CloudResponse","array result");
                    JSONArray resultArray = responseObject.getJSONArray("data");
                    allDataStrings = new String[resultArray.length()];
                    for (int i = 0; i < resultArray.length(); i++) {
                        String thisDataString = resultArray.getString(i);
                        allDataStrings[i] = thisDataString;
                    }
                } else {
                    dataString = responseObject.getString("data");
                }
                long fileTime = responseObject.getLong("time");


                CloudResult result = new CloudResult(responseResult, dataString, fileTime, allDataStrings);
                // A null listener is allowed, and the result is then dropped.
                if (onCloudListener != null) {
                    Log.d("CloudResponse","calling it back");
                    onCloudListener.onCloudRequestComplete(result);
                }
            } else {
                String reason = responseObject.getString("reason");
                sendFailureCallback(onCloudListener, reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureCallback(onCloudListener, "Could not parse cloud response!");
        }
    }

    /**
     * Builds a result marked "fail" with the reason in the data slot, so getRawResult returns the
     * reason. The time is the current time and the array is null.
     */
    private void sendFailureCallback(onCloudRequestCompleteListener onCloudListener, String reason) {
        CloudResult failureResult = new CloudResult("fail", reason, new Date().getTime(), null);
        if (onCloudListener != null) {
            onCloudListener.onCloudRequestComplete(failureResult);
        }
    }

    public interface onCloudRequestCompleteListener {
        public void onCloudRequestComplete(CloudResult cloudResult);
    }

    /**
     * Reports whether a coin request succeeded and the balance known after it; failures always
     * report 0.
     */
    public interface onApeCoinRequestCompleteListener {
        public void onApeCloudRequestComplete(boolean success, int totalBalance);
    }

    /**
     * Receives the first line of a coin reply as raw text, or null when offline or on an error.
     */
    public interface onApeCoinStringRequestCompleteListener {
        public void onApeCloudStringRequestComplete(String rawResponse);
    }

    /**
     * A null filename or content becomes "". Content is Base64-encoded as UTF-8 with no line
     * wrapping, and getEncodedJson then encodes the whole JSON again, so the content is encoded
     * twice on the wire. For example, content "hi" is stored in "c" as "aGk=".
     */
    private class CloudRequest {
        private String method;
        private String filename;
        private String content = null;

        public CloudRequest(String method, String filename, String rawContent) {
            this.method = method;
            this.filename = filename;
            if (this.filename == null) {
                this.filename = "";
            }

            if (rawContent == null) {
                this.content = "";
            } else {
                try {
                    this.content = new String(Base64.encode(rawContent.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.content = "";
                }
            }
        }

        public String getMethod() {
            return method;
        }

        public String getFilename() {
            return filename;
        }

        public String getContent() {
            return content;
        }

        /**
         * Falls back to "{}" if building the JSON throws, so callers always get a string.
         */
        public String getJSONRepresentation() {
            try {
                JSONObject cloudRequest = new JSONObject();
                cloudRequest.put("m", method);
                cloudRequest.put("n", filename);
                cloudRequest.put("c", content);

                return cloudRequest.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "{}";
        }

        /**
         * Returns the request JSON as Base64 without line breaks. Returns null only if encoding
         * throws, which sendCloudRequest reports as a parse error.
         */
        public String getEncodedJson() {
            try {
                String jsonRep = getJSONRepresentation();
                String result = new String(Base64.encode(jsonRep.getBytes("UTF-8"), Base64.NO_WRAP));

                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Carries a cloud reply to listeners. On success it holds the reply's data and time. On
     * failure it holds the reason text, the failure time and a null array.
     */
    public class CloudResult {
        private String result;
        private String data;
        /**
         * Boxed, and unboxed in getResultFileTime; the constructors shown always pass a value.
         */
        private Long time;
        private String[] dataArray;

        public CloudResult(String result, String data, Long fileTime, String[] dataArray) {
            this.result = result;
            this.data = data;
            this.time = fileTime;
            this.dataArray = dataArray;
        }

        /**
         * Matches the exact string "success"; failure results hold "fail".
         */
        public boolean cloudSuccess() {
            if (result.contentEquals("success")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * This is the reply's data string, or the reason text for failures. Array replies give "".
         */
        public String getRawResult() {
            return data;
        }

        public String[] getResultAsStringArray() {
            return dataArray;
        }

        /**
         * Treats the data as Base64 text without line breaks and decodes it as UTF-8. Returns null
         * if the text is not valid Base64.
         */
        public String getResultDecoded() {
            try {
                byte[] result = Base64.decode(data, Base64.NO_WRAP);
                String resultStr = new String(result, "UTF-8");

                return resultStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * First tries the decoded data as JSON and then the raw data as JSON. Returns null if
         * neither parses.
         */
        private JSONObject getFileResultJson() {
            try {
                String fileResult = getResultDecoded();
                JSONObject fileResultObject = new JSONObject(fileResult);

                return fileResultObject;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fall back to treating the data as plain JSON
            try {
                JSONObject fileResultObject = new JSONObject(data);
                return fileResultObject;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public long getResultFileTime() {
            return time;
        }

        /**
         * Reads the "c" field of the file JSON and undoes the Base64 step that CloudRequest
         * applied to saved content. Returns null if the JSON or the field cannot be read.
         */
        public String getResultFileContent() {
            JSONObject fileResultObject = getFileResultJson();
            if (fileResultObject == null) {
                return null;
            }

            try {
                byte[] decodedContent = Base64.decode(fileResultObject.getString("c"), Base64.NO_WRAP);
                String contentString = new String(decodedContent, "UTF-8");
                return contentString;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uses function code "20". It reports failure at once when logged out or when the cached
     * balance is below 1. The slider runs from 1 to the balance and starts at whichever is
     * smaller, 100 or the balance: a balance of 40 starts at 40 and one of 250 starts at 100. The
     * dialog cannot be cancelled, and pressing Dismiss ends without calling the listener.
     */
    public void sendApeCoins(final String recipientUsername, final onApeCoinRequestCompleteListener onApeCoinListener) {
        final List<Pair> creds = buildAccountsAPICreds("20", false);
        if (creds == null) {
            onApeCoinListener.onApeCloudRequestComplete(false, 0);
        } else {
            creds.add(new Pair("un", recipientUsername));

            final int sendMax = Integer.parseInt(loggedApeCoinBalance);

            if (sendMax < 1) {
                onApeCoinListener.onApeCloudRequestComplete(false, 0);
                return;
            }

            int startVal = 100;
            if (startVal > sendMax) {
                startVal = sendMax;
            }

            final int finalStartVal = startVal;
            // Reset on every call, because the slider listener only fires when the value changes,
            // so Send must see the start value if the user never drags.
            tmpCurrentSendVal = startVal;

            sendCoinsDialog = NativeDialogFragment.newInstance("Send Studio Coins", "Choose how many Studio Coins you want to send to " + recipientUsername + ":", darkTheme, "#FFA000");
            sendCoinsDialog.setCancelable(false);
            sendCoinsDialog.setOnDialogCreatedListener(new NativeDialogFragment.onDialogCreatedListener() {
                @Override
                public void onDialogCreated() {
                    sendCoinsDialog.setSlider(1, sendMax, finalStartVal, Integer.toString(finalStartVal));
                    sendCoinsDialog.addButton("Dismiss", null, "dismiss");
                    sendCoinsDialog.addButton("Send", "#4CAF50", "send");
                }
            });
            sendCoinsDialog.setOnDialogButtonClickedListener(new NativeDialogFragment.onDialogButtonClickedListener() {
                @Override
                public void onDialogButtonClicked(String buttonValue) {
                    try {
                        // dismiss can throw if the host activity is no longer in a usable state,
                        // and the field is cleared afterwards in either case.
                        sendCoinsDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sendCoinsDialog = null;

                    if (buttonValue.contentEquals("send")) {
                        if (tmpCurrentSendVal > 0) {
                            // The amount is appended to the list that was captured when the dialog
                            // opened, so it goes out with the session pairs built before the
                            // dialog was shown.
                            creds.add(new Pair("amt", Integer.toString(tmpCurrentSendVal)));

                            asyncApeCoinRequestForResult(creds, onApeCoinListener);
                        }
                    }
                }
            });
            sendCoinsDialog.setOnDialogSliderListener(new NativeDialogFragment.onDialogSliderListener() {
                @Override
                public void onDialogSliderChanged(int newValue) {
                    tmpCurrentSendVal = newValue;
                    // The slider callback may arrive off the UI thread, so the label update is
                    // posted to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCoinsDialog.updateSliderText(Integer.toString(tmpCurrentSendVal));
                        }
                    });
                }
            });
            // Posted to the UI thread so this method can be called from a worker thread, for
            // example from another coin callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendCoinsDialog.show(activity.getSupportFragmentManager(), "dialogv4acs");
                }
            });
        }
    }

    /**
     * Uses function code "21". The reply is the balance as plain text, which is trimmed, cached
     * and parsed: " 75 " caches "75" and reports (true, 75). A null or blank reply reports (false,
     * 0). The listener runs on the request thread, or synchronously when logged out or offline.
     */
    public void refreshCoinBalance(final onApeCoinRequestCompleteListener onApeCoinListener) {
        List<Pair> creds = buildAccountsAPICreds("21", false);
        if (creds == null) {
            onApeCoinListener.onApeCloudRequestComplete(false, 0);
        } else {
            asyncApeCoinRequestForStringResult(creds, new onApeCoinStringRequestCompleteListener() {
                @Override
                public void onApeCloudStringRequestComplete(String rawResult) {
                    if (rawResult == null || rawResult.trim().length() == 0) {
                        onApeCoinListener.onApeCloudRequestComplete(false, 0);
                    } else {
                        loggedApeCoinBalance = rawResult.trim();

                        int balanceVal = Integer.parseInt(loggedApeCoinBalance);
                        onApeCoinListener.onApeCloudRequestComplete(true, balanceVal);
                    }
                }
            });
        }
    }

    /**
     * Uses function code "18" with the amount and item code added. The result and the updated
     * balance arrive through asyncApeCoinRequestForResult.
     */
    public void spendApeCoins(int amount, String itemCode, final onApeCoinRequestCompleteListener onApeCoinListener) {
        List<Pair> creds = buildAccountsAPICreds("18", false);
        if (creds == null) {
            onApeCoinListener.onApeCloudRequestComplete(false, 0);
        } else {
            creds.add(new Pair("amt", Integer.toString(amount)));
            creds.add(new Pair("item", itemCode));

            asyncApeCoinRequestForResult(creds, onApeCoinListener);
        }
    }

    /**
     * Uses function code "19". When logged out, the method answers "[]" synchronously, so callers
     * can parse it as an empty JSON array. When offline it answers null.
     */
    public void queryCoinPurchases(onApeCoinStringRequestCompleteListener onApeCoinListener) {
        List<Pair> creds = buildAccountsAPICreds("19", false);
        if (creds == null) {
            onApeCoinListener.onApeCloudStringRequestComplete("[]");
        } else {
            asyncApeCoinRequestForStringResult(creds, onApeCoinListener);
        }
    }

    /**
     * Fails with (false, 0) when offline. Otherwise it posts on a new thread and expects a JSON
     * object with a boolean "success". On success, a "balance" field replaces the cached balance:
     * with "150" cached, {"success":true,"balance":"120"} caches "120" and reports (true, 120),
     * while a reply without "balance" reports (true, 150). Any exception reports (false, 0). The
     * listener always runs on the request thread except in the offline case.
     */
    private void asyncApeCoinRequestForResult(List<Pair> params, final onApeCoinRequestCompleteListener onApeCoinListener) {
        if (!haveNetworkConnection()) {
            onApeCoinListener.onApeCloudRequestComplete(false, 0);
            return;
        }

        final List<Pair> postParams = params;

        Thread requestThread = (new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(APE_ACCOUNTS_API);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(postParams));
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String response = in.readLine();
                    in.close();

                    JSONObject resultObject = new JSONObject(response);

                    if (resultObject.getBoolean("success")) {
                        // The cached value is parsed first, so it is the value reported when the
                        // reply carries no balance.
                        int balance = Integer.parseInt(loggedApeCoinBalance);

                        if (resultObject.has("balance")) {
                            loggedApeCoinBalance = resultObject.getString("balance");
                            balance = Integer.parseInt(loggedApeCoinBalance);
                        }

                        onApeCoinListener.onApeCloudRequestComplete(true, balance);
                    } else {
                        onApeCoinListener.onApeCloudRequestComplete(false, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    onApeCoinListener.onApeCloudRequestComplete(false, 0);
                }
            }
        }));
        requestThread.start();
    }

    /**
     * Same POST as asyncApeCoinRequestForResult, but the first line of the reply goes to the
     * listener unparsed. Errors and being offline both give null.
     */
    private void asyncApeCoinRequestForStringResult(List<Pair> params, final onApeCoinStringRequestCompleteListener onApeCoinListener) {
        if (!haveNetworkConnection()) {
            onApeCoinListener.onApeCloudStringRequestComplete(null);
            return;
        }

        final List<Pair> postParams = params;

        Thread requestThread = (new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(APE_ACCOUNTS_API);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(postParams));
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String response = in.readLine();
                    in.close();

                    onApeCoinListener.onApeCloudStringRequestComplete(response);
                } catch (Exception e) {
                    e.printStackTrace();

                    onApeCoinListener.onApeCloudStringRequestComplete(null);
                }
            }
        }));
        requestThread.start();
    }
}
