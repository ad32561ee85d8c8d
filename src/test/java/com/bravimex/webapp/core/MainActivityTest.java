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
import android.widget.ListView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Job 1 and the start: MainActivity beside the stand-ins; the first test saves target/start.png with the drawer open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void startSavesTheWindowWithTheDrawerOpen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(Paths.get("target/start.png"), png.toByteArray());
        assertEquals(720, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
    }

    @Test
    public void drawerListsEntriesInOrderAndTapsReachTheirHelpers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        NavbarFragment navbar = (NavbarFragment) fragments.findFragmentById(R.id.navbar);
        navbar.addPrimaryCommand(new NavbarItem("Songs", R.drawable.am, null, "songs"));
        navbar.addSupplementalCommand(new NavbarItem("Settings", R.drawable.am, null, "settings"));
        ListView list = navbar.getView().findViewById(R.id.lv_items);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((NavbarItem) list.getAdapter().getItem(i)).getText());
        assertEquals(asList("Songs", "Settings", "Share App", "Watch an Ad", "Send Feedback", "About Balloon Tunes",
                "Latest Updates", "Remove Advertising", "License Key Activation"), texts);

        for (String entry : asList("About Balloon Tunes", "Latest Updates")) {
            list.performItemClick(null, texts.indexOf(entry), 0);
            StandIn.await(() -> fragments.findFragmentByTag("dialog") != null);
            ((DialogFragment) fragments.findFragmentByTag("dialog")).dismiss();
            fragments.executePendingTransactions();
        }
        list.performItemClick(null, texts.indexOf("Send Feedback"), 0);
        StandIn.await(() -> fragments.findFragmentByTag("feedbackdialog") != null);

        // No store here, so the platform is "1": signed out, the web purchase path asks for a sign-in.
        list.performItemClick(null, texts.indexOf("Remove Advertising"), 0);
        assertEquals("You must be signed in to your Orchard Soft Account to upgrade.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        list.performItemClick(null, texts.indexOf("Share App"), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/balloon-tunes.html"));
    }
}
