/*
 * Starts the app's library helpers in onCreate: the image loader, the promotion object whose
 * platform code the banner, analytics, stat logger and premium helper all take, and the navbar,
 * whose item selections go to onNavItemSelected. There the premium tag asks PremiumHelper to
 * remove ads, using the signed-in account's details or nulls. The license tag opens the key
 * activation window, and the shareapp tag sends the promotion's share URL through a chooser.
 */
package com.bravimex.webapp.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsAccountHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.ApeMarketStatLogger;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.ConsentHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvivia.apeappsbillinglibrary.PremiumHelper;

/**
 * The example start: sets the library's helpers going as an app does, with the drawer's premium and
 * license entries handed to PremiumHelper and its share entry to a share intent.
 */
public class MainActivity extends AppCompatActivity {
    // This app's market id, account API key, analytics id, default ad units and store product.
    private static final String MARKET_ID = "101";
    private static final String API_KEY = "balloontunes";
    private static final String ANALYTICS_ID = "UA-XXXXXXXX-1";
    private static final String ADMOB_APP = "ca-app-pub-0000000000000000~1010101010";
    private static final String ADMOB_BANNER = "ca-app-pub-0000000000000000/1010101011";
    private static final String PREMIUM_SKU = "premium";

    private ApeAppsPromotion promotion;
    private NavbarFragment navbar;
    private PremiumHelper premiumHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared image loader gets its default configuration first, before the layout and any
        // helper are created.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        setContentView(R.layout.activity_main);

        String name = getString(R.string.app_name);
        // The gplay market flavor gives platform "2" and any other flavor gives "1". The helpers
        // below read it back through promotion.getPlatform().
        String platform = BuildConfig.FLAVOR_market.contentEquals("gplay") ? "2" : "1";
        promotion = new ApeAppsPromotion(this, name, MARKET_ID, BuildConfig.VERSION_NAME, BuildConfig.APPLICATION_ID, platform, name, API_KEY, null);

        // The navbar fragment is declared in the layout, so it can be found only after
        // setContentView above.
        navbar = (NavbarFragment) getSupportFragmentManager().findFragmentById(R.id.navbar);
        navbar.initNavbar(false, null, promotion, false, true);
        navbar.setNavItemSelected(this::onNavItemSelected);

        new BannerAdHelper(this, promotion.getPlatform(), MARKET_ID, ADMOB_APP, ADMOB_BANNER, false, new ConsentHelper()).showBanner(findViewById(R.id.banner));
        new AnalyticsHelper(this, ANALYTICS_ID, name, BuildConfig.VERSION_NAME, promotion.getPlatform()).trackInstall(BuildConfig.FLAVOR);
        new ApeMarketStatLogger(this, MARKET_ID, promotion.getPlatform(), false, null).logStat(BuildConfig.VERSION_NAME);
        premiumHelper = new PremiumHelper(this, promotion.getPlatform(), "0", "0", PREMIUM_SKU, "0", MARKET_ID, name);
        // The premium helper is kept in a field because onNavItemSelected calls it later, long
        // after onCreate returns.
        premiumHelper.onCreate();
    }

    /**
     * Tags other than premium, license and shareapp are ignored.
     */
    private void onNavItemSelected(NavbarItem item) {
        if (item.getTag().contentEquals("premium")) {
            ApeAppsAccountHelper account = navbar.getApeAppsAccountHelper();
            // A signed-in account passes its email, this app's market id and its three session
            // values. Otherwise every argument is null.
            if (account.getIsAccountLoggedIn())
                premiumHelper.removeAds(account.getAccountEmail(), MARKET_ID, account.getSidA(), account.getSidB(), account.getSidC());
            else
                premiumHelper.removeAds(null, null, null, null, null);
        } else if (item.getTag().contentEquals("license")) {
            premiumHelper.showLicenseKeyActivationWindow(MARKET_ID, getString(R.string.app_name));
        } else if (item.getTag().contentEquals("shareapp")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, promotion.getShareURL());
            // The tapped item's text becomes the chooser's title.
            startActivity(Intent.createChooser(share, item.getText()));
        }
    }
}
