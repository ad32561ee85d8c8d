/*
 * Runs premium upgrades and coin purchases through Google Play Billing, the Amazon Appstore IAP
 * service, a web purchase page or a license key file, picked by the platform code given to the
 * constructor ("2" for Play, "3" for Amazon, anything else for the web). The host activity must
 * build the helper while it is being created, add any coin SKUs, then call onCreate so the billing
 * client or Amazon listener is set up, and call onResume to query owned purchases again. Premium
 * state is kept in two in-memory flags and in the "premium_upgrade" and "license-activated"
 * booleans of the "prefs" shared preferences, and getIsPremium combines all four. A coin purchase
 * is consumed or fulfilled, then reported to a server on a background thread along with the two
 * session ids stored by presentApeCoinPurchaseFlow, and the new balance goes to the coin listener
 * on the UI thread. A license key is Base64-encoded JSON that is checked against the app id and
 * then sent to an activation server by an AsyncTask.
 */
package com.pelvivia.apeappsbillinglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each instance is bound to one activity for its whole life, and every toast, dialog and
 * preference access goes through that activity.
 */
@SuppressWarnings({"unused", "RedundantSuppression", "CatchMayIgnoreException"})
public class PremiumHelper {

    //Request Codes
    public static final int GPLAY_BILLING_RESULT = 202;
    public static final int PAYPAL_BILLING_RESULT = 203;
    public static final int APE_UPGRADE_RESULT = 204;
    // Serves as the web page opened in a Custom Tab for coin purchases off the app stores, and as
    // the prefix of the order verification endpoint used by reportApeCoinPurchaseToAccount.
    public static final String NON_APPSTORE_PURCHASE_URL = "https://accounts.orchard-soft.example";
    private AppCompatActivity activity;
    private String paypalClient;
    // Each store product id holds "0" when that product is not offered, and every check in the
    // class compares against "0" with contentEquals, so these must not be null.
    private String gplayClassic;
    private String gplaySubscription;
    // "2" routes to Google Play and "3" to Amazon. Any other value falls through to the web
    // purchase paths in removeAds and presentApeCoinPurchaseFlow.
    private String currentPlatform;
    private String amazonSKU;

    private PurchasesUpdatedListener gplayPurchasesUpdated;
    // Created only in onCreate, for platform "2" with a premium product or a coin SKU configured.
    // It stays null otherwise, which checkGplayPurchases tests for.
    private BillingClient mBillingClient;

    // Registered in the constructor because the Activity Result API requires registration before
    // the activity reaches the started state. Its callback parses the license key file the user
    // picks.
    private ActivityResultLauncher<String> mGetContent;

    // Set by gPlayRemoveAds, amazonRemoveAds or a successful license activation, and handed to the
    // upgrade listener by broadcastPremiumSuccess. It is null until one of these runs.
    private String marketname;

    // True only between a successful billing setup and a disconnect, and every Play call that
    // needs a live connection checks it.
    private boolean gplayBillingReady = false;
    // Records a premium purchase requested while Play was not connected, so the setup callback can
    // start it once the connection is ready.
    private boolean gplayTryBuyAfterConnect = false;
    // These flags last only for the current process. The persisted copy is the "premium_upgrade"
    // preference, written by completePremiumUpgrade.
    private boolean isGplayPremium = false;
    private boolean isAmazonPremium = false;

    // Null until the first add call for that store. Null and empty both count as "no coin
    // products" in onCreate and presentApeCoinPurchaseFlow.
    private ArrayList<ApeCoinSku> gplayApecoinSkus = null;
    private ArrayList<ApeCoinSku> amazonApecoinSkus = null;
    // Session ids stored by presentApeCoinPurchaseFlow and sent with each later coin report. While
    // either is null, reportApeCoinPurchaseToAccount drops the report.
    private String pendingApeCoinPurchaseSidA = null;
    private String pendingApeCoinPurchaseSidB = null;

    private onPremiumUpgradedListener premiumUpgraded = null;
    private onApeCoinsPurchasedListener apecoinsPurchasedUpgraded = null;

    public interface onPremiumUpgradedListener {
        /**
         * marketName is the current marketname field, so it can be null when no purchase path has
         * set it.
         */
        void onPremiumUpgraded(String marketName);
    }

    public interface onApeCoinsPurchasedListener {
        /**
         * newBalance is the balance the server returned after recording the purchase. It is
         * delivered on the UI thread, and only when the server reports success.
         */
        void onApeCoinsPurchased(int newBalance);
    }

    // Pairs a store product id with the number of coins it grants. iValue is sent to the server as
    // the "quantity" of a coin report.
    public class ApeCoinSku {
        public String iSku;
        public int iValue;

        public ApeCoinSku(String sku, int value) {
            iSku = sku;
            iValue = value;
        }
    }

