// Stand-in for the Facebook Audience Network SDK (not served here): a plain view whose loads fail with no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    // With no network there is no ad: the listener hears of the failure later, on the main thread.
    public void loadAd(final LoadConfig config) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                config.adListener.onError(AdView.this, new AdError("No fill"));
            }
        });
    }

    /**
     * Here this only cancels a pending failure callback; the real SDK also frees the ad view.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public class LoadConfigBuilder {

        private AdListener adListener;

        public LoadConfigBuilder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(adListener);
        }
    }

    public static class LoadConfig {

        private final AdListener adListener;

        private LoadConfig(AdListener adListener) {
            this.adListener = adListener;
        }
    }
}
