/*
 * Checks ThemeSetter on Robolectric activities: which theme resource each setter picks for a light
 * or a dark colour, and how the action bar, status bar and navigation bar get painted. themed
 * applies a setter to the activity before setup creates it, because setTheme has to run before the
 * activity builds its views. themeOf and actionBarColor read the results through reflection, since
 * neither value has a public getter. The colour cases sit at the edges of the brightness
 * thresholds and of the darkening step.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BiConsumer;

/** The theme setter. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSetterTest {

    /** Applies a theme before the activity is created, as an app does in onCreate, and returns the activity. */
    private AppCompatActivity themed(BiConsumer<AppCompatActivity, String> setter, String color) {
        // buildActivity constructs the activity without creating it, so the setter's setTheme runs
        // before onCreate; setup then drives the activity to resumed.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        setter.accept(controller.get(), color);
        return controller.setup().get();
    }

    private int themeOf(AppCompatActivity activity) {
        // getThemeResId is not public, so it is called by reflection; it returns the id that was
        // passed to setTheme.
        return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    private int actionBarColor(AppCompatActivity activity) {
        // The action bar container keeps its background in a private field, and the cast assumes a
        // ColorDrawable was set there.
        ColorDrawable background = ReflectionHelpers.getField(activity.findViewById(androidx.appcompat.R.id.action_bar_container), "mBackground");
        return background.getColor();
    }

    @Test
    public void themesFollowTheColour() {
        // #FAFAFA sums to 250×3 = 750, which is above 382, so the light theme is picked.
        assertEquals(R.style.AppThemeLight, themeOf(themed(ThemeSetter::setTheme, "#FAFAFA")));
        // #80212121 sums to 33×3 = 99. The leading alpha is ignored, and the dark theme keeps an
        // action bar.
        AppCompatActivity dark = themed(ThemeSetter::setTheme, "#80212121");
        assertEquals(R.style.AppTheme, themeOf(dark));
        assertNotNull(dark.getSupportActionBar());
        AppCompatActivity noBar = themed(ThemeSetter::setThemeNoTitlebar, "#FFFFFF");
        assertEquals(R.style.AppThemeNoActionbar, themeOf(noBar));
        assertNull(noBar.getSupportActionBar());
        assertEquals(R.style.AppThemeNoActionbarDark, themeOf(themed(ThemeSetter::setThemeNoTitlebar, "#000000")));
        assertEquals(R.style.AppThemeWallpaperLight, themeOf(themed(ThemeSetter::setThemeTransparent, "#FFFFFF")));
        assertEquals(R.style.AppThemeWallpaper, themeOf(themed(ThemeSetter::setThemeTransparent, "#000000")));
        assertEquals(R.style.AppThemeNoShadowLight, themeOf(themed(ThemeSetter::setThemeNoShadow, "#FFFFFF")));
        assertEquals(R.style.AppThemeNoShadow, themeOf(themed(ThemeSetter::setThemeNoShadow, "#000000")));
        // These setters take no colour, so null is passed and each one maps to a single theme.
        assertEquals(R.style.AppThemeFullscreen, themeOf(themed(ThemeSetter::setThemeFullscreen, null)));
        assertEquals(R.style.AppThemeSeethrough, themeOf(themed(ThemeSetter::setThemeSeethrough, null)));
        assertEquals(R.style.AppThemeWallpaperFullscreen, themeOf(themed(ThemeSetter::setThemeTransparentNoTitlebar, null)));
    }

    @Test
    public void barColours() {
        AppCompatActivity activity = themed(ThemeSetter::setTheme, "#3F51B5");
        Window window = activity.getWindow();
        ThemeSetter.setActionBar(activity, "#3F51B5");
        assertEquals(Color.parseColor("#3F51B5"), actionBarColor(activity));
        assertEquals(Color.parseColor("#3F51B5"), window.getStatusBarColor());
        // The navigation bar is 0x14 darker per channel: 3F, 51, B5 become 2B, 3D, A1.
        assertEquals(Color.parseColor("#2B3DA1"), window.getNavigationBarColor());
        // 63+81+181 = 325 is not above 382, so no light status bar flag is set.
        assertEquals(0, window.getDecorView().getSystemUiVisibility());

        // A light bar asks for dark status icons; its alpha stays on the action bar only.
        ThemeSetter.setActionBar(activity, "#80FFEB3B");
        assertEquals(Color.parseColor("#80FFEB3B"), actionBarColor(activity));
        // The status bar drops the 80 alpha, and the navigation bar is darkened: FF, EB, 3B become
        // EB, D7, 27.
        assertEquals(Color.parseColor("#FFEB3B"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#EBD727"), window.getNavigationBarColor());
        // 255+235+59 = 549, which counts as light.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());

        // "transparent" clears the action bar and leaves the system bars.
        ThemeSetter.setActionBar(activity, "transparent");
        assertEquals(Color.TRANSPARENT, actionBarColor(activity));
        // The status bar keeps the colour from the previous call.
        assertEquals(Color.parseColor("#FFEB3B"), window.getStatusBarColor());

        ThemeSetter.setNavAndStatusBar(activity, "#FF102030");
        assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
        // 0x10 minus 0x14 clamps to 00, giving 000C1C.
        assertEquals(Color.parseColor("#000C1C"), window.getNavigationBarColor());
        ThemeSetter.setNavBarOnly(activity, "#FFFFFF");
        // setNavBarOnly leaves the status bar from the previous call and darkens white to EBEBEB.
        assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#EBEBEB"), window.getNavigationBarColor());

        ThemeSetter.setActionBarNoElevation(activity, "#4CAF50");
        // Besides zeroing the elevation, this setter darkens the status bar too, not only the
        // navigation bar: 4C, AF, 50 become 38, 9B, 3C.
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0f);
        assertEquals(Color.parseColor("#4CAF50"), actionBarColor(activity));
        assertEquals(Color.parseColor("#389B3C"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#389B3C"), window.getNavigationBarColor());
    }

    @Test
    public void colourRuleEdges() {
        // Light means a channel sum above 382 (dark text); the reduced rule needs above 440.
        assertTrue(ThemeSetter.getForegroundDark("#808080"));
        // 127+127+128 = 382 is not above 382, while #808080 gives 384.
        assertFalse(ThemeSetter.getForegroundDark("#7F7F80"));
        // Alpha 00 is ignored, so the RGB part alone decides.
        assertTrue(ThemeSetter.isHexColorLight("#00FFFFFF"));
        // 144×3 = 432 falls short of 440, while 147×3 = 441 passes the reduced rule.
        assertFalse(ThemeSetter.getForegroundDarkReduced("#909090"));
        assertTrue(ThemeSetter.getForegroundDarkReduced("#FF939393"));
        // getForeground returns black for light colours and lower-case white for dark ones.
        assertEquals("#000000", ThemeSetter.getForeground("#FFEB3B"));
        assertEquals("#ffffff", ThemeSetter.getForeground("#3F51B5"));
        // Anything that is not "#RRGGBB" or "#AARRGGBB" counts as dark.
        for (String odd : new String[]{null, "white", "#FFF", "FFFFFFF"}) {
            assertFalse(odd, ThemeSetter.getForegroundDark(odd));
            assertFalse(odd, ThemeSetter.getForegroundDarkReduced(odd));
        }
        // Darkening clamps at 0 and keeps two digits per channel; other lengths give black.
        assertEquals("#000001", ThemeSetter.darkenColor("#141415"));
        assertEquals("#0f0000", ThemeSetter.darkenColor("#230000"));
        assertEquals("#000000", ThemeSetter.darkenColor("#80FFFFFF"));
        // removeAlpha drops the two alpha digits of a nine-character colour and returns a
        // seven-character colour unchanged.
        assertEquals("#FF0000", ThemeSetter.removeAlpha("#80FF0000"));
        assertEquals("#FF0000", ThemeSetter.removeAlpha("#FF0000"));
    }
}
