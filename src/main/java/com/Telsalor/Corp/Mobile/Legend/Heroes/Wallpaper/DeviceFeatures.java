/*
 * Reads a framework boolean resource through the system Resources to tell whether wallpapers can
 * be set on this device.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.res.Resources;

public final class DeviceFeatures {
    private DeviceFeatures() {
    }

    /**
     * Whether this device lets no app set a wallpaper: the framework's config_enableWallpaperService
     * is off. Needs no Context, as it runs in field initialisers.
     */
    public static boolean isWallpaperDisabled() {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
        // An id of 0 means the resource does not exist, and that is treated as wallpapers being
        // allowed.
        return id != 0 && !system.getBoolean(id);
    }
}
