/*
 * Keeps one process-wide map from asset path to caption visibility, created on the first
 * getInstance. Entries live only in memory for the life of the process, and a path that was never
 * stored falls back to the caller's default.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per photo asset path, whether its caption is shown, so a page the fragment manager
 * re-creates shows the caption state it last had.
 */
public class PhotoCaptionStore {
    private static PhotoCaptionStore instance;

    private final Map<String, Boolean> captionsVisible = new HashMap<String, Boolean>();

    /**
     * The context argument is not used.
     */
    public static PhotoCaptionStore getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoCaptionStore();
        }
        return instance;
    }

    public boolean isCaptionsVisible(String assetPath, boolean defaultVisible) {
        Boolean visible = captionsVisible.get(assetPath);
        return visible != null ? visible : defaultVisible;
    }

    public void setCaptionsVisible(String assetPath, boolean visible) {
        captionsVisible.put(assetPath, visible);
    }
}