    // em_id and emkey are captured by the file-picker callback. The key's "appid" must equal
    // em_id, and emkey is then passed as the product name shown in negotiateKeyObject's wrong-key
    // alert.
    @SuppressWarnings("unchecked")
    public PremiumHelper(AppCompatActivity main, String platform, String pay_app_key, String gplay_subscription, String gplay_classic, String amazon_key, String em_id, String emkey) {
        activity = main;
        paypalClient = pay_app_key;
        gplaySubscription = gplay_subscription;
        gplayClassic = gplay_classic;
        currentPlatform = platform;

        amazonSKU = amazon_key;

        mGetContent = activity.registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> {
                    // A null uri means the user closed the picker without choosing a file.
                    if (uri == null) {
                        return;
                    }
                    try {
                        InputStream stem = activity.getContentResolver().openInputStream(uri);
                        BufferedReader bReader = new BufferedReader(new InputStreamReader(stem));
                        StringBuilder data_string = new StringBuilder();
                        String line;
                        while ((line = bReader.readLine()) != null) {
                            data_string.append(line).append('\n');
                        }
                        String keyData = data_string.toString();

                        File myFile = new File(uri.getPath());
                        String fileName = myFile.getName();

                        try {
                            // This inner try keeps decode and JSON failures, which show an
                            // invalid-key alert, apart from read failures in the outer try, which
                            // are only printed.
                            String fullData = new String(Base64.decode(keyData, Base64.DEFAULT));

                            JSONObject keyObject = new JSONObject(fullData);

                            String keyMarketId = keyObject.getString("appid");

                            Log.d("PremHelp", "Orchard market id from key: " + keyMarketId + " vs " + em_id);

                            // The same em_id is then passed to negotiateKeyObject as packName,
                            // which compares the "appid" field again before activating.
                            if (keyMarketId.contentEquals(em_id)) {
                                negotiateKeyObject(keyObject, em_id, emkey);
                            } else {
                                popAlert("Incorrect Key", "This license key is for a different application!");
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            popAlert("Invalid Key", "This is not a valid Orchard Soft license key file!");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
    }

    // Entries with a null SKU, a "0" SKU or a zero value are ignored. Duplicates are not filtered
    // and count toward the size checks in presentApeCoinPurchaseFlow. Call this before onCreate
    // when Play is set up only for coins, because onCreate reads the list size to decide whether
    // to build the billing client.
    public void addGplayApecoinSku(String sku, int value) {
        if (sku == null || sku.contentEquals("0") || value == 0) {
            return;
        }

        if (gplayApecoinSkus == null) {
            gplayApecoinSkus = new ArrayList<>();
        }

        ApeCoinSku apeCoinSku = new ApeCoinSku(sku, value);

        gplayApecoinSkus.add(apeCoinSku);
    }

    // Follows the same rules as addGplayApecoinSku. The list also decides in onCreate whether the
    // Amazon listener is registered, so fill it before that call.
    public void addAmazonApecoinSku(String sku, int value) {
        if (sku == null || sku.contentEquals("0") || value == 0) {
            return;
        }

        if (amazonApecoinSkus == null) {
            amazonApecoinSkus = new ArrayList<>();
        }

        ApeCoinSku apeCoinSku = new ApeCoinSku(sku, value);

        amazonApecoinSkus.add(apeCoinSku);
    }

    // Sets up at most one store, based on currentPlatform. The store is only set up when it has a
    // premium product id other than "0" or at least one registered coin SKU.
    public void onCreate() {
        Log.d("PremiumHelper", "Create for " + currentPlatform + ":" + gplayClassic + ":" + gplaySubscription);

        //GPlay
        if ((currentPlatform.contentEquals("2") &&
                        (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0")))

                || (currentPlatform.contentEquals("2") && gplayApecoinSkus != null && gplayApecoinSkus.size() > 0)) {

            // Receives purchases finished through launchBillingFlow. Results with a non-OK code,
            // such as a user cancel, or with a null list are ignored.
            gplayPurchasesUpdated = (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        handleGplayPurchase(purchase);
                    }
                }
            };

            BillingClient.Builder mcBuilder = BillingClient.newBuilder(activity);
            mcBuilder.setListener(gplayPurchasesUpdated);
            // The Play Billing Library builder requires pending purchases to be enabled before
            // build. Pending items then reach handleGplayPurchase, which shows a toast instead of
            // granting them.
            mcBuilder.enablePendingPurchases();
            mBillingClient = mcBuilder.build();
            // The connection is asynchronous. Queries and purchases wait for gplayBillingReady,
            // which the setup callback sets.
            startGplayConnection();
        }

        //Amazon
        if ((currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) || (currentPlatform.contentEquals("3") && amazonApecoinSkus != null && amazonApecoinSkus.size() > 0)) {
            // Without registering this listener, Amazon's product data, purchase and
            // purchase-update responses would not reach the helper.
            AmazonPurchasingListener amazonPurchasingListener = new AmazonPurchasingListener();
            PurchasingService.registerListener(activity.getApplicationContext(), amazonPurchasingListener);
        }
    }

    // Called from onCreate and again each time gPlayRemoveAds finds no connection. Each call
    // passes a new state listener.
    private void startGplayConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    gplayBillingReady = true;
                    // Owned purchases are checked first so the premium flag is current before any
                    // deferred purchase starts.
                    checkGplayPurchases();
                    // A premium purchase requested while disconnected runs here once, and the flag
                    // is then cleared so later reconnects do not start it again.
                    if (gplayTryBuyAfterConnect) {
                        gPlayRemoveAds();
                    }
                    gplayTryBuyAfterConnect = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next purchase attempt.
                gplayBillingReady = false;
                // Dropping the pending request means that, after a disconnect, only a new
                // removeAds call starts a purchase.
                gplayTryBuyAfterConnect = false;
            }
        });
    }

