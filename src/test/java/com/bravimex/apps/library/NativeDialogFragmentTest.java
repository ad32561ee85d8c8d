/*
 * Shows a NativeDialogFragment through the activity's fragment manager and checks its title,
 * message, slider and buttons. The slider and buttons are set up inside the created listener,
 * which runs during show; slider moves and button clicks are appended to reported, and the slider
 * listener writes the new value back into the label itself.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The native dialog with a slider and buttons, driven as ApeAppsAccountHelper.sendApeCoins drives it. */
@RunWith(RobolectricTestRunner.class)
public class NativeDialogFragmentTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> reported = new ArrayList<>();
    private NativeDialogFragment dialog;

    private void show(boolean dark) {
        // Arguments are title, message, dark theme, and an accent used for buttons given no
        // colour.
        dialog = NativeDialogFragment.newInstance("Send Studio Coins", "How many?", dark, "#FFA000");
        dialog.setCancelable(false);
        dialog.setOnDialogCreatedListener(() -> {
            // Slider from 1 to 250 starting at 100, labelled "100".
            dialog.setSlider(1, 250, 100, "100");
            dialog.addButton("Dismiss", null, "dismiss");
            dialog.addButton("Send", "#4CAF50", "send");
        });
        dialog.setOnDialogButtonClickedListener(value -> reported.add(value));
        dialog.setOnDialogSliderListener(value -> {
            reported.add("slider " + value);
            dialog.updateSliderText(Integer.toString(value));
        });
        dialog.show(activity.getSupportFragmentManager(), "nd");
        // Idling lets the fragment transaction commit so getView returns the built layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sliderAndButtonsReportTheirValues() {
        show(false);
        View root = dialog.getView();
        assertEquals("Send Studio Coins", ((TextView) root.findViewById(R.id.nd_title)).getText().toString());
        assertEquals("How many?", ((TextView) root.findViewById(R.id.nd_message)).getText().toString());
        SeekBar slider = root.findViewById(R.id.nd_slider);
        TextView sliderText = root.findViewById(R.id.nd_slider_text);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The SeekBar starts at 0, so min 1 to max 250 gives max 249, and value 100 gives progress
        // 99.
        assertEquals(249, slider.getMax());
        assertEquals(99, slider.getProgress());
        assertEquals("100", sliderText.getText().toString());
        // Setting the starting value does not fire the slider listener.
        assertTrue(reported.isEmpty());

        // Progress 249 maps back to value 250, which the listener reports and writes into the
        // label.
        slider.setProgress(249);
        assertEquals(List.of("slider 250"), reported);
        assertEquals("250", sliderText.getText().toString());

        LinearLayout buttons = root.findViewById(R.id.nd_button_holder);
        assertEquals(2, buttons.getChildCount());
        Button dismiss = (Button) buttons.getChildAt(0);
        Button send = (Button) buttons.getChildAt(1);
        assertEquals("Dismiss", dismiss.getText().toString());
        // No colour: the accent, which turns black on the light theme.
        assertEquals(Color.BLACK, dismiss.getCurrentTextColor());
        assertEquals(Color.parseColor("#4CAF50"), send.getCurrentTextColor());

        // A click reports the button's value, then dismisses, so the fragment is no longer added.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("slider 250", "send"), reported);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void darkThemeKeepsLightAccentAndWhiteText() {
        show(true);
        View root = dialog.getView();
        // On the dark theme the title is white, and the light accent stays as is on a button with
        // no colour.
        assertEquals(Color.WHITE, ((TextView) root.findViewById(R.id.nd_title)).getCurrentTextColor());
        LinearLayout buttons = root.findViewById(R.id.nd_button_holder);
        assertEquals(Color.parseColor("#FFA000"), ((Button) buttons.getChildAt(0)).getCurrentTextColor());
        buttons.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dismiss"), reported);
    }
}
