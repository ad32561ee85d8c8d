package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Builds navigation rows. The icon comes from a URL, an asset or a drawable, and the tint depends
 * on the TV and forced-foreground flags.
 */
public class NavbarAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavbarItem> items;
    private boolean isTvDevice = false;
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;

    public NavbarAdapter(Context activity, ArrayList<NavbarItem> menuItems, boolean isTvDevice, boolean forceDarkForeground, boolean forceLightForeground)
    {
        // With a null context every field stays unset, and getCount will then fail on the null
        // list.
        if(activity == null){
            return;
        }

        this.isTvDevice = isTvDevice;
        context = activity;
        items = menuItems;
        this.forceDarkForeground = forceDarkForeground;
        this.forceLightForeground = forceLightForeground;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position, so state from a previous row never carries
        // over.
        view = inflater.inflate(R.layout.navbar_item, null);

        final NavbarItem item = items.get(position);
        ImageView iconView = view.findViewById(R.id.navbar_icon);
        TextView title = view.findViewById(R.id.navbar_item_text);

        //Flag that is true when we apply a drawable icon
        boolean isIconApplied = false;

        //Remove the divider if not active
        if(!item.getIsDivider()){
            LinearLayout divider = view.findViewById(R.id.navbar_divider);
            divider.setVisibility(View.GONE);
        }

        //Apply the title
        title.setText(item.getText());

        //If we have an icon then load it
        if(item.getIcon() != null && (item.getIcon().startsWith("http") || item.getIcon().endsWith(".png"))) {

            //If we have an absolute URL then its external so load it directly
            if(item.getIcon().startsWith("http")){
                ImageLoader.getInstance().displayImage(item.getIcon(), iconView);

                //Otherwise apply the assets URI and load it from our asset folder
            }else if(item.getIcon().endsWith(".png")){
                ImageLoader.getInstance().displayImage("assets://html5/app/" + item.getIcon(), iconView);
            }

            //Otherwise if its from our drawable resources then load it from there
        }else{
            // Tinting below applies only to these drawable icons. Loaded images keep their own
            // colors.
            iconView.setImageResource(item.getDrawable());
            isIconApplied = true;
        }

        //If we don't have set keep color then apply our navbar color if its one of the default drawables
        if(item.getColor() == null || !item.getColor().contentEquals("keep")) {

            //Only apply if we are using a drawable
            if (isIconApplied) {

                //If we have a valid color apply it
                if (item.getColor() != null && item.getColor().length() == 7 && item.getColor().startsWith("#") && (isTvDevice || !item.getColor().contentEquals("#ffffff"))) {
                    iconView.setImageAlpha(255);
                    iconView.setColorFilter(Color.parseColor(item.getColor()));

                    //Otherwise if we have a setting to force color then use it
                } else if (forceLightForeground || (isTvDevice && !forceDarkForeground)) {
                    // Alpha 182 of 255 is about 71% opacity for white icons. The 138 below is
                    // about 54% for black icons.
                    iconView.setImageAlpha(182);
                    iconView.setColorFilter(Color.parseColor("#ffffff"));

                    //Otherwise use normal light theme styling
                } else {
                    iconView.setImageAlpha(138);
                    iconView.setColorFilter(Color.parseColor("#000000"));
                }
            }
        }

        //If on Android TV then apply the white color to the text
        if(forceLightForeground || (isTvDevice && !forceDarkForeground)){
            ((TextView) view.findViewById(R.id.navbar_item_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        //Set AD indicator
        if(item.getIsAd()){
            view.findViewById(R.id.navbar_ad_indicator).setVisibility(View.VISIBLE);
            view.findViewById(R.id.navbar_overall_holder).setBackgroundColor(Color.parseColor("#1143A047"));
        }else{
            view.findViewById(R.id.navbar_ad_indicator).setVisibility(View.GONE);
            view.findViewById(R.id.navbar_overall_holder).setBackgroundColor(Color.TRANSPARENT);
        }

        //Set the meter if needed
        if(item.getUsesMeter()){
            // The meter is only shown and filled when getUsesMeter is true, and getMeterPercent is
            // not read otherwise.
            view.findViewById(R.id.navbar_progress_meter).setVisibility(View.VISIBLE);
            ((ProgressBar)view.findViewById(R.id.navbar_progress_meter)).setProgress(item.getMeterPercent());
        }else{
            view.findViewById(R.id.navbar_progress_meter).setVisibility(View.GONE);
        }

        return view;
    }
}
