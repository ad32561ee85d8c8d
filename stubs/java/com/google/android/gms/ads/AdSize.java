// Stand-in for the Google Mobile Ads SDK (not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int widthInDp;
    private final int heightInDp;

    private AdSize(int widthInDp, int heightInDp) {
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthInDp) {
        // Height is fixed at 50 dp here; the real SDK sizes it per device.
        return new AdSize(widthInDp, 50);
    }
}
