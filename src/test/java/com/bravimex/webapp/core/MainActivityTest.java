/*
 * Runs MainActivity under Robolectric with native graphics on a 360×640dp xhdpi screen and checks
 * its navigation drawer. Each test builds the activity with setup, finds the NavbarFragment by id,
 * and drives its ListView with performItemClick, mapping entry texts to positions through entries.
 * Taps that fetch data are awaited with StandIn.await until a fragment with a given tag exists.
 * Dialogs tagged "dialog" are dismissed and flushed before the next tap, so the tag lookup never
 * finds a stale one.
 */
package com.bravimex.webapp.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex.apps.library.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The start and the drawer: MainActivity beside the stand-ins; the first test saves target/start.png with the drawer open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void startSavesTheWindowWithTheDrawerOpen() throws Exception {
        // setup runs create through visible, so the decor view has a measured size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and idling runs the pending layout so the drawing
        // includes the open drawer.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's pixel size: 360dp wide at the xhdpi factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The path is relative to the working directory, and Files.write throws if the target
        // folder does not exist.
        Files.write(Paths.get("target/start.png"), png.toByteArray());
        // Decoding the PNG back checks the encoded width: 360 × 2 = 720.
        assertEquals(720, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
    }

    @Test
    public void drawerListsEntriesInOrderAndTapsReachTheirHelpers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        NavbarFragment navbar = (NavbarFragment) fragments.findFragmentById(R.id.navbar);
        // Primary commands are expected first, then supplemental ones, then the built-in entries.
        navbar.addPrimaryCommand(new NavbarItem("Songs", R.drawable.am, null, "songs"));
        navbar.addSupplementalCommand(new NavbarItem("Settings", R.drawable.am, null, "settings"));
        ListView list = navbar.getView().findViewById(R.id.lv_items);
        List<String> texts = entries(navbar);
        assertEquals(asList("Songs", "Settings", "Share App", "Watch an Ad", "Send Feedback", "About Balloon Tunes",
                "Latest Updates", "Remove Advertising", "License Key Activation"), texts);

        // Both entries open a fragment tagged "dialog". Dismissing it and executing the
        // transaction removes it, so the next wait cannot be satisfied by the previous dialog.
        for (String entry : asList("About Balloon Tunes", "Latest Updates")) {
            list.performItemClick(null, texts.indexOf(entry), 0);
            StandIn.await(() -> fragments.findFragmentByTag("dialog") != null);
            ((DialogFragment) fragments.findFragmentByTag("dialog")).dismiss();
            fragments.executePendingTransactions();
        }
        list.performItemClick(null, texts.indexOf("Send Feedback"), 0);
        // The feedback dialog uses its own tag.
        StandIn.await(() -> fragments.findFragmentByTag("feedbackdialog") != null);

        // No store here, so the platform is "1": signed out, the web purchase path asks for a sign-in.
        list.performItemClick(null, texts.indexOf("Remove Advertising"), 0);
        // The alert is read straight after the tap with no wait, so the sign-in check needs no
        // server reply.
        assertEquals("You must be signed in to your Orchard Soft Account to upgrade.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        list.performItemClick(null, texts.indexOf("Share App"), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, and its text ends with the app's page name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/balloon-tunes.html"));
    }

    @Test
    public void drawerRulesFeatureImageAndLoginRow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        NavbarFragment navbar = (NavbarFragment) fragments.findFragmentById(R.id.navbar);

        // The feature image shows only once set, and only above 420dp of height.
        View feature = navbar.getView().findViewById(R.id.iv_nav_feature);
        navbar.showNavbarFeatureImage();
        // Before an image is set, the show call has no effect.
        assertEquals(View.GONE, feature.getVisibility());
        navbar.setNavbarFeatureImage(R.drawable.am);
        assertEquals(View.VISIBLE, feature.getVisibility());
        // Switching to 400dp of height and notifying the fragment re-applies the height rule.
        RuntimeEnvironment.setQualifiers("w360dp-h400dp");
        navbar.orientationDidChange();
        assertEquals(View.GONE, feature.getVisibility());

        // A category text of 4 characters is dropped; a longer one replaces "Latest Updates".
        navbar.setCategoryText("Game", "shop");
        assertTrue(entries(navbar).contains("Latest Updates"));
        navbar.setCategoryText(" Puzzle Games ", null);
        // Leading and trailing spaces are trimmed. Index 4 is where "Latest Updates" sat, after
        // Share App, Watch an Ad, Send Feedback and About, because no commands were added in this
        // test.
        assertEquals("Puzzle Games", entries(navbar).get(4));
        // Without premium, a donation entry takes its place and the social icons go.
        navbar.setPremiumVisibility(false);
        assertEquals(asList("Puzzle Games", "Make a Donation"), entries(navbar).subList(4, 6));
        assertEquals(View.GONE, navbar.getView().findViewById(R.id.navbar_social_area).getVisibility());

        // The login row opens the sign-in dialog and then shows the signed-in user.
        TextView login = navbar.getView().findViewById(R.id.tvApeAppsLoginText);
        assertEquals("Sign in", login.getText().toString());
        navbar.getView().findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        // Executing pending transactions attaches the login dialog, so its view can be filled in.
        fragments.executePendingTransactions();
        View dialog = ((DialogFragment) fragments.findFragmentByTag("dialog")).getView();
        ((EditText) dialog.findViewById(R.id.etApeAppsLoginUsername)).setText("alice");
        ((EditText) dialog.findViewById(R.id.etApeAppsLoginPassword)).setText("wonderland");
        dialog.findViewById(R.id.btnApeAppsLoginSignIn).performClick();
        // The sign-in finishes asynchronously against the server; the wait ends once the account
        // helper reports a login.
        StandIn.await(() -> navbar.getApeAppsAccountHelper().getIsAccountLoggedIn());
        assertEquals("alice", login.getText().toString());
    }

    /**
     * Item texts in adapter order, so their positions match the ones performItemClick uses.
     */
    private static List<String> entries(NavbarFragment navbar) {
        ListView list = navbar.getView().findViewById(R.id.lv_items);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((NavbarItem) list.getAdapter().getItem(i)).getText());
        return texts;
    }
}
