/*
 * Static helpers for the set-wallpaper flow: they check whether shared storage is mounted so a
 * copy can be made, and whether the system picker is available. They also take a file's extension
 * for naming that copy, and open the system picker. Callers test isChooserSupported or
 * hasFallbackChooser to choose which path to start.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    // The set-as chooser needs a copy in Pictures, so shared storage must be mounted.
    public static boolean isChooserSupported() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The system's wallpaper picker is there wherever its wallpaper service runs.
    public static boolean hasFallbackChooser() {
        return !DeviceFeatures.isWallpaperDisabled();
    }

    // The name's extension with its dot ("hero.png" gives ".png"), or ".jpg" for a null name or
    // one without a dot.
    public static String fileExtension(String name) {
        // lastIndexOf picks the final dot, so "a.b.png" gives ".png", and a name ending in a dot
        // gives just ".".
        return name == null || name.lastIndexOf('.') < 0 ? ".jpg" : name.substring(name.lastIndexOf('.'));
    }

    // Opens the system's own wallpaper picker, for when no app takes the set-as chooser.
    public static void showFallbackChooser(Context context) {
        context.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
