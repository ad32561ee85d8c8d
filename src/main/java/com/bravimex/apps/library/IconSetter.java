package com.bravimex.apps.library;

public class IconSetter {

    /**
     * Maps a drawer icon name to its drawable. Any other name, a URL or an asset file name among
     * them, gives 0 (no drawable).
     */
    public static int GetIconResource(String name) {
        // A null name throws NullPointerException from the switch instead of giving 0.
        switch (name) {
            case "share": return R.drawable.ic_nav_share;
            case "sponsor": return R.drawable.ic_nav_sponsor;
            case "feedback": return R.drawable.ic_nav_feedback;
            case "info": return R.drawable.ic_nav_info;
            case "premium": return R.drawable.ic_nav_premium;
            case "lock": return R.drawable.ic_nav_lock;
            case "shop": return R.drawable.ic_nav_shop;
            default: return 0;
        }
    }
}