    // Refreshes ownership each time the activity resumes. The Amazon query runs only when a
    // premium SKU is configured, and the Play check does nothing until the billing client is
    // connected.
    public void onResume() {
        if (currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            // Passing false asks Amazon only for receipts that changed since the last request.
            // Results arrive in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(false);
        }

        if (currentPlatform.contentEquals("2")) {
            checkGplayPurchases();
        }
    }

    // checkGplayPurchases sets isGplayPremium without writing the preference, so the flag is saved
    // here for later launches.
    public void onDestroy() {
        if (isGplayPremium || isAmazonPremium) {
            completePremiumUpgrade();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // Runs two independent queries, one for one-time items and one for subscriptions. Any
    // purchased item whose trimmed SKU equals either premium id sets isGplayPremium and is
    // acknowledged. Coin SKUs are not matched here.
    private void checkGplayPurchases() {
        Log.d("PremiumHelper", "hmm 9");
        if (gplayBillingReady && mBillingClient != null) {
            Log.d("PremiumHelper", "hmm 10");
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                    if (purchases != null) {
                        for (com.android.billingclient.api.Purchase p : purchases) {
                            for (String sku : p.getSkus()) {
                                if (sku.trim().contentEquals(gplayClassic.trim()) || sku.trim().contentEquals(gplaySubscription.trim())) {
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        isGplayPremium = true;
                                        // Passing false acknowledges rather than consumes, so the
                                        // premium item stays owned. Play refunds purchases that
                                        // are never acknowledged.
                                        doAcknowledgeGplayPurchase(p, false, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                    if (purchases != null) {
                        for (com.android.billingclient.api.Purchase p : purchases) {
                            for (String sku : p.getSkus()) {
                                if (sku.trim().contentEquals(gplayClassic.trim()) || sku.trim().contentEquals(gplaySubscription.trim())) {
                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        isGplayPremium = true;
                                        doAcknowledgeGplayPurchase(p, false, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean getIsGplayPremium() {
        return isGplayPremium;
    }

    public boolean getIsAmazonPremium() {
        return isAmazonPremium;
    }

    // Checks each SKU of a purchase: premium ids grant and persist the upgrade, and registered
    // coin SKUs are consumed. Both sides are trimmed, so a SKU " pro " matches a gplayClassic of
    // "pro". Any state other than PURCHASED, such as pending, only shows a toast.
    private void handleGplayPurchase(com.android.billingclient.api.Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            if (sku.trim().contentEquals(gplayClassic.trim()) || sku.trim().contentEquals(gplaySubscription.trim())) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The acknowledge request is only started here and completes later in its own
                    // callback, after premium has already been granted and persisted.
                    doAcknowledgeGplayPurchase(purchase, false, 0);
                    broadcastPremiumSuccess();
                    isGplayPremium = true;
                    completePremiumUpgrade();
                } else {
                    Toast.makeText(activity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
                }
            } else {
                //Is it an apecoin product?
                if (gplayApecoinSkus != null) {
                    // Every registered entry with this SKU is consumed, which lets the same coin
                    // pack be bought again.
                    for (ApeCoinSku is : gplayApecoinSkus) {
                        if (sku.trim().contentEquals(is.iSku.trim())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                doAcknowledgeGplayPurchase(purchase, true, is.iValue);
                            } else {
                                Toast.makeText(activity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    // Returns early on null or on purchases already acknowledged. consume picks consumeAsync for
    // coins and acknowledgePurchase for premium. withApeCoinValue is reported to the server only
    // from the consume callback, and only when it is above zero.
    private void doAcknowledgeGplayPurchase(com.android.billingclient.api.Purchase purchase, boolean consume, int withApeCoinValue) {
        if (purchase == null) return;
        if (purchase.isAcknowledged()) return;

        if (consume) {
            //Consume this purchase
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    Log.d("PremiumHelper", "gPlay Purchase was consumed");

                    if (withApeCoinValue > 0) {
                        // The order id becomes the transaction id and the purchase's account
                        // identifier is sent in the accntEmail slot, tagged with the platform
                        // "gplay".
                        reportApeCoinPurchaseToAccount(purchase.getOrderId(), withApeCoinValue, "gplay", purchase.getAccountIdentifiers().getObfuscatedAccountId());
                    }
                }
            });

        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    Log.d("PremiumHelper", "gPlay Purchase was Acknowledged");
                }
            });
        }
    }

    // Picks the purchase route. For example, platform "2" with gplayClassic "0" and
    // gplaySubscription "sub1" goes to Play. Platform "3" with amazonSKU "0" shows the ex01 toast.
    // Platform "1" opens the web page when apeId, a, b and c are all non-null, and otherwise asks
    // the user to sign in.
    public void removeAds(final String buyerEmail, final String apeId, final String a, final String b, final String c) {
        if (currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0"))) {
            gPlayRemoveAds();
        } else if (currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            amazonRemoveAds();
        } else if (currentPlatform.contentEquals("2") || currentPlatform.contentEquals("3")) {
            Toast.makeText(activity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
        } else {
            //Web purchase
            if (apeId != null && a != null && b != null && c != null) {
                String url = "https://apps.orchard-soft.example/awastripepurchase.php?id=" + apeId + "&a=" + a + "&b=" + b + "&c=" + c;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            } else {
                popAlert("Orchard Soft Account", "You must be signed in to your Orchard Soft Account to upgrade.");
            }
        }
    }

    // When disconnected, this only marks the request and reconnects, and the setup callback calls
    // it again. The one-time product is preferred when both premium ids are set.
    private void gPlayRemoveAds() {
        if (!gplayBillingReady) {
            gplayTryBuyAfterConnect = true;
            startGplayConnection();
        } else {
            marketname = "Google Play"; //Fill this so that activity know's what market was purchased from when broadcast
            if (!gplayClassic.contentEquals("0")) {
                doGplayPurchaseForSku(gplayClassic, BillingClient.SkuType.INAPP);
            } else if (!gplaySubscription.contentEquals("0")) {
                doGplayPurchaseForSku(gplaySubscription, BillingClient.SkuType.SUBS);
            }
        }
    }

    // Fetches details for the single SKU, then launches the billing flow for the detail whose SKU
    // matches exactly, without trimming. A failed or empty query starts nothing and shows nothing.
    // The outcome arrives in gplayPurchasesUpdated.
    private void doGplayPurchaseForSku(final String skuString, String skuType) {
        List<String> skuList = new ArrayList<>();
        skuList.add(skuString);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().contentEquals(skuString)) {
                                    BillingFlowParams bfParams =
                                            BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                    mBillingClient.launchBillingFlow(activity, bfParams);
                                }
                            }
                        }
                    }
                });
    }

    // The result arrives asynchronously in AmazonPurchasingListener.onPurchaseResponse.
    private void amazonRemoveAds() {
        marketname = "Amazon Appstore";
        if (!amazonSKU.contentEquals("0")) {
            PurchasingService.purchase(amazonSKU);
        } else {
            Toast.makeText(activity, "Unable to make purchase ex04", Toast.LENGTH_LONG).show();
        }
    }

    private void completePremiumUpgrade() {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following getIsPremium call already sees true.
        SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("premium_upgrade", true);
        editor.apply();
    }

    // Returns true when any source grants premium: the saved upgrade flag, a saved license
    // activation, or a Play or Amazon ownership found in this session. Each active source is
    // logged.
    public boolean getIsPremium() {
        SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean regActive = sharedPref.getBoolean("premium_upgrade", false);
        boolean licenseActive = sharedPref.getBoolean("license-activated", false);

        if (regActive || licenseActive || isGplayPremium || isAmazonPremium) {
            if (regActive) {
                Log.d("PremiumHelper", "regActive");
            }
            if (licenseActive) {
                Log.d("PremiumHelper", "licenActive");
            }
            if (isGplayPremium) {
                Log.d("PremiumHelper", "isGplayPremium");
            }
            if (isAmazonPremium) {
                Log.d("PremiumHelper", "isAmazonPremium");
            }
            return true;
        }

        return false;
    }

    // When no listener is set, a toast thanks the user instead. When a listener is set, it is
    // responsible for any feedback.
    private void broadcastPremiumSuccess() {
        if (premiumUpgraded == null) {
            Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
        } else {
            premiumUpgraded.onPremiumUpgraded(marketname);
        }
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        premiumUpgraded = listener;
    }

    // A null title leaves the dialog untitled. Dialogs must be shown from a thread with a Looper,
    // normally the main thread.
    private void popAlert(String title, String msg) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
        bldr.setMessage(msg);
        bldr.setPositiveButton("Ok", null);
        if (title != null) {
            bldr.setTitle(title);
        }
        bldr.create().show();
    }

    // Reads the whole file as text, appending a newline after each line, as convertStreamToString
    // does.
    private static String getStringFromFile(File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    // Closing the reader also closes the stream it wraps.
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    // Searches the top level of the app's external data folder, the storage root, a folder named
    // em_name, Documents, Downloads and Download, in that order, without going into subfolders.
    // Files ending in ".amk" or ".avk" in any case, such as "Key.AMK", are candidates. The first
    // one whose decoded "appid" equals em_package is activated. Files are read on the calling
    // thread.
    public void scanForAmkFile(String em_package, String em_name) {
        File appDataDir1;

        ArrayList<File> searchDirectories = new ArrayList<>();
        ArrayList<File> potentialKeyFiles = new ArrayList<>();

        AppCompatActivity activity1 = activity;
        if (activity1 != null) {
            String appPackageName = activity1.getPackageName();
            if (appPackageName != null) {
                // Builds the app-specific external data path by hand from the storage root and the
                // package name.
                String dataDir = Environment.getExternalStorageDirectory() + "/Android/data/" + appPackageName;
                appDataDir1 = new File(dataDir);
            } else {
                appDataDir1 = null;
            }
        } else {
            appDataDir1 = null;
        }

        File storageDir = Environment.getExternalStorageDirectory();
        File storageDir1 = new File(Environment.getExternalStorageDirectory() + "/" + em_name);
        File storageDir3 = new File(Environment.getExternalStorageDirectory() + "/Downloads");
        File storageDir4 = new File(Environment.getExternalStorageDirectory() + "/Download");
        File storageDir5 = new File(Environment.getExternalStorageDirectory() + "/Documents");

        if (appDataDir1 != null && appDataDir1.exists()) {
            searchDirectories.add(appDataDir1);
        }

        if (storageDir.exists()) {
            searchDirectories.add(storageDir);
        } else {
            Log.d("AMK Scanner", "Cant find " + storageDir.getPath());
        }

        if (storageDir1.exists()) {
            searchDirectories.add(storageDir1);
        } else {
            Log.d("AMK Scanner", "Cant find " + storageDir1.getPath());
        }

        if (storageDir5.exists()) {
            searchDirectories.add(storageDir5);
        } else {
            Log.d("AMK Scanner", "Cant find " + storageDir5.getPath());
        }

        if (storageDir3.exists()) {
            searchDirectories.add(storageDir3);
        } else {
            Log.d("AMK Scanner", "Cant find " + storageDir3.getPath());
        }

        if (storageDir4.exists()) {
            searchDirectories.add(storageDir4);
        } else {
            Log.d("AMK Scanner", "Cant find " + storageDir4.getPath());
        }

        for (File possibleKeyDir : searchDirectories) {
            File[] keyFiles = possibleKeyDir.listFiles();
            // listFiles returns null when a directory cannot be listed, so that directory is
            // skipped.
            if (keyFiles == null) {
                continue;
            }
            for (File keyFile : keyFiles) {
                if (keyFile != null && keyFile.getName() != null && (keyFile.getName().toLowerCase().endsWith(".amk") || keyFile.getName().toLowerCase().endsWith(".avk"))) {
                    potentialKeyFiles.add(keyFile);
                }
            }
        }

        File activeKey = null;

        for (File keyFile : potentialKeyFiles) {
            try {
                // A file that fails to read, decode or parse only prints its exception, and the
                // scan moves on to the next candidate.
                String allFile = getStringFromFile(keyFile);
                String fullData = new String(Base64.decode(allFile, Base64.DEFAULT));

                JSONObject keyObject = new JSONObject(fullData);

                if (keyObject.getString("appid").contentEquals(em_package)) {
                    activeKey = keyFile;
                    break;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (activeKey != null) {
            //We found a matching key, handle it
            handleLicenseKeyFile(activeKey, em_package, em_name);
        }
    }

    private void handleAMKStringData(String allFile) {
    }

    // Takes the key from "license" if present, and otherwise from "vlicense" together with
    // "phraseid", which selects volume activation. A missing "keyid", "appid" or "phraseid" throws
    // a JSONException, which is only printed and shows no alert. A key with neither license field,
    // or with an appid other than packName, shows the wrong-key alert using prettyName.
    private void negotiateKeyObject(JSONObject keyObject, String packName, String prettyName) {
        try {
            String keyid = keyObject.getString("keyid");
            String keyAppId = keyObject.getString("appid");

            String license = null;
            String keyPhraseId = null;
            if (keyObject.has("license")) {
                license = keyObject.getString("license");
            } else if (keyObject.has("vlicense")) {
                license = keyObject.getString("vlicense");
                keyPhraseId = keyObject.getString("phraseid");
            }

            Log.d("PremHelp", "License present: " + (license != null));

            if (license != null && keyAppId.contentEquals(packName)) {
                ActivateLicenseKey activator = new ActivateLicenseKey();
                // AsyncTask.execute must be called on the main thread. The phrase id is null for
                // single-license keys, and the task uses that to pick its endpoint.
                activator.execute(keyAppId, keyid, license, keyPhraseId);
            } else {
                Log.d("PremHelp", "WRONG KEY FOR: " + packName);
                popAlert("Incorrect License Key", "This license key is not for " + prettyName + ".  Orchard Market License Keys can only be used with the product that they were generated for.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Does nothing when the file is missing. When the app is already premium, the helper alerts
    // the user instead of sending an activation, because each activation uses up one of the key's
    // allowances. Read, decode and parse failures all show the same unreadable-file alert.
    public void handleLicenseKeyFile(File keyFile, String packName, String prettyName) {
        if (!keyFile.exists()) {
            return;
        }

        if (getIsPremium()) {
            popAlert("Activation Error", "This product has already been activated.  There is no need to use your license key right now.  Each time you activate your product using this key, you use up one of your activation allowances!");
            return;
        }

        String allFile;
        try {
            allFile = getStringFromFile(keyFile);

            String fullData = new String(Base64.decode(allFile, Base64.DEFAULT));

            Log.d("Premium Helper", "Got Key Data: " + fullData.length() + " chars");

            JSONObject keyObject = new JSONObject(fullData);
            negotiateKeyObject(keyObject, packName, prettyName);
        } catch (Exception ex) {
            popAlert("Activation Error", "This .amk key file cannot be read!  Make sure that it is a valid key file from Orchard Soft.");
        }
    }

    // Stores the session ids first, so that the report after a later coin purchase can include
    // them. One registered coin SKU on the current store is bought directly, and several are shown
    // as a priced list. With none, or on another platform, the web purchase page opens.
    public void presentApeCoinPurchaseFlow(String purchaseSidA, String purchaseSidB) {
        pendingApeCoinPurchaseSidA = purchaseSidA;
        pendingApeCoinPurchaseSidB = purchaseSidB;
        if (currentPlatform.contentEquals("2")) {
            //gPlay
            if (gplayApecoinSkus != null) {
                if (gplayApecoinSkus.size() == 1) {
                    //Do the one
                    initApeCoinSkuPurchase(gplayApecoinSkus.get(0));
                    return;
                } else if (gplayApecoinSkus.size() > 1) {
                    //List options
                    getAndListGplayApeCoinPurchaseOpts();
                    return;
                }
            }
        } else if (currentPlatform.contentEquals("3")) {
            //Amazon
            if (amazonApecoinSkus != null) {
                if (amazonApecoinSkus.size() == 1) {
                    //Do the one
                    initApeCoinSkuPurchase(amazonApecoinSkus.get(0));
                    return;
                } else if (amazonApecoinSkus.size() > 1) {
                    //List options
                    getAndListAmazonApeCoinPurchaseOpts();
                    return;
                }
            }
        }

        //Non-platform, purchase on website
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        // Also reached on platforms "2" and "3" when no coin SKUs were registered for that store.
        intent.launchUrl(activity, Uri.parse(NON_APPSTORE_PURCHASE_URL));
    }

    // Only one branch can run, since currentPlatform holds a single value.
    private void initApeCoinSkuPurchase(ApeCoinSku ec_sku) {
        if (currentPlatform.contentEquals("2")) {
            initGplayApeCoinSkuPurchase(ec_sku);
        }

        if (currentPlatform.contentEquals("3")) {
            initAmazonApeCoinSkuPurchase(ec_sku);
        }
    }

    private void initAmazonApeCoinSkuPurchase(ApeCoinSku amazonSku) {
        PurchasingService.purchase(amazonSku.iSku);
    }

    private void initGplayApeCoinSkuPurchase(ApeCoinSku gplaySku) {
        // Coin packs are queried and bought as one-time in-app products, and consumption in
        // handleGplayPurchase makes them buyable again.
        doGplayPurchaseForSku(gplaySku.iSku, BillingClient.SkuType.INAPP);
    }

    private void getAndListAmazonApeCoinPurchaseOpts() {
        // The set removes duplicate SKUs before the request. The response comes back through
        // onProductDataResponse into handleAmazonProductData.
        Set<String> skuSet = new HashSet<>();

        for (ApeCoinSku apeCoinSku : amazonApecoinSkus) {
            skuSet.add(apeCoinSku.iSku);
        }

        PurchasingService.getProductData(skuSet);
    }

    // Turns Amazon's product data into a list dialog. SKUs that Amazon did not return do not
    // appear. The chosen item's tag is matched exactly against the registered coin SKUs before the
    // purchase starts, and an unmatched or null selection does nothing.
    private void handleAmazonProductData(final ProductDataResponse response) {
        // get the request status from the response
        switch (response.getRequestStatus()) {
            // the request was succesful
            case SUCCESSFUL:
                final ArrayList<NativeListItem> productData = new ArrayList<>();

                // build a list item for each returned product
                final Map<String, Product> products = response.getProductData();
                for (String key : products.keySet()) {
                    Product product = products.get(key);
                    String productTitle = product.getTitle();
                    String productDesc = product.getDescription();
                    String productPrice = product.getPrice();
                    String productSKU = product.getSku();

                    // productSKU is the value the selection handler reads back with item.getTag()
                    // to find the coin entry.
                    productData.add(new NativeListItem(R.drawable.ape_coin, productTitle, null, productDesc, productPrice, null, null, productSKU));
                }


                NativeListDialog nld = NativeListDialog.newInstance("Purchase Orchard Coins", "Cancel", false, "#FFA000", false);
                nld.setList(productData);
                nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
                    @Override
                    public void onDialogOptionSelected(NativeListItem item) {
                        if (item == null) {
                            return;
                        }

                        String optionSku = item.getTag();
                        ApeCoinSku selectedSku = null;

                        for (ApeCoinSku sku : amazonApecoinSkus) {
                            if (optionSku.contentEquals(sku.iSku)) {
                                selectedSku = sku;
                                break;
                            }
                        }

                        if (selectedSku != null) {
                            initAmazonApeCoinSkuPurchase(selectedSku);
                        }
                    }
                });

                // The dialog is shown through runOnUiThread so the fragment transaction happens on
                // the main thread, whichever thread delivered the response.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nld.show(activity.getSupportFragmentManager(), "apecoinlist");
                    }
                });

                break;

            case FAILED:
                // A failed product request is only logged, so the user sees no dialog and no
                // message.
                final String timeoutResponseString = "ProductDataRequestStatus: FAILED";
                Log.v("PremiumHelper", timeoutResponseString);
                break;

            default:
                break;
        }
    }

    // Requests details for every registered Play coin SKU in one query, then shows them in the
    // same kind of list dialog as the Amazon path. The response code is not checked; a null list
    // simply shows nothing.
    private void getAndListGplayApeCoinPurchaseOpts() {
        List<String> skuList = new ArrayList<>();
        for (ApeCoinSku apeCoinSku : gplayApecoinSkus) {
            skuList.add(apeCoinSku.iSku);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (skuDetailsList == null) return;

                        final ArrayList<NativeListItem> productData = new ArrayList<>();

                        // build a list item for each returned product
                        for (SkuDetails product : skuDetailsList) {
                            String productIcon = product.getIconUrl();
                            String productTitle = product.getTitle();
                            String productDesc = product.getDescription();
                            String productPrice = product.getPrice();
                            String productSKU = product.getSku();

                            productData.add(new NativeListItem(R.drawable.ape_coin, productTitle, null, productDesc, productPrice, null, null, productSKU));
                        }


                        NativeListDialog nld = NativeListDialog.newInstance("Purchase Orchard Coins", "Cancel", false, "#FFA000", false);
                        nld.setList(productData);
                        nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener() {
                            @Override
                            public void onDialogOptionSelected(NativeListItem item) {
                                if (item == null) {
                                    return;
                                }

                                String optionSku = item.getTag();
                                ApeCoinSku selectedSku = null;

                                // The tag is matched exactly, without trimming, against the
                                // registered SKUs before the chosen pack is purchased.
                                for (ApeCoinSku sku : gplayApecoinSkus) {
                                    if (optionSku.contentEquals(sku.iSku)) {
                                        selectedSku = sku;
                                        break;
                                    }
                                }

                                if (selectedSku != null) {
                                    initGplayApeCoinSkuPurchase(selectedSku);
                                }
                            }
                        });

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nld.show(activity.getSupportFragmentManager(), "apecoinlist");
                            }
                        });
                    }
                });
    }

    // Returns without sending when either session id is missing or the value is zero. The order is
    // sent as a form-encoded POST. A non-200 reply is replaced with a failure JSON, and any
    // exception leaves success false. For example, a reply of {"success":true,"balance":150}
    // passes 150 to the coin listener.
    private void reportApeCoinPurchaseToAccount(String orderTransactionId, int value, String platform, String accntEmail) {
        if (pendingApeCoinPurchaseSidA == null || pendingApeCoinPurchaseSidB == null || value == 0) {
            return;
        }

        // The request runs on its own thread because Android forbids network calls on the main
        // thread.
        Thread apecoinSender = new Thread(() -> {
            boolean success = false;
            int newBalance = 0;
            try {
                URL url = new URL(NON_APPSTORE_PURCHASE_URL + "/verifyorder.php");
                String data = "";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 seconds and the connect timeout 15 seconds. Hitting
                // either throws, so no listener call is made.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Uri.Builder is used only to produce the URL-encoded form body sent in the POST.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("transid", orderTransactionId)
                        .appendQueryParameter("email", accntEmail)
                        .appendQueryParameter("sida", pendingApeCoinPurchaseSidA)
                        .appendQueryParameter("sidb", pendingApeCoinPurchaseSidB)
                        .appendQueryParameter("os", platform)
                        .appendQueryParameter("quantity", Integer.toString(value));
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        data = data + line;
                    }
                } else {
                    data = "{\"success\": false,\"balance\": 0}";
                }

                JSONObject responseObj = new JSONObject(data);

                success = responseObj.getBoolean("success");
                newBalance = responseObj.getInt("balance");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            int finalNewBalance = newBalance;
            boolean finalSuccess = success;
            // Listeners are called on the main thread, and only after a successful server reply.
            activity.runOnUiThread(() -> {
                if (finalSuccess) {
                    if (apecoinsPurchasedUpgraded != null) {
                        apecoinsPurchasedUpgraded.onApeCoinsPurchased(finalNewBalance);
                    }
                }
            });
        });

        apecoinSender.start();
    }

    public void setOnApeCoinsPurchasedListener(onApeCoinsPurchasedListener listener) {
        apecoinsPurchasedUpgraded = listener;
    }

    // Receives every Amazon IAP callback for this helper once onCreate registers it. Premium
    // grants are persisted immediately, and coin receipts are fulfilled and then reported.
    public class AmazonPurchasingListener implements PurchasingListener {

        //Bool for GetPurchaseUpdates
        boolean reset = false;

        @Override
        public void onUserDataResponse(UserDataResponse response) {

        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            handleAmazonProductData(response);
        }

        /**
         * A receipt for the premium SKU grants and persists premium, notifies Amazon of
         * fulfillment, and returns. A receipt for a registered coin SKU is fulfilled, then
         * reported using the receipt id and the Amazon user id. ALREADY_PURCHASED grants premium
         * the same way as a successful premium purchase.
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            Log.d("PremiumHelper", "Amazon Purchase Response");
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    String purchasedSKU = receipt.getSku();

                    if (purchasedSKU.contentEquals(amazonSKU)) {
                        broadcastPremiumSuccess();
                        isAmazonPremium = true;
                        completePremiumUpgrade();
                        Log.d("PremiumHelper", "Purchase Response Success");
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        return;
                    } else {
                        ApeCoinSku purchased_coinSku = null;
                        for (ApeCoinSku is : amazonApecoinSkus) {
                            if (purchasedSKU.contentEquals(is.iSku)) {
                                purchased_coinSku = is;
                                break;
                            }
                        }

                        if (purchased_coinSku != null) {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            reportApeCoinPurchaseToAccount(receipt.getReceiptId(), purchased_coinSku.iValue, "amazon", response.getUserData().getUserId());
                        }
                    }

                    break;

                case ALREADY_PURCHASED:
                    // entitle the user

                    broadcastPremiumSuccess();
                    isAmazonPremium = true;
                    completePremiumUpgrade();
                    return;

                // INVALID_SKU falls through to the default failure toast.
                case INVALID_SKU:
                    // one of the set SKUs was wrong

                default:
                    Toast failed = Toast.makeText(activity, "Unable to make purchase ex03", Toast.LENGTH_LONG);
                    failed.show();
                    break;
            }
            // Reached after the coin branch's break and after the failure toast. Only the premium
            // and ALREADY_PURCHASED paths return before this log.
            Log.d("PremiumHelper", "Purchase Response Fail");
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.d("PremiumHelper", "Purchase Updates Response");
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    for (final Receipt receipt : response.getReceipts()) {
                        Log.d("PremiumHelper", "Checking owned amazon sku: " + receipt.getSku());
                        if (receipt.getSku().contentEquals(amazonSKU)) {
                            isAmazonPremium = true;
                            completePremiumUpgrade();
                            Log.d("PremiumHelper", "Amazon premium purchase on account!");
                        }
                    }

                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(reset);
                    }
                    Log.d("PremiumHelper", "Purchase Updates Success");
                    break;
                case FAILED:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;

                default:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;
            }
        }
    }

    //This class sends a license key activation request to the server
    private class ActivateLicenseKey extends AsyncTask<String, Void, String> {

        //Parameters: 0-app id, 1-key id, 2-license, 3-optional phrase id
        protected String doInBackground(String... params) {
            // Selects the volume-activation endpoint only when a fourth parameter is present and
            // not null. For example, the arguments (appId, keyId, license, null) go to the
            // single-product endpoint without a "phrase" field. A non-200 status or any exception
            // returns "fail".
            try {
                URL url = new URL("https://market.orchard-soft.example/app_resources/activate_product.php");

                boolean multi = false;
                String phraseId = null;

                if (params.length > 3) {
                    phraseId = params[3];
                    if (phraseId != null) {
                        multi = true;
                    }
                }

                if (multi) {
                    url = new URL("https://market.orchard-soft.example/app_resources/volume_activation.php");
                }

                String data = "";
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", params[0])
                        .appendQueryParameter("key", params[1])
                        .appendQueryParameter("license", params[2]);
                if (multi) {
                    builder.appendQueryParameter("phrase", phraseId);
                }
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        data = data + line;
                    }
                } else {
                    data = "fail";
                }

                return data;
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.e("Premium Helper", e.getMessage());
                }
            }

            return "fail";
        }

        /**
         * Runs on the main thread. A trimmed body of "success" activates the product: it sets
         * marketname before notifying the listener, then writes both preference flags. Any other
         * non-empty body is shown to the user as the error text, and "fail" or an empty body shows
         * the connection error.
         */
        protected void onPostExecute(String result) {
            Log.d("Premium Helper", "Server Response: " + result);
            if (result != null && result.trim().length() != 0 && !result.contentEquals("fail")) {
                if (result.trim().contentEquals("success")) {
                    //Success
                    popAlert("Activation Successful!", "Your product has been activated.  Thank you for your support!");
                    marketname = "Orchard Market";

                    broadcastPremiumSuccess();
                    completePremiumUpgrade();

                    SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("license-activated", true);
                    editor.apply();
                } else {
                    //There was an error
                    popAlert("Activation Error", result);
                }
            } else {
                //There was an error
                popAlert("Activation Error", "There was an error connecting to the activation server.  Please try again later.");
            }
        }
    }

    public void showLicenseKeyActivationWindow(String em_id, String emkey) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
        alertbox.setMessage("If you already have a license key file, you can browse for it to activate the app.");
        alertbox.setPositiveButton("Browse", (arg0, arg1) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            try {
                mGetContent.launch("*/*");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        alertbox.setNegativeButton("Nope", null);
        alertbox.setTitle("License Key Activation");
        alertbox.create().show();
    }
}
