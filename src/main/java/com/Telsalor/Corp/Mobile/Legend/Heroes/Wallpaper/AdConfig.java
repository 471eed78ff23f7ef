/*
 * Holds the AdPlacement kinds that screens pass to AdBannerLoader.loadAd.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT,
        BANNER
    }
}
