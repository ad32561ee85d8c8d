package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment with a title, a message, an optional slider and a row of buttons. The slider and
 * buttons are added once the views exist, from the created listener; a button reports its value and
 * closes the dialog.
 */
public class NativeDialogFragment extends DialogFragment {

    /**
     * These are set in onCreateView. setSlider, updateSliderText and addButton use them, so they
     * must be called from the created listener or later.
     */
    private LinearLayout buttonHolder;
    private SeekBar slider;
    private TextView sliderText;

    /**
     * Arguments go in the Bundle so they survive the fragment being recreated. The accent color
     * follows NativeListDialog: a light one turns black on the light theme, a dark one white on the
     * dark theme, and null is black.
     */
    public static NativeDialogFragment newInstance(String title, String message, Boolean darkTheme, String accentColor) {
        NativeDialogFragment frag = new NativeDialogFragment();

        // Null becomes black first, and is then checked against the theme like any other color.
        if (accentColor == null) {
            accentColor = "#000000";
        }

        // darkTheme is unboxed here, so a null throws NullPointerException.
        if (darkTheme) {
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
            if (!ThemeSetter.isHexColorLight(accentColor)) {
                accentColor = "#ffffff";
            }
        } else {
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);
            if (ThemeSetter.isHexColorLight(accentColor)) {
                accentColor = "#000000";
            }
        }

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("accent", accentColor);
        args.putBoolean("isDark", darkTheme);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.native_dialog_fragment, container, false);
        // This relies on the arguments newInstance stored.
        Bundle bundle = getArguments();

        LinearLayout backgroundHolder = view.findViewById(R.id.nd_background_holder);
        TextView title = view.findViewById(R.id.nd_title);
        TextView message = view.findViewById(R.id.nd_message);
        slider = view.findViewById(R.id.nd_slider);
        sliderText = view.findViewById(R.id.nd_slider_text);
        buttonHolder = view.findViewById(R.id.nd_button_holder);

        // Text is black on the light background and white on the dark one, whatever the accent.
        int textColor = Color.parseColor("#000000");
        if (bundle.getBoolean("isDark")) {
            backgroundHolder.setBackgroundColor(Color.parseColor("#222222"));
            textColor = Color.parseColor("#ffffff");
        } else {
            backgroundHolder.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        title.setTextColor(textColor);
        message.setTextColor(textColor);
        sliderText.setTextColor(textColor);

        title.setText(bundle.getString("title"));
        message.setText(bundle.getString("message"));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener fires once the views exist, so setSlider and addButton can be called from it.
        if (dialogCreated != null) {
            dialogCreated.onDialogCreated();
        }
    }

    public interface onDialogCreatedListener {
        public void onDialogCreated();
    }

    public interface onDialogButtonClickedListener {
        public void onDialogButtonClicked(String buttonValue);
    }

    public interface onDialogSliderListener {
        public void onDialogSliderChanged(int newValue);
    }

    /**
     * The listeners are plain fields, not Bundle arguments, so a recreated fragment has none until
     * they are set again.
     */
    private onDialogCreatedListener dialogCreated = null;
    private onDialogButtonClickedListener dialogButtonClicked = null;
    private onDialogSliderListener dialogSlider = null;

    public void setOnDialogCreatedListener(onDialogCreatedListener eventListener) {
        dialogCreated = eventListener;
    }

    public void setOnDialogButtonClickedListener(onDialogButtonClickedListener eventListener) {
        dialogButtonClicked = eventListener;
    }

    public void setOnDialogSliderListener(onDialogSliderListener eventListener) {
        dialogSlider = eventListener;
    }

    /**
     * Shows the slider running from min to max at start, with text beside it. The SeekBar itself
     * runs from 0, so its progress is kept shifted by min.
     */
    public void setSlider(int min, int max, int start, String text) {
        // Example: min 1, max 10 and start 5 give a SeekBar max of 9 and progress 4, and progress
        // 4 is reported as 5.
        slider.setMax(max - min);
        // A start outside min..max is clamped by the SeekBar to its 0..max range.
        slider.setProgress(start - min);
        slider.setVisibility(View.VISIBLE);
        updateSliderText(text);

        // Set after the start value, so only later changes (also ones made in code) are reported.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (dialogSlider != null) {
                    dialogSlider.onDialogSliderChanged(progress + min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * This only sets and shows the text. The slider's listener does not call it, so whoever
     * handles slider changes must update the text.
     */
    public void updateSliderText(String text) {
        sliderText.setText(text);
        sliderText.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a button in call order. A color starting with "#" colors its text, otherwise the accent
     * color does.
     */
    public void addButton(String label, String color, final String value) {
        // getActivity() needs the fragment attached, another reason to add buttons only after the
        // created listener fires.
        Button button = new Button(getActivity());
        button.setText(label);
        // A null color, or one without a leading "#", takes the accent chosen in newInstance.
        if (color == null || !color.startsWith("#")) {
            color = getArguments().getString("accent");
        }
        // A "#" color that does not parse makes Color.parseColor throw IllegalArgumentException.
        button.setTextColor(Color.parseColor(color));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every button closes the dialog before its value is reported, whatever the
                // listener then does.
                dismiss();

                if (dialogButtonClicked != null) {
                    dialogButtonClicked.onDialogButtonClicked(value);
                }
            }
        });

        buttonHolder.addView(button);
    }
}
