/*
 * Names the states a playlist can be in while it is loaded, expanded or saved, plus unknown, stale
 * and not-found outcomes.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

/**
 * The status of the playlist, as Audio468339_PlaylistManager stores it (by name) and broadcasts it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
