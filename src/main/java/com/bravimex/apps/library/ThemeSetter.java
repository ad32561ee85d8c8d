package com.bravimex.apps.library;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ThemeSetter {


    /**
     * Turns "#AARRGGBB" into "#RRGGBB", for example "#80FF0000" gives "#FF0000"; any other length
     * is returned unchanged.
     */
    public static final String removeAlpha(String color){
        if (color.length() != 9) return color;
        return "#" + color.substring(3);
    }

    /**
     * Set the nav bar color so that it becomes visible, but doesn't chage anything in the app
     * @param context
     * @param color
     */
    public static final void setNavBarOnly(AppCompatActivity context, String color){

        color = removeAlpha(color);


        Window window = context.getWindow();
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The nav bar is drawn 20 per channel darker than the given color.
        window.setNavigationBarColor(Color.parseColor(darkenColor(color)));

    }


    /**
     * Set the nav and status bar color so that they become visible
     * @param context
     * @param color
     */
    public static final void setNavAndStatusBar(AppCompatActivity context, String color){
        // set the status bar color to match the background
        color = removeAlpha(color);


        Window window = context.getWindow();

        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.parseColor(color));
        window.setNavigationBarColor(Color.parseColor(darkenColor(color)));


    }



    /**
     * Sets the action bar, status bar and nav bar colors.
     */
    public static final void setActionBar(AppCompatActivity context, String color){
        ActionBar mActionBar = context.getSupportActionBar();
        // "transparent" only clears the action bar background and leaves the theme and system bar
        // colors untouched.
        if (color.contentEquals("transparent")){
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return;
        }else{
            // Parsed before removeAlpha, so the action bar keeps any alpha in an "#AARRGGBB" value
            // while the system bars below get the opaque color.
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }

        // set the status bar color to match the background
        color = removeAlpha(color);

        // The light theme is applied only when the background is light enough for dark text.
        if (getForegroundDark(color)) {
            // If the foreground is dark, then it's a light background
            mActionBar.getThemedContext().getTheme().applyStyle(R.style.AppThemeLight, true);
        } else {
            // If it is light, then the background must be dark
            mActionBar.getThemedContext().getTheme().applyStyle(R.style.AppTheme, true);
        }

        context.getWindow().setStatusBarColor(Color.parseColor(color));
        context.getWindow().setNavigationBarColor(Color.parseColor(darkenColor(color)));
        if (getForegroundDark(color)) {
            // This replaces all other system UI visibility flags on the decor view, not just the
            // status bar one.
            context.getWindow().getDecorView().setSystemUiVisibility ( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        }else{
            context.getWindow().getDecorView().setSystemUiVisibility ( View.SYSTEM_UI_FLAG_VISIBLE );
        }

    }

    /**
     * Removes the elevation of the top app bar.
     */
    public static final void setActionBarNoElevation(AppCompatActivity context, String color){
        // the bar colors use the color without its alpha
        String opaqueColor = removeAlpha(color);

        ActionBar mActionBar = context.getSupportActionBar();

        mActionBar.setElevation(0);
        // The action bar uses the color with its alpha, while both system bars use the opaque,
        // darkened color.
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));

        // The title and subtitle views are looked up by framework id; if they are not found, the
        // text color is left as it is.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView title = context.findViewById(id);
        if(title != null) {
            title.setTextColor(Color.parseColor(ThemeSetter.getForeground(color)));
        }

        id = Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android");
        TextView subtitle = context.findViewById(id);
        if(subtitle != null) {
            subtitle.setTextColor(Color.parseColor(ThemeSetter.getForeground(color)));
            subtitle.setAlpha(0.5f);//Make slightly transparent
        }

        context.getWindow().setStatusBarColor(Color.parseColor(darkenColor(opaqueColor)));
        context.getWindow().setNavigationBarColor(Color.parseColor(darkenColor(opaqueColor)));

    }



    public static final void setThemeNoTitlebarLight(AppCompatActivity context, String color){
        color = removeAlpha(color);

        context.setTheme(R.style.AppThemeNoActionbar);
    }
    /**
     *  Sets the theme to no titlebar support
     */
    public static final void setThemeNoTitlebar(AppCompatActivity context, String color){
        color = removeAlpha(color);

        if (getForegroundDark(color)) {
            context.setTheme(R.style.AppThemeNoActionbar);
        }else{
            context.setTheme(R.style.AppThemeNoActionbarDark);
        }
        if (context.getWindow().getDecorView() != null) {
            // The result of this call is discarded.
            getForegroundDark(color);
        }
    }

    public static final void setThemeNoTitlebarDark(AppCompatActivity context, String color){
        context.setTheme(R.style.AppThemeNoActionbarDark);
    }

    public static final void setThemeFullscreen(AppCompatActivity context, String color){
        context.setTheme(R.style.AppThemeFullscreen);
    }

    public static final void setThemeFullscreenTV(AppCompatActivity context, String color){
        context.setTheme(R.style.AppThemeFullscreenTV);
    }

    public static final void setThemeLight(AppCompatActivity context, String color){
        color = removeAlpha(color);
        context.setTheme(R.style.AppThemeLight);
    }
    public static final void setTheme(AppCompatActivity context, String color){
        color = removeAlpha(color);
        if (getForegroundDark(color)) {
            context.setTheme(R.style.AppThemeLight);
        }else{
            context.setTheme(R.style.AppTheme);
        }
    }

    public static final void setThemeTransparent(AppCompatActivity context, String color){
        color = removeAlpha(color);
        if (getForegroundDark(color)) {
            // If the foreground is dark, set to light for wallpapers
            context.setTheme(R.style.AppThemeWallpaperLight);
        }else{
            context.setTheme(R.style.AppThemeWallpaper);
        }
    }

    public static final void setThemeSeethrough(AppCompatActivity context, String color){
        context.setTheme(R.style.AppThemeSeethrough);
    }

    public static final void setThemeTransparentNoTitlebar(AppCompatActivity context, String color){
        context.setTheme(R.style.AppThemeWallpaperFullscreen);
    }

    public static final void setThemeNoShadow(AppCompatActivity context, String color){
        color = removeAlpha(color);
        if (getForegroundDark(color)) {
            // If the foreground is dark, set to light
            context.setTheme(R.style.AppThemeNoShadowLight);
        }else {
            context.setTheme(R.style.AppThemeNoShadow);
        }
    }

    /**
     * Darken Color
     * @param color
     * @return
     */
    public static String darkenColor(String color){
        // #101010
        if (color.length() != 7 ) return "#000000";
        int r = Integer.valueOf( color.substring(1, 3), 16);
        int g = Integer.valueOf( color.substring(3, 5), 16);
        int b = Integer.valueOf( color.substring(5, 7), 16);
        // Each channel loses 20 and is clamped at 0, for example "#102030" becomes "#000c1c".
        if (r > 20){
            r = r - 20;
        }else{
            r = 0;
        }
        if (g > 20){
            g = g - 20;
        }else{
            g = 0;
        }
        if (b > 20){
            b = b - 20;
        }else{
            b = 0;
        }

        String hexR = Integer.toHexString(r);
        String hexG =  Integer.toHexString(g);
        String hexB =  Integer.toHexString(b);
        // toHexString drops leading zeros, so values below 16 are padded to keep two digits per
        // channel.
        if (hexR.length() == 1) hexR = "0" + hexR;
        if (hexG.length() == 1) hexG = "0" + hexG;
        if (hexB.length() == 1) hexB = "0" + hexB;

        return "#" + hexR + hexG + hexB;
    }

    /**
     * Returns the color of the foreground (Black or White)
     * @param color
     * @return
     */
    public static String getForeground(String color){

        if (getForegroundDark(color)){
            return "#000000";
        }else{
            return "#ffffff";
        }

    }

    /**
     * gets the foreground color compared to the background, but condisiders more brightness toward white background.
     * @param color
     * @return
     */
    public static boolean getForegroundDarkReduced(String color){
        // Null, a value without '#', or a length other than 7 or 9 counts as a dark background, so
        // callers pick white text.
        if (color == null) return false;
        if (!color.contains("#")) return false;
        if ((color.length() != 7) && (color.length() != 9)) return false;
        if (color.length() == 9){
            // hexadecimal displayed by android contains the opacity at the front
            color = "#" + color.substring(3);
        }
        int red = Integer.valueOf( color.substring(1, 3), 16);
        int green = Integer.valueOf( color.substring(3, 5), 16);
        int blue = Integer.valueOf( color.substring(5, 7), 16);
        int value = red + green + blue;
        Log.d("Theme Setter", "Color Value: " + value);
        // The sum of the three channels runs from 0 to 765; the threshold of 440 is stricter than
        // the 382 used by getForegroundDark, so fewer colors count as light.
        if (value > 440){
            return true;
        }else {
            return false;
        }
    }


    /**
     * returns if the color given is dark or light
     * @param color
     * @return
     */
    public static boolean isHexColorLight(String color){
        // Light means dark text is preferred, exactly as in getForegroundDark.
        return getForegroundDark(color);
    }

    /**
     * gets the foreground color compared to the background
     * @param color
     * @return
     */
    public static boolean getForegroundDark(String color){
        // Null, a value without '#', or a length other than 7 or 9 gives false, so white text is
        // used.
        if (color == null) return false;
        if (!color.contains("#")) return false;
        if ((color.length() != 7) && (color.length() != 9)) return false;
        if (color.length() == 9){
            // hexadecimal displayed by android contains the opacity at the front
            color = "#" + color.substring(3);
        }
        int red = Integer.valueOf( color.substring(1, 3), 16);
        int green = Integer.valueOf( color.substring(3, 5), 16);
        int blue = Integer.valueOf( color.substring(5, 7), 16);
        int value = red + green + blue;
        // The channel sum runs from 0 to 765, and above 382 (about half) the color counts as
        // light, for example "#808080" gives 384, which is light.
        if (value > 382){
            return true;
        }else {
            return false;
        }
    }



}
