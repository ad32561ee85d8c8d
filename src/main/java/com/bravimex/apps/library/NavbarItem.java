/*
 * Holds one navigation entry: its label, an icon name or drawable id, an optional colour, and a
 * tag that click handling matches on. It also carries the divider, ad and progress-meter flags
 * read when the list is displayed.
 */
package com.bravimex.apps.library;

public class NavbarItem {
    private String text;
    private String icon;
    private String tag;
    private String color;
    private int drawable;
    private boolean isDivider = false;
    private boolean isAd = false;
    private boolean useMeter = false;
    private int meterPercent = 0;

    public NavbarItem(String text, int drawable, String foregroundColor, String tag)
    {
        this.text = text;
        this.icon = null;
        this.color = foregroundColor;
        this.tag = tag;
        this.drawable = drawable;
    }

    /**
     * The icon name is resolved to a drawable id through IconSetter at construction, so
     * getDrawable returns an id from either constructor.
     */
    public NavbarItem(String text, String icon, String foregroundColor, String tag)
    {
        this.text = text;
        this.icon = icon;
        this.color = foregroundColor;
        this.tag = tag;

        drawable = IconSetter.GetIconResource(icon);
    }

    /**
     * useMeter only ever turns on. For example, calling setMeterPercent(30) and then
     * setMeterPercent(0) leaves the meter enabled at 0 percent.
     */
    public void setMeterPercent(int percent)
    {
        this.meterPercent = percent;
        if (percent > 0)
            useMeter = true;
    }

    public boolean getUsesMeter()
    {
        return this.useMeter;
    }

    public int getMeterPercent()
    {
        return this.meterPercent;
    }

    public void setIsAd(boolean isAd)
    {
        this.isAd = isAd;
    }

    public boolean getIsAd()
    {
        return this.isAd;
    }

    public String getIcon() { return this.icon; }

    public String getTag() { return this.tag; }

    public String getText() { return this.text; }

    public int getDrawable() {
        return this.drawable;
    }

    public String getColor()
    {
        return this.color;
    }

    public boolean getIsDivider() { return this.isDivider; }
    public void setIsDivider(boolean isDivider) { this.isDivider = isDivider; }
}
