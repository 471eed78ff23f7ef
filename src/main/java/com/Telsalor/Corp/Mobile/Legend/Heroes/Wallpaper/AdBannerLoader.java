/*
 * Gives screens one static call to request a banner for a layout and placement; the method body is
 * empty, so the call changes nothing.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner service, which this project does not rebuild: it loads no ad and
 * leaves the ad layout empty.
 */
public final class AdBannerLoader {
    private AdBannerLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }
}
