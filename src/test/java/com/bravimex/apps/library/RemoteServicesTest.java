/*
 * Drives the library's network-backed helpers (analytics, stat logging, feedback, category lists,
 * TV ad and banner ads) inside Robolectric and checks what reached the servers whose requests
 * StandIn reads back from its log. Each test triggers some work, then calls StandIn.await, which
 * pumps the main looper until a condition on the UI or on the received requests holds. All tests
 * share the received log, so the sent helper narrows requests by path and by a form field unique
 * to the test, such as the tracker id or the app id. A fresh activity is built before every test,
 * and ImageLoader is initialised only once.
 */
package com.bravimex.apps.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Feedback, category list, analytics hits, stats, TV ad and banner ads against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    /**
     * Rebuilt by start before every test; the helpers use it as their context and as the host for
     * their fragments.
     */
    private AppCompatActivity activity;

    @Before
    public void start() {
        // setup() runs create, start, resume and visible, so dialogs and fragment transactions can
        // be shown on it at once.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // ImageLoader is a singleton, and init is guarded so that a test which finds it already
        // initialised keeps the existing configuration.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }
    }

    /** The form bodies the stand-in received on this path whose field key has this value. */
    private static List<JSONObject> sent(String path, String key, String value) {
        // Each recorded request carries its decoded form fields under "form". A missing field
        // yields "" from optString, so it matches only an empty value. Recording order is kept, so
        // index 0 is the oldest match.
        return StandIn.received(path).stream().map(request -> request.optJSONObject("form"))
                .filter(form -> value.equals(form.optString(key))).collect(Collectors.toList());
    }

    /**
     * Returns the raw body of the newest request on the path. The list must not be empty, or
     * get(-1) throws.
     */
    private static String lastBody(String path) {
        List<JSONObject> received = StandIn.received(path);
        return received.get(received.size() - 1).optString("body");
    }

    /**
     * Runs everything already queued on the main looper, so posted UI work has happened before the
     * next assertion. This includes dialogs being shown or dismissed and ad views being added.
     */
    private void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void analyticsHitsReachCollectWithTheirFields() throws Exception {
        // The tracker id is unique to this test, so its hits can be picked out of the shared log.
        AnalyticsHelper analytics = new AnalyticsHelper(activity, "UA-TEST-9", "Balloon Tunes", "1.5.3", "2");
        analytics.trackInstall("free");
        analytics.trackInstall("free");
        analytics.trackScreen("Main", true);
        analytics.trackEvent("Game", "Won", "Level 3", false);
        analytics.trackProductTransaction("premium", "gplay", 10.0);
        // The client id is not known in advance, so the test waits for the first hit carrying this
        // tracker id and reads its cid.
        StandIn.await(() -> !sent("/collect", "tid", "UA-TEST-9").isEmpty());
        String cid = sent("/collect", "tid", "UA-TEST-9").get(0).optString("cid");
        // Hits for the global and commerce trackers carry other tids, so all hits are gathered by
        // client id instead. The 11 expected hits are: one Installation pair (although
        // trackInstall ran twice), a Package Check pair, an appview pair, one event, and a
        // transaction plus item for both this tracker and the commerce tracker.
        StandIn.await(() -> sent("/collect", "cid", cid).size() == 11);
        List<JSONObject> hits = sent("/collect", "cid", cid);
        // The helper generates the transaction id, so it is read from hit 7, the first
        // transaction, and reused to build the item and commerce-tracker entries.
        String global = AnalyticsHelper.GLOBAL_TRACKER, sale = hits.get(7).optString("ti");
        // Each hit is rendered as tid, then type, then either category/action/label for event hits
        // or the screen name plus transaction id plus "/item code" for the rest. For example, the
        // appview hit has cd "Main" and no ti, giving "UA-TEST-9 appview Main", while an item hit
        // gives "UA-TEST-9 item <ti>/premium".
        assertEquals(asList("UA-TEST-9 event Installation/Edition/free", global + " event Installation/Edition/free",
                "UA-TEST-9 event Package Check/Android/com.bravimex.games.bt",
                global + " event Android Package Check/Balloon Tunes/com.bravimex.games.bt",
                "UA-TEST-9 appview Main", global + " appview Balloon Tunes", "UA-TEST-9 event Game/Won/Level 3",
                "UA-TEST-9 transaction " + sale, "UA-TEST-9 item " + sale + "/premium",
                AnalyticsHelper.COMMERCE_TRACKER + " transaction " + sale, AnalyticsHelper.COMMERCE_TRACKER + " item " + sale + "/premium"),
                hits.stream().map(hit -> hit.optString("tid") + " " + hit.optString("t") + " " + (hit.has("ec")
                        ? hit.optString("ec") + "/" + hit.optString("ea") + "/" + hit.optString("el")
                        : hit.optString("cd") + hit.optString("ti") + (hit.has("ic") ? "/" + hit.optString("ic") : ""))).collect(Collectors.toList()));
        // Hit 4 is this tracker's appview. It must carry the installer package and a screen
        // resolution shaped like "720x1280".
        assertEquals("com.android.vending", hits.get(4).getString("aiid"));
        assertTrue(hits.get(4).getString("sr").matches("\\d+x\\d+"));
        // trackProductTransaction was given 10.0, yet the transaction hit is expected to report
        // revenue 7.0 in USD, with the store name in ta.
        assertEquals("gplay 7.0 USD", hits.get(7).getString("ta") + " " + hits.get(7).getString("tr") + " " + hits.get(7).getString("c"));
    }

    @Test
    public void productImpressionSendsItsIdAndName() throws Exception {
        // A single impression call yields a hit whose event action is the product id and whose
        // label is the product name.
        new AnalyticsHelper(activity, "UA-TEST-14", "Balloon Tunes", "1.5.3", "2").trackProductImpression("coins_500", "500 Coins");
        StandIn.await(() -> !sent("/collect", "tid", "UA-TEST-14").isEmpty());
        JSONObject hit = sent("/collect", "tid", "UA-TEST-14").get(0);
        assertEquals("coins_500 500 Coins", hit.getString("ea") + " " + hit.getString("el"));
    }

    @Test
    public void statsLoggerSendsStatsSalesAndErrors() {
        // App id 9010 appears only in this test, so filtering on form field "a" isolates its
        // posts.
        ApeMarketStatLogger logger = new ApeMarketStatLogger(activity, "9010", "2", false, null);
        // Two identical logStat calls are expected to post twice: "i" is 1 on the first post and 0
        // on the second.
        logger.logStat("1.5.3");
        logger.logStat("1.5.3");
        logger.logSale("4.99");
        logger.logError("1.5.3", "E7", "42", "Out of balloons");
        // Waits until all four posts have arrived across the three endpoints before any list is
        // read.
        StandIn.await(() -> sent("/logstat.php", "a", "9010").size() == 2 && sent("/logsale.php", "a", "9010").size() == 1
                && sent("/logerror.php", "a", "9010").size() == 1);
        List<JSONObject> stats = sent("/logstat.php", "a", "9010");
        assertEquals(asList("1", "0"), asList(stats.get(0).optString("i"), stats.get(1).optString("i")));
        // For the constructor arguments "2", false and null, the first stat is expected to read p
        // 2, tv 0 and sp none, with v set to the version passed to logStat.
        assertEquals("2/1.5.3/0/none", stats.get(0).optString("p") + "/" + stats.get(0).optString("v") + "/"
                + stats.get(0).optString("tv") + "/" + stats.get(0).optString("sp"));
        assertEquals("4.99", sent("/logsale.php", "a", "9010").get(0).optString("pr"));
        JSONObject error = sent("/logerror.php", "a", "9010").get(0);
        // The last three arguments of logError arrive as sc, li and ms, in that order.
        assertEquals("E7/42/Out of balloons", error.optString("sc") + "/" + error.optString("li") + "/" + error.optString("ms"));
    }

    @Test
    public void feedbackSendsTextAndIgnoresBlankText() {
        // The stand-in refuses a post without an app id: the dialog stays open and says so.
        FeedbackDialog refused = feedback("", "Lost words");
        // A post with app id "" is refused, so the first toast is the failure message.
        StandIn.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Your feedback could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        // After a refusal the dialog stays added and its submit button is enabled again, which
        // lets the same dialog retry further down.
        assertTrue(refused.isAdded() && refused.getView().findViewById(R.id.btnFeedbackSubmit).isEnabled());

        // A whitespace-only submission is ignored. The real text is then typed into the same
        // dialog and submitted.
        FeedbackDialog dialog = feedback("9020", "   ");
        ((EditText) dialog.getView().findViewById(R.id.etFeedbackContent)).setText("More songs please");
        dialog.getView().findViewById(R.id.btnFeedbackSubmit).performClick();
        // Closed before its reply: the reply must not reach the gone dialog.
        feedback("9021", "Closing now").getView().findViewById(R.id.btnFeedbackCancel).performClick();
        // Completes the cancel's dismissal now, before any reply for that dialog can arrive.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Posts go out one at a time, so all the above have had their replies when the retry is refused again.
        refused.getView().findViewById(R.id.btnFeedbackSubmit).performClick();
        // The toast count is cumulative over the test. The retry's message is the same text as the
        // first refusal, so only the count moving to 3 shows that the retry's refusal has arrived.
        StandIn.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Your feedback could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        // The dialog whose post succeeded has closed itself.
        assertFalse(dialog.isAdded());
        List<JSONObject> sent = sent("/app_resources/feedback.php", "a", "9020");
        // Exactly one post for 9020 exists, so the whitespace submission never reached the server.
        assertEquals(1, sent.size());
        assertEquals("More songs please", sent.get(0).optString("c"));
        // Besides the text in "c", the form for this dialog setup is expected to carry "ape" as
        // "Unknown" and "v" as "1.5.3".
        assertEquals("Unknown", sent.get(0).optString("ape"));
        assertEquals("1.5.3", sent.get(0).optString("v"));
    }

    /**
     * Each dialog gets a tag built from its app id, so several can be shown at once. The idle call
     * lets the dialog build its view before the view is read, and the typed text is submitted
     * immediately.
     */
    private FeedbackDialog feedback(String appId, String text) {
        FeedbackDialog dialog = FeedbackDialog.newInstance(appId, "2", null, false);
        dialog.show(activity.getSupportFragmentManager(), "feedback" + appId);
        idle();
        ((EditText) dialog.getView().findViewById(R.id.etFeedbackContent)).setText(text);
        dialog.getView().findViewById(R.id.btnFeedbackSubmit).performClick();
        return dialog;
    }

    /**
     * showCategoryItemsList is called again on every pass of the wait, with pending transactions
     * executed each time, until a fragment tagged "dialog" is present. That fragment is then
     * returned as a NativeListDialog.
     */
    private NativeListDialog showCategory(ApeCategoryHelper helper) {
        StandIn.await(() -> {
            helper.showCategoryItemsList();
            activity.getSupportFragmentManager().executePendingTransactions();
            return activity.getSupportFragmentManager().findFragmentByTag("dialog") != null;
        });
        return (NativeListDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Reads the dialog's list through its adapter, one row per item: the title, followed by a
     * space and the tag when tags is true.
     */
    private static List<String> rows(NativeListDialog dialog, boolean tags) {
        ListView list = dialog.getView().findViewById(R.id.nlv_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NativeListItem item = (NativeListItem) list.getAdapter().getItem(i);
            rows.add(item.getTitle() + (tags ? " " + item.getTag() : ""));
        }
        return rows;
    }

    @Test
    public void categoryListShowsThisPlatformsAppsAndOpensTheStore() {
        // Category "Games" on platform "2".
        NativeListDialog dialog = showCategory(new ApeCategoryHelper(activity, "Games", "2", null, false, false));
        // The request body carries only the category name.
        assertEquals("cat=Games", lastBody("/app_resources/get-category.php"));
        // Only the two apps for platform 2 are expected, in this order.
        assertEquals(asList("Balloon Tunes", "Maze Runner Kids"), rows(dialog, false));
        ListView list = dialog.getView().findViewById(R.id.nlv_list);
        assertEquals("Pop balloons to the beat.", ((NativeListItem) list.getAdapter().getItem(0)).getDescription());
        // Tapping row 0 starts an intent whose data is that app's store details link.
        list.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.bravimex.games.bt", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tvAdShowsDescriptionAndDownloadLinkPerPlatform() {
        // Each pair holds a platform id and the expected end of the link that the download button
        // opens. Platform 1 gets a web download path, so the check uses endsWith rather than
        // equals.
        String[][] cases = {{"2", "market://details?id=com.bravimex.games.maze"},
                {"3", "amzn://apps/android?p=com.bravimex.games.starpainter"}, {"1", "/download.php?app=102&plat=1"}};
        for (String[] platformAndLink : cases) {
            ApeAppsTvAdDialogFragment ad = ApeAppsTvAdDialogFragment.newInstance("101", platformAndLink[0]);
            ad.show(activity.getSupportFragmentManager(), "tv" + platformAndLink[0]);
            // The description arrives from the server, so the wait ends once the text view is
            // non-empty.
            StandIn.await(() -> ((TextView) ad.getView().findViewById(R.id.tv_tv_ad_description)).length() > 0);
            String shown = ((TextView) ad.getView().findViewById(R.id.tv_tv_ad_description)).getText().toString();
            // Platform 2 gets the maze description, while platforms 3 and 1 share the two-line
            // description.
            assertEquals(platformAndLink[0].equals("2") ? "Gentle mazes for young players." : "Paint the night sky.\nShare your skies.", shown);
            ad.getView().findViewById(R.id.button_tv_ad_download).performClick();
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith(platformAndLink[1]));
            // After the download tap, idle lets the ad's dismissal complete, and the ad must then
            // no longer be added.
            idle();
            assertFalse(ad.isAdded());
        }
    }

    /**
     * Records each added child's class name in order and never removes entries. A view that is
     * added and later replaced therefore still shows up, which reveals the order of the fallbacks.
     */
    private static List<String> watch(RelativeLayout layout) {
        List<String> shown = new ArrayList<>();
        layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                shown.add(child.getClass().getName());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    /**
     * Assumes the native banner WebView is the layout's first child, and returns the last URL
     * loaded into it.
     */
    private static String nativeUrl(RelativeLayout layout) {
        return shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void bannerTriesEachNetworkThenTheNativeBanner() {
        // Platform "1" and app "101" with both network ids, plus setFacebookId on the next line,
        // so every network view gets tried.
        BannerAdHelper banner = new BannerAdHelper(activity, "1", "101", "ca-app-pub-1~1", "ca-app-pub-1/1", false, null);
        banner.setFacebookId("fb-101");
        RelativeLayout layout = new RelativeLayout(activity);
        List<String> shown = watch(layout);
        banner.showBannerAndBlend(layout, "#fafafa");
        idle();
        // The expected order is the setFacebookId network view, then the other network view, then
        // the native banner WebView.
        assertEquals(asList("com.facebook.ads.AdView", "com.google.android.gms.ads.AdView", "android.webkit.WebView"), shown);
        // In the URL, bc is the blend colour without "#", a and p are the app id and the platform,
        // and kg 0 matches the kids flag false.
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=fafafa&dt=1&a=101&p=1&kg=0", nativeUrl(layout));
    }

    @Test
    public void bannerPolicyAndUnitsRefreshOnLaterRuns() {
        // The stand-in's policy names app 101: from its second run app 105 drops its networks for the native banner.
        SharedPreferences prefs = activity.getSharedPreferences("bah_prefs", 0);
        // Two helpers for app 105 count as two runs. The wait below makes sure "aap_ad_policy" is
        // stored before the second helper shows a banner.
        new BannerAdHelper(activity, "1", "105", "app", "unit", false, null);
        BannerAdHelper second = new BannerAdHelper(activity, "1", "105", "app", "unit", false, null);
        StandIn.await(() -> prefs.contains("aap_ad_policy"));
        RelativeLayout layout = new RelativeLayout(activity);
        List<String> shown = watch(layout);
        second.showBanner(layout);
        idle();
        // Only the WebView is added; no network view is attempted for app 105.
        assertEquals(asList("android.webkit.WebView"), shown);
        // The third run also fetches the units; new ones are reported to analytics, and app 101 keeps its networks.
        BannerAdHelper third = new BannerAdHelper(activity, "1", "101", "app", "unit", false, null);
        // A tracker id unique to this test makes the unit-update hit easy to find.
        third.setAnalyticsHelper(new AnalyticsHelper(activity, "UA-TEST-13", "Balloon Tunes", "1.5.3", "1"));
        // The analytics hit, together with the stored policy reading "0", shows that the third
        // run's fetch has finished.
        StandIn.await(() -> !sent("/collect", "tid", "UA-TEST-13").isEmpty() && prefs.getString("aap_ad_policy", "").equals("0"));
        JSONObject update = sent("/collect", "tid", "UA-TEST-13").get(0);
        // The event category and action name the unit update and app 101.
        assertEquals("admob unit update/101", update.optString("ec") + "/" + update.optString("ea"));
        // Cleared so that only the third helper's views are compared.
        shown.clear();
        third.showBanner(layout);
        idle();
        // Without setFacebookId, only one network view comes before the WebView, unlike in the
        // first banner test.
        assertEquals(asList("com.google.android.gms.ads.AdView", "android.webkit.WebView"), shown);
    }

    @Test
    public void kidsRuleHidesTheNativeBannerOnPlatformTwoOnly() {
        RelativeLayout layout = new RelativeLayout(activity);
        // Platform 2 with the kids flag true adds no child at all.
        new BannerAdHelper(activity, "2", "104", null, null, true, null).showBanner(layout);
        idle();
        assertEquals(0, layout.getChildCount());
        // The same app on platform 1 already holds the WebView when showBanner returns, with kg 1
        // and bc 222222 although no colour was passed.
        new BannerAdHelper(activity, "1", "104", null, null, true, null).showBanner(layout);
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=222222&dt=0&a=104&p=1&kg=1", nativeUrl(layout));
    }

    @Test
    public void categoryWithoutNameListsRecentAppsWithWebLinks() {
        // No category name, on platform "1" for app "101".
        NativeListDialog dialog = showCategory(new ApeCategoryHelper(activity, null, "1", "101", false, false));
        // With no category name the request body is empty.
        assertEquals("", lastBody("/app_resources/get-category.php"));
        // On platform 1 each row's tag is a web page link, and the rows keep the server's order.
        assertEquals(asList("Pocket Ledger https://market.vendor.example/pocket-ledger.html",
                "Note Garden https://market.vendor.example/note-garden.html", "Star Painter https://market.vendor.example/star-painter.html",
                "Orbit Drift https://market.vendor.example/orbit-drift.html", "Maze Runner Kids https://market.vendor.example/maze-runner-kids.html"),
                rows(dialog, true));
        // The list is titled for recent updates rather than for a category.
        assertEquals("Recently Updated Apps", ((TextView) dialog.getView().findViewById(R.id.nlv_title)).getText().toString());
    }
}
