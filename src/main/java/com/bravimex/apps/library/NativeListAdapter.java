package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Builds one row per NativeListItem for a ListView, each with an icon, title, description, status,
 * progress bar and a strip of overflow entries. Text colors follow darkTheme unless a row supplies
 * its own "#" color.
 */
public class NativeListAdapter extends BaseAdapter{

    private ArrayList<NativeListItem> items;
    private Activity activity;
    private Boolean darkTheme = false;

    /**
     * The list is held by reference, so changes made by the caller show on the next redraw once
     * the adapter is notified.
     */
    public NativeListAdapter(Activity activity, ArrayList<NativeListItem> items, Boolean darkTheme){
        this.activity = activity;
        this.items = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The id is the position, so ids are not stable across inserts or removals.
     */
    @Override
    public long getItemId(int i) {
        //Return position by default
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored. Because of that,
        // no field set on a previous row can leak into this one.
        final NativeListItem browseRow = items.get(position);

        //Create placeholders
        ImageView icon;
        TextView title, description, status = null;
        ProgressBar progress;
        LinearLayout overfloLayout;

        //Inflate
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means layout params from the row's root in the XML are not
        // applied.
        view = inflater.inflate(R.layout.native_list_item, null);

        // The opacity goes onto the whole row, so the icon, text and overflow entries all fade
        // together.
        float opacity = browseRow.getOpacity();

        //Set opacity
        view.setAlpha(opacity);

        //Assign items
        icon = view.findViewById(R.id.nl_iv_icon);
        title = view.findViewById(R.id.nl_tv_title);
        description = view.findViewById(R.id.nl_tv_description);
        status = view.findViewById(R.id.nl_tv_status);
        progress = view.findViewById(R.id.nl_progress_bar);

        // The overflow children are rebuilt from the item's list every time. Clearing first keeps
        // entries from stacking up if this layout ever already holds children.
        overfloLayout = view.findViewById(R.id.nl_ll_overflow);

        //Remove overflow children
        overfloLayout.removeAllViews();

        //If we have a drawable then use it
        if(browseRow.getImageDrawable() != null){
            // A drawable takes priority over both the URL and the resource id.
            icon.setImageDrawable(browseRow.getImageDrawable());

            //Otherwise if we don't have an image URL then fall back to a resource
        }else if(browseRow.getImageURL() == null){

            //If we don't have a resource then don't show image
            if(browseRow.getImageResourceId() == 0){
                // A resource id of 0 means there is no image, so the icon collapses and takes no
                // space.
                icon.setVisibility(View.GONE);
            }else{
                //Or if we do have a resource then use it
                icon.setImageResource(browseRow.getImageResourceId());
            }
        }
        else{
            // Only this branch resets visibility. The drawable and resource branches rely on the
            // freshly inflated view's own visibility.
            icon.setVisibility(View.VISIBLE);

            //If we have an encoded URI then decode it
            if(browseRow.getImageURL().startsWith("data")) {

                // This handles data URIs of any image type. The header up to the first comma is
                // stripped before the data is passed to the decoder.
                String encodedImage = browseRow.getImageURL();

                //Remove prefix
                encodedImage = encodedImage.substring(encodedImage.indexOf(",") + 1);

                //Turn spaces back into plus signs
                encodedImage = encodedImage.replace(" ","+");

                //Decode Base64 to bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(encodedImage.getBytes(), Base64.DEFAULT)));

                //Apply bitmap to image
                icon.setImageBitmap(bitmap);
            }else {
                //If we have a URL then load via image loader
                ImageLoader.getInstance().displayImage(browseRow.getImageURL(), icon);
            }
        }

        //If we have a progress value then set it
        if(browseRow.getProgressPercent() > 0){
            // Zero or a negative percent hides the bar. For example, 0 hides it while 1 shows it
            // nearly empty.
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(browseRow.getProgressPercent());
        }
        else {
            progress.setVisibility(View.GONE);
        }

        //If we don't have a title then set it to be gone
        if (browseRow.getTitle() == null || browseRow.getTitle().length() == 0) {
            title.setVisibility(View.GONE);
        }
        //Otherwise set the title as it is
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(browseRow.getTitle());

            //If we have a title color then apply it
            if(browseRow.getTitleColor() != null && browseRow.getTitleColor().startsWith("#")){
                // The color only needs to start with "#". Color.parseColor throws on malformed hex
                // such as "#12", and that would fail the whole row.
                int color = Color.parseColor(browseRow.getTitleColor());
                title.setTextColor(color);
            //Otherwise just use defaults
            }else{
                if(darkTheme){
                    title.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    title.setTextColor(Color.parseColor("#000000"));
                }

                title.setTextColor(title.getTextColors().getDefaultColor());
            }
        }

        //If we don't have a description then set it to be gone
        if (browseRow.getDescription() == null || browseRow.getDescription().length() == 0) {
            description.setVisibility(View.GONE);
        }
        //Otherwise set the description as it is
        else {
            description.setVisibility(View.VISIBLE);
            description.setText(browseRow.getDescription());

            // The description has no per-item color and always follows the theme.
            if(darkTheme){
                description.setTextColor(Color.parseColor("#ffffff"));
            }else{
                description.setTextColor(Color.parseColor("#000000"));
            }
        }

        //If we don't have a status then set it to be gone
        if (browseRow.getStatus() == null || browseRow.getStatus().length() == 0) {
            status.setVisibility(View.GONE);
        }
        //Otherwise set the status as it is
        else {
            status.setVisibility(View.VISIBLE);
            status.setText(browseRow.getStatus());

            //If we have a status color then apply it
            if(browseRow.getStatusColor() != null && browseRow.getStatusColor().startsWith("#")){
                int color = Color.parseColor(browseRow.getStatusColor());
                status.setTextColor(color);
                //Otherwise just use defaults
            }else{
                if(darkTheme){
                    status.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    status.setTextColor(Color.parseColor("#000000"));
                }
            }
        }

        //If we have any overflow items then create new views for them and add them
        if(browseRow.getOverflowItems() != null) {
            for(final NativeListItemOverflow overflowItem : browseRow.getOverflowItems()){
                // Each overflow entry gets its own inflated view, added in list order.
                View newOverflowItem = inflater.inflate(R.layout.native_list_item_overflow, null);

                TextView pre = newOverflowItem.findViewById(R.id.nlo_pre_heading);
                // The pre and post texts are set even when null, and TextView shows null as empty.
                pre.setText(overflowItem.getPreText());

                TextView post = newOverflowItem.findViewById(R.id.nlo_post_heading);
                post.setText(overflowItem.getPostText());

                //Set the main color if one is provided
                if(overflowItem.getTextColor() != null && overflowItem.getTextColor().startsWith("#")) {

                    int color = Color.parseColor(overflowItem.getTextColor());
                    pre.setTextColor(color);
                    post.setTextColor(color);

                }else{
                    if(darkTheme){
                        pre.setTextColor(Color.parseColor("#ffffff"));
                        post.setTextColor(Color.parseColor("#ffffff"));
                    }else{
                        pre.setTextColor(Color.parseColor("#000000"));
                        post.setTextColor(Color.parseColor("#000000"));
                    }
                }

                //Try setting up our icon
                ImageView iconView = newOverflowItem.findViewById(R.id.nlo_icon);

                //If we don't have an icon URL then use a resource or hide the view
                if(overflowItem.getIconUrl() == null){
                    // Unlike the row icon, this check is "> 0", so any non-positive resource id
                    // hides the icon.
                    if(overflowItem.getIconResource() > 0) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(overflowItem.getIconResource());
                    }else {
                        iconView.setVisibility(View.GONE);
                    }

                    //If we have an icon URL then load it
                }else{

                    // Visibility is set in both branches here, unlike the row icon.
                    iconView.setVisibility(View.VISIBLE);

                    //If we have an encoded URI then decode it
                    if(overflowItem.getIconUrl().startsWith("data")) {

                        String encodedImage = overflowItem.getIconUrl();

                        //Remove prefix
                        encodedImage = encodedImage.replace("data:image/png;base64,", "");

                        //Turn spaces back into plus signs
                        encodedImage = encodedImage.replace(" ", "+");

                        //Decode Base64 to bitmap
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(encodedImage.getBytes(), Base64.DEFAULT)));

                        //Apply bitmap to image
                        iconView.setImageBitmap(bitmap);
                    }else{
                        //If we have a URL then load via image loader
                        ImageLoader.getInstance().displayImage(overflowItem.getIconUrl(), iconView);
                    }

                }

                overfloLayout.addView(newOverflowItem);
            }
        }

        return view;
    }
}
