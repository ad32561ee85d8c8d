/*
 * Exercises ApeAppsPromotion under Robolectric by building a fresh promotion object for each
 * simulated launch against one activity, whose "aap_prefs" preferences carry counters and flags
 * from one launch to the next. Each test constructs with a platform code, app id and version, then
 * reads back store names and links, preference counters, recorded update-check requests, shown
 * dialogs and the next started activity. Play store availability is simulated by registering a
 * resolver for a market search intent, which changes how platform "2" and the switch nag behave.
 * Helpers click dialog buttons and then drain the main looper so the work a click posts runs
 * before any assertion.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Store identity, run counters, update check and dialogs, rate prompt and link, Google Play switch nag. */
@RunWith(RobolectricTestRunner.class)
public class ApeAppsPromotionTest {

    /**
     * StandIn.received(CHECK) lists the requests recorded for this path, so tests take its size
     * before and after to count only the checks they caused.
     */
    private static final String CHECK = "/app_resources/new_check_for_updates.php";
    private AppCompatActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Mode 0 is MODE_PRIVATE; this is the store the promotion code writes, read directly to
        // check counters and edited to seed state before a launch.
        prefs = activity.getSharedPreferences("aap_prefs", 0);
    }

    /**
     * Each call stands for one app launch: constructing the object is what bumps the run counters
     * and may start an update check, so calling it repeatedly advances the stored state.
     */
    private ApeAppsPromotion launch(String platform, String appId, String version, String fileProvider) {
        return new ApeAppsPromotion(activity, "My Cool App", appId, version, "com.example.cool", platform, "Cool App", "key", fileProvider);
    }

    /**
     * Makes the package manager report the Play store package as able to handle market links; it
     * must run before the launch that should see it, since the test calls it before constructing.
     */
    private void addGooglePlay() {
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), play);
    }

    private AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper runs what the click posted, such as preference writes and started
     * activities.
     */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        // Reads the body text of the latest dialog through the platform message view id.
        return ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Uri opened() {
        // Pops the next started activity, so each call consumes one intent; null when nothing was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void storeIdentityPerPlatform() {
        // Without Play, platform "1" rates on the app's own page, built from "My Cool App" as
        // my-cool-app.html, and shares the same link.
        ApeAppsPromotion own = launch("1", "0", "1.0", null);
        assertTrue(own.getRateURL().endsWith("/my-cool-app.html"));
        assertEquals(own.getRateURL(), own.getShareURL());
        // Platform "2" with no Play store falls back to platform "1", with the same market name
        // and link.
        ApeAppsPromotion noPlay = launch("2", "0", "1.0", null);
        assertEquals("1", noPlay.getPlatform());
        assertEquals(own.getMarketName(), noPlay.getMarketName());
        assertEquals(own.getRateURL(), noPlay.getRateURL());

        addGooglePlay();
        // Once Play resolves market intents, platform "2" rates through the market scheme and
        // shares the https details page, both keyed by the package name.
        ApeAppsPromotion play = launch("2", "0", "1.0", null);
        assertEquals("Google Play", play.getMarketName());
        assertEquals("market://details?id=com.example.cool", play.getRateURL());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.cool", play.getShareURL());
        ApeAppsPromotion amazon = launch("3", "0", "1.0", null);
        assertEquals("Amazon Appstore", amazon.getMarketName());
        assertEquals("amzn://apps/android?p=", amazon.getFeaturePrefix());
        assertEquals("SlideMe", launch("7", "0", "1.0", null).getMarketName());
        assertEquals("Aptoide", launch("12", "0", "1.0", null).getMarketName());
        // The launches here all use app id "0", and afterwards no preference has been written.
        assertEquals(0, prefs.getAll().size());
    }

    @Test
    public void runCountersInPreferences() {
        // Three launches with app id "101" each add one to the run, update and nag counters.
        for (int run = 0; run < 3; run++) launch("1", "101", "1.5.3", null);
        assertEquals(3, prefs.getInt("run_count", -1));
        assertEquals(3, prefs.getInt("updateCount", -1));
        assertEquals(3, prefs.getInt("gplayNagCount", -1));
        prefs.edit().clear().commit();
        // After clearing, one launch on platform "7" stores -4 as the update counter while the run
        // counter still counts 1.
        launch("7", "101", "1.5.3", null);
        assertEquals(-4, prefs.getInt("updateCount", 0));
        assertEquals(1, prefs.getInt("run_count", 0));
    }

    @Test
    public void updateCheckEveryThirdLaunchFromFifth() throws Exception {
        // Taking the count first keeps checks from earlier tests out of the tally.
        int before = StandIn.received(CHECK).size();
        ApeAppsPromotion promo = null;
        for (int run = 1; run <= 7; run++) {
            // Of launches 1 to 7, only the fifth sends a check, and the loop waits for its result
            // there; the eighth launch below brings the second, giving the 5, 8 pattern.
            ApeAppsPromotion current = promo = launch("1", "101", "1.0", "com.example.cool.files");
            if (run == 5) StandIn.await(current::updateReady);
        }
        assertEquals(before + 1, StandIn.received(CHECK).size());
        // The app id travels as query parameter "a".
        assertEquals("101", StandIn.received(CHECK).get(before).getJSONObject("query").optString("a"));
        assertTrue(promo.updateReady());
        // Version 1.0 is reported as outdated, so update_ready is true and the stored download
        // location names the app id.
        assertTrue(prefs.getString("update_location", "0").contains("download.php?app=101"));

        // Version 1.5.3 is up to date, so this check clears update_ready; both the request count
        // and the flag are awaited because the answer arrives later.
        ApeAppsPromotion upToDate = launch("1", "101", "1.5.3", "com.example.cool.files");
        StandIn.await(() -> StandIn.received(CHECK).size() == before + 2 && !prefs.getBoolean("update_ready", true));
        assertFalse(upToDate.updateReady());
    }

    @Test
    public void presentUpdateDialogs() {
        ApeAppsPromotion promo = launch("1", "101", "1.5.3", null);
        // No update_ready flag is stored yet, so the dialog carries the no-update message.
        promo.presentUpdate(activity);
        assertTrue(message().startsWith(activity.getString(R.string.auto_updater_no_update_message)));

        // Seeding update_ready before launching makes presentUpdate offer the update, and its
        // positive button opens the rate link, here the app's own page.
        prefs.edit().putBoolean("update_ready", true).commit();
        promo = launch("1", "101", "1.0", null);
        promo.presentUpdate(activity);
        assertTrue(message().startsWith(activity.getString(R.string.auto_updater_update_available_prompt)));
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse(promo.getRateURL()), opened());
    }

    private AlertDialog ratePromptOnSeventhRun() {
        // Seeding 5 makes the next two launches count 6 and 7; the first presentRateIfTime shows
        // nothing and the second, on run 7, shows the prompt. Re-seeding on each call keeps one
        // answer from leaking into the next.
        prefs.edit().putInt("run_count", 5).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        launch("1", "101", "1.5.3", null).presentRateIfTime(activity);
        assertSame(before, ShadowDialog.getLatestDialog());
        launch("1", "101", "1.5.3", null).presentRateIfTime(activity);
        assertNotSame(before, shownDialog());
        return shownDialog();
    }

    @Test
    public void ratePromptAnswers() {
        // Rating stores 99 as run_count and opens the rate page; declining or cancelling each
        // store 0.
        click(ratePromptOnSeventhRun(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(99, prefs.getInt("run_count", 0));
        assertTrue(opened().toString().endsWith("/my-cool-app.html"));

        click(ratePromptOnSeventhRun(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("run_count", -1));

        ratePromptOnSeventhRun().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("run_count", -1));
    }

    @Test
    public void launchRateUriFallsBackToRateLink() {
        addGooglePlay();
        launch("2", "101", "1.5.3", null).launchRateUri(activity);
        Intent[] started = new Intent[1];
        // The start is awaited rather than read at once, and is kept in a one-element array
        // because the lambda cannot assign a local.
        StandIn.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Uri.parse("market://details?id=com.example.cool"), started[0].getData());
    }

    @Test
    public void googlePlaySwitchNagAfterCountPassesThreshold() {
        addGooglePlay();
        Dialog before = ShadowDialog.getLatestDialog();
        // With Play available but platform "1", launches 1 to 4 show nothing; the fifth shows the
        // nag.
        for (int run = 1; run <= 4; run++) launch("1", "101", "1.5.3", null).checkNagForGplaySwitch(activity);
        assertSame(before, ShadowDialog.getLatestDialog());
        launch("1", "101", "1.5.3", null).checkNagForGplaySwitch(activity);
        // Accepting opens the Play details link and stores -1, after which the next launch shows
        // no new dialog.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.example.cool"), opened());
        assertEquals(-1, prefs.getInt("gplayNagCount", 0));
        Dialog answered = ShadowDialog.getLatestDialog();
        launch("1", "101", "1.5.3", null).checkNagForGplaySwitch(activity);
        assertSame(answered, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateCheckAndNagStayOffOtherPaths() {
        int before = StandIn.received(CHECK).size();
        Dialog first = ShadowDialog.getLatestDialog();
        // No nag and no check on three paths: five launches without Play, a launch with Play but
        // app_is_on_google_play stored false, and five platform "3" launches that do pass a file
        // provider.
        for (int run = 1; run <= 5; run++) launch("1", "101", "1.0", null).checkNagForGplaySwitch(activity);
        addGooglePlay();
        prefs.edit().putBoolean("app_is_on_google_play", false).commit();
        launch("1", "101", "1.0", null).checkNagForGplaySwitch(activity);
        prefs.edit().clear().commit();
        for (int run = 1; run <= 5; run++) launch("3", "101", "1.0", "com.example.cool.files").checkNagForGplaySwitch(activity);
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals(before, StandIn.received(CHECK).size());
    }
}
