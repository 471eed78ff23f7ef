/*
 * Keeps the last playlist passed to each hook in a volatile static field, so a reader on another
 * thread sees the newest reference; each call replaces the one before.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

/**
 * Stand-in: the music service itself is not in this commit and nothing starts one. Only the two
 * static hooks that Audio468339_PlaylistManager calls are here; they keep the playlist handed to them.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
