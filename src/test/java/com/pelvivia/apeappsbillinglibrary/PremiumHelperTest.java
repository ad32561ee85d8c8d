/*
 * Exercises PremiumHelper's purchase and licence-key paths on platforms "1", "2" and "3", and
 * wherever premium state is checked, expects it to stay false. Outcomes are read from what the
 * activity tried to open, the latest alert or toast, and the activation requests StandIn reads
 * back. Each helper call builds a new activity and helper, so opened, alert and awaitRefusal look
 * at the most recent one. Key files are Base64-encoded JSON written to disk for the helper to
 * read.
 */
package com.pelvivia.apeappsbillinglibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.apps.library.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Store purchase paths, web purchase, premium state, licence key by browsing and by scan, coin purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class PremiumHelperTest {

    /**
     * Path of the single-key activation endpoint, shared by the browse and scan tests.
     */
    private static final String ACTIVATE = "/app_resources/activate_product.php";
    /**
     * Replaced on each helper call; opened reads started activities from this activity.
     */
    private AppCompatActivity activity;

    /** Built as an app does it: in onCreate, before the activity starts. */
    private PremiumHelper helper(String platform, String gplayClassic, String amazonSku) {
        // create() runs onCreate only, so the helper is built at that point, before start, resume
        // and visible bring the activity up.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        activity = controller.get();
        // App id "101" is fixed, so a key made for any other app id does not match this helper.
        PremiumHelper helper = new PremiumHelper(activity, platform, "pay-key", "0", gplayClassic, amazonSku, "101", "Test App");
        controller.start().resume().visible();
        return helper;
    }

    /** A key in the format the helper parses; its licence is not one the activation server accepts. */
    private static JSONObject key(String appId) throws Exception {
        // The licence value is one the server refuses, so activation ends in the refusal alert.
        return new JSONObject().put("appid", appId).put("keyid", "key-" + appId).put("license", "unissued");
    }

    private static File keyFile(File dir, String name, Object key) throws Exception {
        // Creates missing parent folders, such as Download under external storage.
        dir.mkdirs();
        File file = new File(dir, name);
        // Encodes key.toString(), so either a JSONObject or a plain string can be written; the
        // file holds Base64 text, not raw JSON.
        Files.write(file.toPath(), Base64.getEncoder().encode(key.toString().getBytes(StandardCharsets.UTF_8)));
        return file;
    }

    private static String alert() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the newest alert as "title: message", or null when none has been shown.
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri opened() {
        idle();
        // Consumes the next started activity, so each call sees a later one; null means nothing
        // was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    private void awaitRefusal(String path, int sentBefore) {
        // Waits for a new request on the path and for the refusal alert. String.valueOf turns a
        // null alert into "null", so startsWith cannot throw.
        StandIn.await(() -> StandIn.received(path).size() > sentBefore && String.valueOf(alert()).startsWith("Activation Error"));
        assertEquals("Activation Error: This license key could not be activated.", alert());
    }

    @Test
    public void storePurchasePathsStayUnpaid() {
        PremiumHelper play = helper("2", "premium_classic", "0");
        play.onCreate();
        // With null arguments on a store platform, removeAds is expected to start no activity and
        // leave the state unpaid.
        play.removeAds(null, null, null, null, null);
        play.onResume();
        idle();
        assertNull(opened());
        assertFalse(play.getIsPremium());

        PremiumHelper amazon = helper("3", "0", "premium_amazon");
        amazon.onCreate();
        amazon.removeAds(null, null, null, null, null);
        amazon.onResume();
        // Platform 3 shows the ex03 toast asynchronously, so the test waits for it.
        StandIn.await(() -> "Unable to make purchase ex03".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(amazon.getIsPremium());

        // Platform 2 with no sku reports ex01 straight away.
        helper("2", "0", "0").removeAds(null, null, null, null, null);
        assertEquals("Unable to make purchase ex01", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPurchaseNeedsSignIn() {
        PremiumHelper web = helper("1", "0", "0");
        // The second argument becomes the id query parameter of the web purchase link, and the
        // fifth becomes the c parameter.
        web.removeAds("someone@example.com", "501", "x", "y", "z");
        Uri link = opened();
        assertEquals("/awastripepurchase.php", link.getPath());
        assertEquals("501", link.getQueryParameter("id"));
        assertEquals("z", link.getQueryParameter("c"));

        web.removeAds(null, null, null, null, null);
        // Without sign-in details the helper shows an alert instead of opening the link.
        assertTrue(alert().contains("signed in"));
        assertNull(opened());
        assertFalse(web.getIsPremium());
    }

    @Test
    public void licenceKeyByBrowse() throws Exception {
        PremiumHelper helper = helper("1", "0", "0");
        File dir = new File(activity.getCacheDir(), "picked");
        // The key for app 999 is tried first and refused locally; the key for 101 goes to the
        // server.
        for (String appId : new String[]{"999", "101"}) {
            helper.showLicenseKeyActivationWindow("101", "Test App");
            // The positive button of the activation window launches a file picker for a result.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            int sentBefore = StandIn.received(ACTIVATE).size();
            // Delivers the written key file as the picker's result.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keyFile(dir, appId + ".amk", key(appId)))));
            if (appId.equals("999")) {
                assertTrue(alert().startsWith("Incorrect Key"));
                // No activation post is made for the mismatched key.
                assertEquals(sentBefore, StandIn.received(ACTIVATE).size());
            } else {
                awaitRefusal(ACTIVATE, sentBefore);
                // The post at index sentBefore is the one this pass caused; it carries the app id
                // as "id" and the key id as "key".
                JSONObject form = StandIn.received(ACTIVATE).get(sentBefore).getJSONObject("form");
                assertEquals("101", form.getString("id"));
                assertEquals("key-101", form.getString("key"));
            }
        }
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void scanFindsKeyInStorageFolders() throws Exception {
        PremiumHelper helper = helper("1", "0", "0");
        File storage = Environment.getExternalStorageDirectory();
        // A key for another app sits in Download, and this app's key sits in its own data folder
        // with the .avk extension. The activation post for 101 shows that the matching key was
        // found.
        keyFile(new File(storage, "Download"), "other.amk", key("999"));
        keyFile(new File(storage, "Android/data/" + activity.getPackageName()), "mine.avk", key("101"));
        int sentBefore = StandIn.received(ACTIVATE).size();
        helper.scanForAmkFile("101", "Test App");
        awaitRefusal(ACTIVATE, sentBefore);
        assertEquals("101", StandIn.received(ACTIVATE).get(sentBefore).getJSONObject("form").getString("id"));
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void faultyKeysAreRefused() throws Exception {
        PremiumHelper helper = helper("1", "0", "0");
        File dir = new File(activity.getCacheDir(), "keys");
        // The file holds Base64 of text that is not JSON, so it cannot be parsed as a key.
        helper.handleLicenseKeyFile(keyFile(dir, "broken.amk", "not a key"), "101", "Test App");
        assertTrue(alert().contains("cannot be read"));

        JSONObject noLicence = key("101");
        noLicence.remove("license");
        helper.handleLicenseKeyFile(keyFile(dir, "nolicence.amk", noLicence), "101", "Test App");
        assertTrue(alert().startsWith("Incorrect License Key"));

        String volume = "/app_resources/volume_activation.php";
        int sentBefore = StandIn.received(volume).size();
        // A key with "vlicense" and "phraseid" but no "license" goes to the volume endpoint, which
        // receives phraseid as "phrase".
        JSONObject volumeKey = key("101").put("vlicense", "unissued").put("phraseid", "p1");
        volumeKey.remove("license");
        helper.handleLicenseKeyFile(keyFile(dir, "volume.amk", volumeKey), "101", "Test App");
        awaitRefusal(volume, sentBefore);
        assertEquals("p1", StandIn.received(volume).get(sentBefore).getJSONObject("form").getString("phrase"));
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void coinPurchaseFlow() {
        PremiumHelper web = helper("1", "0", "0");
        web.presentApeCoinPurchaseFlow("sid-a", "sid-b");
        // Platform 1 opens the fixed non-store purchase URL.
        assertEquals(Uri.parse(PremiumHelper.NON_APPSTORE_PURCHASE_URL), opened());

        PremiumHelper single = helper("2", "0", "0");
        single.addGplayApecoinSku("coins_100", 100);
        single.onCreate();
        single.presentApeCoinPurchaseFlow("sid-a", "sid-b");
        // On platform 2, no activity is started, whether one sku or several are registered.
        assertNull(opened());

        PremiumHelper list = helper("2", "0", "0");
        list.addGplayApecoinSku("coins_100", 100);
        list.addGplayApecoinSku("coins_500", 500);
        list.onCreate();
        list.presentApeCoinPurchaseFlow("sid-a", "sid-b");
        assertNull(opened());

        PremiumHelper amazon = helper("3", "0", "0");
        amazon.addAmazonApecoinSku("coins_100", 100);
        amazon.addAmazonApecoinSku("coins_500", 500);
        amazon.onCreate();
        amazon.presentApeCoinPurchaseFlow("sid-a", "sid-b");
        // Platform 3 likewise starts no activity and stays non-premium.
        assertNull(opened());
        assertFalse(amazon.getIsPremium());
    }
}
