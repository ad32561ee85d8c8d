package com.bravimex.apps.library;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One row of a NativeListDialog. The image is either a drawable resource or an image URL (a "data"
 * URI works too); the tag is what the dialog's listener reads back.
 */
public class NativeListItem {
    /**
     * Each constructor sets one image source. Passing a null URL to the URL constructor leaves
     * neither.
     */
    private int imageResourceId;
    private String imageURL;
    private String title;
    private String titleColor;
    private String description;
    private String status;
    private String statusColor;
    /**
     * The list is kept by reference, so later changes to it show in the row. It may be null.
     */
    private ArrayList<NativeListItemOverflow> overflowItems;
    private String tag;

    /**
     * Uses a drawable resource and leaves the image URL null. A resource id of 0 shows no image.
     */
    public NativeListItem(int imageResourceId, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflowItems, String tag)
    {
        this.imageResourceId = imageResourceId;
        this.title = title;
        this.titleColor = titleColor;
        this.description = description;
        this.status = status;
        this.statusColor = statusColor;
        this.overflowItems = overflowItems;
        this.tag = tag;
    }

    /**
     * Uses an image URL and leaves the resource id 0.
     */
    public NativeListItem(String imageURL, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflowItems, String tag)
    {
        // Chaining with 0 leaves no resource image, so the URL set next is the only image source.
        this(0, title, titleColor, description, status, statusColor, overflowItems, tag);
        this.imageURL = imageURL;
    }

    public int getImageResourceId() { return this.imageResourceId; }

    public String getImageURL() { return this.imageURL; }

    public String getTitle() { return this.title; }

    public String getTitleColor() { return this.titleColor; }

    public String getDescription() { return this.description; }

    public String getStatus() { return this.status; }

    public String getStatusColor() { return this.statusColor; }

    public ArrayList<NativeListItemOverflow> getOverflowItems() { return this.overflowItems; }

    public String getTag() { return this.tag; }

    // No constructor takes these, so every row has no drawable, full opacity and no progress bar.
    public Drawable getImageDrawable() { return null; }

    public float getOpacity() { return 1f; }

    public int getProgressPercent() { return 0; }
}
