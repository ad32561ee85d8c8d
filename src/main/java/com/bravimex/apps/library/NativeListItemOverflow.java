package com.bravimex.apps.library;

/**
 * One entry of a NativeListItem's overflow strip: an icon (URL or drawable resource) between a pre
 * and a post text.
 */
public class NativeListItemOverflow {
    private String preText;
    private String postText;
    private String textColor;
    private String iconUrl;
    private int iconResource;

    /**
     * Both icon sources are stored as given. Nothing here stops a caller from setting both or
     * neither.
     */
    public NativeListItemOverflow(String preText, String postText, String textColor, String iconUrl, int iconResource)
    {
        this.preText = preText;
        this.postText = postText;
        this.textColor = textColor;
        this.iconUrl = iconUrl;
        this.iconResource = iconResource;
    }

    public String getPreText() { return this.preText; }

    public String getPostText() { return this.postText; }

    public String getTextColor() { return this.textColor; }

    public String getIconUrl() { return this.iconUrl; }

    public int getIconResource() { return this.iconResource; }
}
