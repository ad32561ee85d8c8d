package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog fragment that shows a list of NativeListItem rows. It reports the tapped item, or null
 * when the dismiss button is pressed, to one listener.
 */
public class NativeListDialog extends DialogFragment {

    private Boolean isDocked = false;
    private Boolean darkTheme = false;
    private ListView listMain;
    private ArrayList<NativeListItem> items;

    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // The item is read through the adapter, so the click follows whichever list setList
            // last installed.
            NativeListItem item = (NativeListItem)(listMain.getAdapter().getItem(i));

            //Dismiss the dialog
            if(dialogOptionSelected != null){
                // Without a listener a tap neither dismisses nor reports. The dialog only closes
                // on tap when someone is listening.
                dismiss();
                dialogOptionSelected.onDialogOptionSelected(item);
            }
        }
    };

    private onDialogOptionSelectedListener dialogOptionSelected = null;

    public interface onDialogOptionSelectedListener{
        void onDialogOptionSelected(NativeListItem selectedItem);
    }

    /**
     * Resolves the accent color against the theme up front and stores everything in arguments, so
     * the settings survive the fragment being recreated.
     */
    public static NativeListDialog newInstance(String title, String dismissButtonLabel, Boolean darkTheme, String accentColor, Boolean isDocked) {
        NativeListDialog frag = new NativeListDialog();

        //Setup the accent color
        if(accentColor == null){
            // A null accent becomes black. It is then treated as dark, so it turns white on a dark
            // theme and stays black on a light one.
            accentColor = "#000000";
        }

        //Check if the color is a light one
        Boolean isLight = ThemeSetter.isHexColorLight(accentColor);

        //Set the theme and the accent color
        if(darkTheme){
            //If we are using a dark theme then we will use white instead
            //  of the provided color if the provided one is dark
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);

            //If the color is light then we will use it
            if(isLight){
                accentColor = accentColor;

                //Otherwise use white
            }else{
                // A dark accent is replaced by white so it stays readable on the dark background.
                accentColor = "#ffffff";
            }

            //Light theme
        }else{
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);

            //If the color is light then use black
            if(isLight){
                // A light accent is replaced by black so it stays readable on the white
                // background.
                accentColor = "#000000";

                //Otherwise use the provided color
            }else{
                accentColor = accentColor;
            }
        }

        //Add options to the fragment
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("dismiss", dismissButtonLabel);
        args.putString("accent", accentColor);
        args.putBoolean("isDark", darkTheme);
        args.putBoolean("isDocked", isDocked);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.native_list_fragment, container, false);
        Bundle bundle = getArguments();

        LinearLayout backgroundHolder = view.findViewById(R.id.nlv_background_holder);
        Button dismissButton = view.findViewById(R.id.nlv_dismiss_button);
        TextView title = view.findViewById(R.id.nlv_title);
        listMain = view.findViewById(R.id.nlv_list);

        // Arguments always exist when built through newInstance. A fragment created any other way
        // would hit a null bundle here.
        isDocked = bundle.getBoolean("isDocked");

        //If we are using a dark theme then make the background dark
        if(bundle.getBoolean("isDark")) {
            darkTheme = true;
            backgroundHolder.setBackgroundColor(Color.parseColor("#222222"));
            title.setTextColor(Color.parseColor("#ffffff"));

            // The highlight selector is only changed for the dark theme. The light theme keeps the
            // platform default.
            listMain.setSelector(R.color.listHighlightWhite);

            //Otherwise make it white
        }else{
            backgroundHolder.setBackgroundColor(Color.parseColor("#ffffff"));
            title.setTextColor(Color.parseColor("#000000"));
        }

        //If we have an accent color then apply it
        if(bundle.getString("accent") != null && bundle.getString("accent").startsWith("#")){
            dismissButton.setTextColor(Color.parseColor(bundle.getString("accent")));
        }

        //Apply text
        title.setText(bundle.getString("title"));
        dismissButton.setText(bundle.getString("dismiss"));

        //Add click listener to dismiss button
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If dismiss throws, for example when the fragment's state was already saved, the
                // trace is printed and the listener is not told.
                try {
                    //Dismiss by default
                    dismiss();

                    //Report for debugging purposes
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                if(dialogOptionSelected != null){
                    dialogOptionSelected.onDialogOptionSelected(null);
                }
            }
        });

        //Add the onclick listener
        listMain.setOnItemClickListener(listItemClicked);

        //Set the listAdapter if we have one
        if(items != null){
            // Items set before the view existed are attached here. setList covers the case where
            // items arrive after the view exists.
            listMain.setAdapter(new NativeListAdapter(this.getActivity(), items, darkTheme));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This can be called before or after the view is created. The adapter only picks up darkTheme
     * once onCreateView has read it, so an earlier call creates no adapter.
     */
    public void setList(ArrayList<NativeListItem> items){
        this.items = items;

        if(listMain != null){
            listMain.setAdapter(new NativeListAdapter(this.getActivity(), items, darkTheme));
        }
    }

    //Set the selected listener
    public void setOnDialogOptionSelectedListener(onDialogOptionSelectedListener listener){
        // Only one listener is kept, and a later call replaces the earlier one.
        dialogOptionSelected = listener;
    }
}
