/*
 * Drives ApeAppsAccountHelper and its dialogs under Robolectric, checking sign-in, session
 * renewal, account options, premium notices, cloud files, coins and the about menu. Tests sign in
 * by typing into the login dialog and clicking its button, find shown fragments by tag, and tap
 * list-dialog rows by tag. They wait on asynchronous results with StandIn.await and inspect the
 * requests StandIn.received("/api.php") reports, each with a host and a form. Preferences under
 * "aaah_prefs" are read and edited directly to shape what the next helper finds when it starts.
 */
package com.bravimex.apps.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Sign-in, session, account options, premium notice, cloud files, coins and the about dialog, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ApeAppsAccountHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FragmentActivity activity;

    @Before
    public void start() {
        // Each test gets a freshly set-up activity, so no fragments from an earlier test remain in
        // its manager.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Robolectric's default networks (mobile connected, Wi-Fi) carry no type name; a device's say "MOBILE" and "WIFI".
        for (NetworkInfo info : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // The image loader is a process-wide singleton, so only the first test that finds it
        // uninitialized configures it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }
    }

    private ApeAppsAccountHelper helper(String marketId) {
        // Every helper made here has both trailing flags false. The about-menu tests build their
        // own helpers when they need other values.
        return new ApeAppsAccountHelper(activity, "Test App", marketId, "test-key", false, false);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(String tag) {
        // Fragments are added asynchronously, so this waits until the tag is present. The
        // unchecked cast means a wrong type only fails where the caller uses the result.
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ApeAppsLoginDialog submit(String username, String password) {
        // The login dialog is found under the "dialog" tag. Both fields are filled before the
        // sign-in button is clicked, since the click submits whatever they hold.
        ApeAppsLoginDialog dialog = shown("dialog");
        ((EditText) dialog.getView().findViewById(R.id.etApeAppsLoginUsername)).setText(username);
        ((EditText) dialog.getView().findViewById(R.id.etApeAppsLoginPassword)).setText(password);
        dialog.getView().findViewById(R.id.btnApeAppsLoginSignIn).performClick();
        return dialog;
    }

    private ApeAppsAccountHelper signIn(String username, String password, String marketId) {
        ApeAppsAccountHelper helper = helper(marketId);
        helper.presentLoginDialog();
        submit(username, password);
        // Sign-in completes asynchronously, so the helper is handed back only once it reports
        // being logged in.
        StandIn.await(helper::getIsAccountLoggedIn);
        return helper;
    }

    /** Lists the tags of the shown list dialog's items, then taps the one with this tag. */
    private List<String> tap(String tag) {
        NativeListDialog dialog = shown("dialog");
        ListView list = dialog.getView().findViewById(R.id.nlv_list);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            tags.add(((NativeListItem) list.getAdapter().getItem(i)).getTag());
        }
        // The click uses the tag's position, so callers can assert the row order from the returned
        // tags separately. idleMainLooper then runs whatever the click posted.
        list.performItemClick(null, tags.indexOf(tag), 0);
        ShadowLooper.idleMainLooper();
        return tags;
    }

    private List<JSONObject> accountCalls(String function, ApeAppsAccountHelper helper) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Keeps only account-host requests with the given function code f whose s1 equals this
        // helper's sida, so calls from other helpers or sessions are left out.
        for (JSONObject request : StandIn.received("/api.php")) {
            JSONObject form = request.getJSONObject("form");
            if (request.getString("host").equals("accounts.studio.example") && function.equals(form.optString("f"))
                    && helper.getSidA().equals(form.optString("s1"))) found.add(form);
        }
        return found;
    }

    private int signInRequests() throws Exception {
        int count = 0;
        for (JSONObject request : StandIn.received("/api.php")) {
            // Counts every request to this host, so the difference between two counts gives the
            // attempts made in between.
            if (request.getString("host").equals("accounts.samplestudio.example")) count++;
        }
        return count;
    }

    private ApeAppsAccountHelper.CloudResult cloud(Consumer<ApeAppsAccountHelper.onCloudRequestCompleteListener> call) {
        // The listener may be called off the test thread, so its result passes through an
        // AtomicReference that the wait polls.
        AtomicReference<ApeAppsAccountHelper.CloudResult> result = new AtomicReference<>();
        call.accept(result::set);
        StandIn.await(() -> result.get() != null);
        return result.get();
    }

    private static class Coins implements ApeAppsAccountHelper.onApeCoinRequestCompleteListener {
        /**
         * Boxed so that null means no answer yet. The listener writes balance before this volatile
         * field, so once success is seen as non-null, the balance read afterwards is the reported
         * one.
         */
        volatile Boolean success;
        volatile int balance;

        @Override
        public void onApeCloudRequestComplete(boolean success, int totalBalance) {
            balance = totalBalance;
            this.success = success;
        }

        Coins await() {
            StandIn.await(() -> success != null);
            return this;
        }
    }

    @Test
    public void signInEndsLoggedInWithTheStandInProfile() {
        List<Boolean> changes = new ArrayList<>();
        ApeAppsAccountHelper helper = helper("7");
        helper.setOnLoginStatusListener(changes::add);
        helper.presentLoginDialog();
        submit("alice", "wonderland");
        StandIn.await(helper::getIsAccountLoggedIn);

        // Exactly one status change, true, must be reported, and a successful sign-in must also
        // close the login dialog.
        assertEquals(asList(true), changes);
        assertEquals("alice", helper.getAccountUsername());
        assertEquals("alice@mail.example", helper.getAccountEmail());
        assertEquals("1990-04-01", helper.getAccountBirthdayRaw());
        assertEquals("https://accounts.studio.example/images/alice.png", helper.getProfilePicUrl());
        assertEquals("#3F51B5", helper.getAccountDefaultTheme());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void dialogShowsTheStandInReasonAndKeepsBlankFieldsFromTheServer() throws Exception {
        ApeAppsAccountHelper helper = helper("7");
        helper.presentLoginDialog();
        // Counting starts here. Of the four submissions below, the blank username and the empty
        // password are stopped before any request, with a toast for the blank one. Only the wrong
        // and the right password reach the server, giving before + 2.
        int before = signInRequests();
        TextView error = submit("alice", "not-her-password").getView().findViewById(R.id.tvErrorMessage);
        StandIn.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The username or password you entered is incorrect.", error.getText().toString());
        assertFalse(helper.getIsAccountLoggedIn());

        submit("   ", "wonderland");
        assertEquals("Check your username or password!", ShadowToast.getTextOfLatestToast());
        submit("alice", "");
        submit("alice", "wonderland");
        StandIn.await(helper::getIsAccountLoggedIn);
        assertEquals(before + 2, signInRequests());
    }

    @Test
    public void sessionIsVerifiedOnTheNextStartAndRenewedWithTheStoredPair() {
        ApeAppsAccountHelper first = signIn("alice", "wonderland", "7");
        // A second helper with nothing but the stored preferences verifies the session by itself
        // and ends up with the same sida.
        ApeAppsAccountHelper next = helper("7");
        StandIn.await(next::getIsAccountLoggedIn);
        assertEquals(first.getSidA(), next.getSidA());
        assertEquals("alice", next.getAccountUsername());

        SharedPreferences prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
        // Overwriting both stored session values makes verification fail. The helper then renews
        // and ends up with a sida other than "ended".
        prefs.edit().putString("sida", "ended").putString("sidb", "ended").commit();
        ApeAppsAccountHelper renewed = helper("7");
        StandIn.await(renewed::getIsAccountLoggedIn);
        assertNotEquals("ended", renewed.getSidA());

        // With aasun also set to "0", the helper reports exactly one false instead and writes "0"
        // back to sida.
        prefs.edit().putString("sida", "ended").putString("sidb", "ended").putString("aasun", "0").commit();
        List<Boolean> changes = new ArrayList<>();
        helper("7").setOnLoginStatusListener(changes::add);
        StandIn.await(() -> !changes.isEmpty());
        assertEquals(asList(false), changes);
        assertEquals("0", prefs.getString("sida", null));
    }

    @Test
    public void accountOptionsHandOnPremiumOpenTheManagerAndSignOut() {
        ApeAppsAccountHelper helper = signIn("alice", "wonderland", "7");
        int[] premiumRequests = {0};
        helper.setOnPremiumRequestedListener(() -> premiumRequests[0]++);
        List<Boolean> changes = new ArrayList<>();
        helper.setOnLoginStatusListener(changes::add);

        helper.showAccountOptionsDialog(false, false);
        // With the second flag false, the list has three rows in the order signout, premium,
        // manage. Tapping manage starts a view intent for the account site.
        assertEquals(asList("signout", "premium", "manage"), tap("manage"));
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals("https://accounts.studio.example", manage.getDataString());
        // With the second flag true, the manage row is left out, and tapping premium only calls
        // the premium listener once.
        helper.showAccountOptionsDialog(false, true);
        assertEquals(asList("signout", "premium"), tap("premium"));
        assertEquals(1, premiumRequests[0]);
        helper.showAccountOptionsDialog(false, false);
        // Signing out reports a single false and resets the stored sida to "0".
        tap("signout");
        assertFalse(helper.getIsAccountLoggedIn());
        assertEquals(asList(false), changes);
        assertEquals("0", activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE).getString("sida", null));
    }

    @Test
    public void premiumChangeNoticeForEachStoreReachesTheAccount() throws Exception {
        ApeAppsAccountHelper helper = signIn("bob", "builder", "premium-app");
        assertFalse(helper.getIsAccountPremium());
        // The three store notices are sent in a row, only the middle one with true. The wait lasts
        // until all three function-4 calls for this session are recorded.
        helper.alertPaypalPremiumUpgrade(false);
        helper.alertGplayPremiumUpgrade(true);
        helper.alertAmazonPremiumUpgrade(false);
        StandIn.await(() -> {
            try {
                return accountCalls("4", helper).size() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Map<String, String> byStore = new HashMap<>();
        for (JSONObject form : accountCalls("4", helper)) byStore.put(form.getString("lp"), form.getString("ls"));
        // Each notice's lp maps to its ls, and only the notice sent with true carries "1".
        assertEquals(Map.of("1", "0", "2", "1", "3", "0"), byStore);

        // A fresh helper's own session check reads the account as premium after the notices.
        ApeAppsAccountHelper next = helper("premium-app");
        StandIn.await(next::getIsAccountLoggedIn);
        assertTrue(next.getIsAccountPremium());
    }

    @Test
    public void savedFileIsListedOpenedWithTheSameContentAndDeleted() {
        ApeAppsAccountHelper helper = signIn("alice", "wonderland", "7");
        // The newline, trailing space and accented character check that the round trip keeps the
        // text exactly.
        String content = "first line\nsecond line \u00e9";
        assertTrue(cloud(l -> helper.saveFileToCloud("notes.txt", content, l, "Notes")).cloudSuccess());
        assertEquals(asList("notes.txt"), asList(cloud(l -> helper.getCloudFileListing(l, "Notes")).getResultAsStringArray()));
        assertEquals(content, cloud(l -> helper.openFileFromCloud("notes.txt", l, "Notes")).getResultFileContent());
        assertTrue(cloud(l -> helper.deleteFileFromCloud("notes.txt", l, "Notes")).cloudSuccess());
        assertEquals(0, cloud(l -> helper.getCloudFileListing(l, "Notes")).getResultAsStringArray().length);
    }

    @Test
    public void cloudListingPlaceholdersStayInsideTheFolder() throws Exception {
        ApeAppsAccountHelper helper = signIn("alice", "wonderland", "7");
        // With no folder name given, a name with a leading "../" is saved among the others so the
        // sync below has to place it.
        cloud(l -> helper.saveFileToCloud("../escaped.txt", "outside", l, null));
        cloud(l -> helper.saveFileToCloud("kept.txt", "inside", l, null));
        cloud(l -> helper.saveFileToCloud("diary.txt", "cloud copy", l, null));
        File folder = temp.newFolder("cloud");
        File diary = new File(folder, "diary.txt");
        Files.write(diary.toPath(), "local copy".getBytes());
        helper.syncCloudListing(folder);
        File kept = new File(folder, "kept.txt");
        // The listing is sorted, so diary.txt is handled before kept.txt appears.
        StandIn.await(kept::exists);
        // A listed file missing locally becomes an empty placeholder, while a local file with a
        // listed name keeps its own contents.
        assertEquals(0, kept.length());
        assertEquals("local copy", new String(Files.readAllBytes(diary.toPath())));
        // The "../" entry must not produce a file in the folder's parent.
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void storedPairDialogClosedBeforeItsAutoSubmitLeavesNoCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread land in this list instead of ending the run. The previous
        // handler is restored in finally, so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // As the helper shows it when a stored session has ended, closed at once; the first
            // round warms up, so that the second closes well within the 100 ms.
            for (int round = 0; round < 2; round++) {
                ApeAppsLoginDialog dialog = ApeAppsLoginDialog.newInstance("Test App", "7", "test-key", false, "alice", "wonderland");
                dialog.show(activity.getSupportFragmentManager(), "dialog");
                activity.getSupportFragmentManager().executePendingTransactions();
                dialog.dismiss();
                activity.getSupportFragmentManager().executePendingTransactions();
            }
            // The sleep outlasts the 100 ms delay. Idling the main looper then runs anything the
            // delayed submit posted, so a late submit against a closed dialog would be caught
            // here.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list puts any caught exceptions in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void spendAndSendChangeTheBalanceTheStandInKeeps() throws Exception {
        ApeAppsAccountHelper helper = signIn("alice", "wonderland", "7");
        int start = helper.getApeCoinBalance();
        Coins spent = new Coins();
        // Spending 30 for "sword" must report the balance 30 below the starting one.
        helper.spendApeCoins(30, "sword", spent);
        assertEquals(start - 30, spent.await().balance);

        Coins sent = new Coins();
        helper.sendApeCoins("bob", sent);
        NativeDialogFragment dialog = shown("dialogv4acs");
        ((SeekBar) dialog.getView().findViewById(R.id.nd_slider)).setProgress(4);
        assertEquals("5", ((TextView) dialog.getView().findViewById(R.id.nd_slider_text)).getText().toString());
        ((LinearLayout) dialog.getView().findViewById(R.id.nd_button_holder)).getChildAt(1).performClick();
        assertTrue(sent.await().success);
        assertEquals(start - 35, sent.balance);

        Coins refreshed = new Coins();
        helper.refreshCoinBalance(refreshed);
        // A refresh reads back the same reduced balance, and the purchase list holds the earlier
        // "sword" spend as its first entry.
        assertEquals(start - 35, refreshed.await().balance);
        AtomicReference<String> purchases = new AtomicReference<>();
        helper.queryCoinPurchases(purchases::set);
        StandIn.await(() -> purchases.get() != null);
        assertEquals("sword", new JSONArray(purchases.get()).getJSONObject(0).getString("item"));
    }

    @Test
    public void signedOutCallsFailThroughTheirListeners() throws Exception {
        ApeAppsAccountHelper helper = helper("7");
        Coins spend = new Coins(), send = new Coins(), refresh = new Coins();
        helper.spendApeCoins(1, "sword", spend);
        helper.sendApeCoins("bob", send);
        helper.refreshCoinBalance(refresh);
        // Each of the three coin calls must answer through its listener with success false, even
        // with no session to send.
        assertFalse(spend.await().success || send.await().success || refresh.await().success);
        AtomicReference<String> purchases = new AtomicReference<>();
        helper.queryCoinPurchases(purchases::set);
        // The signed-out purchase query answers "[]" before returning, so no wait is needed.
        assertEquals("[]", purchases.get());
        ApeAppsAccountHelper.CloudResult saved = cloud(l -> helper.saveFileToCloud("notes.txt", "text", l, null));
        assertFalse(saved.cloudSuccess());
        assertEquals("You are not logged in!", saved.getRawResult());
        File folder = temp.newFolder("cloud");
        helper.syncCloudListing(folder);
        // Without a session, the sync creates no placeholder files at all.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void refusedCallsFailThroughTheirListeners() {
        ApeAppsAccountHelper helper = signIn("alice", "wonderland", "7");
        Coins tooMuch = new Coins();
        // Asking for one coin more than the balance is refused, and opening an unsaved file fails
        // with the message "File not found!".
        helper.spendApeCoins(helper.getApeCoinBalance() + 1, "castle", tooMuch);
        assertFalse(tooMuch.await().success);
        ApeAppsAccountHelper.CloudResult missing = cloud(l -> helper.openFileFromCloud("missing.txt", l, null));
        assertFalse(missing.cloudSuccess());
        assertEquals("File not found!", missing.getRawResult());
    }

    @Test
    public void aboutDialogListsItsEntriesAndATapOpensTheLink() {
        helper("7").showAboutMenu(false, false, "1.5.3", "A test app.", "1");
        NativeListDialog dialog = shown("dialog");
        ListView list = dialog.getView().findViewById(R.id.nlv_list);
        // The second row's image is a token URL: the fixed prefix followed by a non-empty value.
        String avatar = ((NativeListItem) list.getAdapter().getItem(1)).getImageURL();
        String prefix = "https://tokens.studio.example/gettoken.php?s=72&f=37&p=";
        assertTrue(avatar, avatar.startsWith(prefix) && avatar.length() > prefix.length());

        // With platform "1" there are twelve rows in this order, and tapping the youtube tag
        // starts a view intent for the channel link.
        assertEquals(asList("about", "developer", "discord", "support", "theapeshow", "youtube", "hangar", "apetwit",
                "devtwit", "contact", "patreon", "donate"), tap("youtube"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/user/studio", intent.getDataString());
    }

    @Test
    public void aboutDialogFollowsStoreAndTvRules() {
        helper("7").showAboutMenu(false, false, "1.5.3", "A test app.", "2");
        // Platform "2" drops the last two rows, patreon and donate, and the about row opens the
        // app's page.
        assertEquals(asList("about", "developer", "discord", "support", "theapeshow", "youtube", "hangar", "apetwit",
                "devtwit", "contact"), tap("about"));
        assertEquals("http://apps.studio.example/test-app/", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the constructor's fifth flag and showAboutMenu's second flag both true, only five
        // rows remain, and a tap on youtube starts no activity.
        new ApeAppsAccountHelper(activity, "Test App", "7", "test-key", true, false).showAboutMenu(false, true, "1.5.3", "A test app.", "1");
        assertEquals(asList("about", "developer", "youtube", "hangar", "contact"), tap("youtube"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutDialogOfAnAppWithoutAccountsShowsItsName() {
        // With key "0" the first row's title is the name plus " v" plus the version, "Drum Kit Pro
        // v2.0.1". The about link lowercases the name and joins its words with hyphens, giving
        // drum-kit-pro.
        new ApeAppsAccountHelper(activity, "Drum Kit Pro", "7", "0", false, false).showAboutMenu(false, false, "2.0.1", "Drums.", "1");
        NativeListDialog dialog = shown("dialog");
        ListView list = dialog.getView().findViewById(R.id.nlv_list);
        assertEquals("Drum Kit Pro v2.0.1", ((NativeListItem) list.getAdapter().getItem(0)).getTitle());
        tap("about");
        assertEquals("http://apps.studio.example/drum-kit-pro/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
