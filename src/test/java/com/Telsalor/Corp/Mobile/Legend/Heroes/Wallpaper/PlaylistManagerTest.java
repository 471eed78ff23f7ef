/*
 * Drives Audio468339_PlaylistManager by calling onHandleIntent directly with action intents, then
 * checks the local broadcasts it sends back, its status and the static current playlist. setUp
 * clears that static playlist, because it outlives each test, and registers a receiver for the
 * five broadcast actions. handle() turns one request into a list of "NAME STATUS" strings, so each
 * test compares whole broadcast sequences, including their order.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audio468339_PlaylistManager.getActionPrefix();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Audio468339_PlaylistManager manager;

    @Before
    public void setUp() {
        Audio468339_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio468339_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one request and returns "BROADCAST STATUS" for each broadcast it sent. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // until it is idled.
        shadowOf(getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            // Stripping prefix + "broadcast." leaves the short name; a missing status extra
            // concatenates as "null", giving e.g. "PLAYLIST_SAVED null".
            result.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()) + " "
                    + broadcast.getStringExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_STATUS));
        }
        return result;
    }

    private static Intent request(String action, String filename) {
        return new Intent(PREFIX + "action." + action)
                .putExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> result = new ArrayList<String>();
        for (Playlist.Track track : playlist.tracks) {
            // Joining all four fields lets list equality compare whole tracks in order.
            result.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return result;
    }

    private static Playlist twoTracks() {
        // The arrays are parallel by index: track 0 is a.mp3|A|first|mp3, track 1
        // b.ogg|B|second|ogg, under id "pl-1".
        return new PlaylistExpander("pl-1", "assets").expand(new String[] {"a.mp3", "b.ogg"},
                new String[] {"A", "B"}, new String[] {"first", "second"},
                new String[] {"mp3", "ogg"}).build();
    }

    private void save(String filename) {
        Audio468339_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals(List.of("PLAYLIST_SAVED null"), handle(request("SAVE", filename)));
        // Clearing after the save means a later load can only restore the playlist by reading the
        // file.
        Audio468339_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist() {
        save("list.bin");
        assertEquals(PlaylistStatus.SAVED, Audio468339_PlaylistManager.getStatus(manager));

        assertEquals(List.of("PLAYLIST_LOADED null"),
                handle(Audio468339_PlaylistManager.createLoadIntent(manager, "list.bin")));
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_ID));
        // A successful load moves the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio468339_PlaylistManager.getStatus(manager));
        assertEquals(tracks(twoTracks()), tracks(Audio468339_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws IOException {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(Audio468339_PlaylistManager.createLoadIntent(manager, "missing.bin")));

        save("old.bin");
        // The file starts with the time it was written: stamp it two days back. Without the max
        // age extra the one-day default applies.
        try (RandomAccessFile file = new RandomAccessFile(manager.getFileStreamPath("old.bin"), "rw")) {
            // Writing at offset 0 overwrites only the first eight bytes, setting the stamp
            // 172,800,000 ms (48 hours) back, beyond the 24-hour default.
            file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        }
        // request() carries no max-age extra, unlike createLoadIntent.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(request("LOAD", "old.bin")));

        // An empty filename is reported as ERROR_LOADING rather than NOT_FOUND, and no playlist is
        // set.
        assertEquals(List.of("ERROR ERROR_LOADING"), handle(request("LOAD", "")));
        assertNull(Audio468339_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheTracksOfTheStringArraysAndSaves() {
        // The app has no string arrays of its own: two framework arrays of eight items stand in.
        Audio468339_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Files and descriptions come from one array and titles and track types from the other, so
        // track i should read files[i]|titles[i]|files[i]|titles[i].
        Intent expand = request("EXPAND", "expanded.bin")
                .putExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID, android.R.array.imProtocols)
                .putExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID, android.R.array.imProtocols)
                .putExtra(Audio468339_PlaylistManager.EXTRA_EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING, true);

        // With the save flag set, EXPANDED comes first and SAVED second.
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), handle(expand));
        // The expanded playlist keeps the id of the current one.
        assertEquals("pl-1", broadcasts.get(0).getStringExtra(Audio468339_PlaylistManager.EXTRA_PLAYLIST_ID));
        Resources resources = manager.getResources();
        String[] files = resources.getStringArray(android.R.array.phoneTypes);
        String[] titles = resources.getStringArray(android.R.array.imProtocols);
        // Only the eight array tracks are expected, so a.mp3 and b.ogg from twoTracks() must not
        // remain in the result.
        assertEquals(8, files.length);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            expected.add(files[i] + "|" + titles[i] + "|" + files[i] + "|" + titles[i]);
        }
        assertEquals(expected, tracks(Audio468339_PlaylistManager.getCurrentPlaylist()));
        // AudioService.expandedPlaylist must hold the same tracks as the current playlist.
        assertEquals(expected, tracks(AudioService.expandedPlaylist));
        assertTrue(manager.getFileStreamPath("expanded.bin").length() > 0);
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // setUp left no current playlist, so expansion fails before any save.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(request("EXPAND", "expanded.bin")));
    }

    @Test
    public void expandAfterCancelSendsOneCancelledError() {
        // Sending CANCEL through onStartCommand with start id 1 marks cancellation before the
        // request runs.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Audio468339_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Only one broadcast is expected: no EXPANDED and no SAVED follow the cancelled error.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(request("EXPAND", "expanded.bin")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio468339_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadAfterCancelIsCancelled() {
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // Saves do not check the cancel, loads do.
        save("list.bin");
        assertEquals(List.of("ERROR CANCELLED_LOADING"),
                handle(Audio468339_PlaylistManager.createLoadIntent(manager, "list.bin")));
        // A cancelled load leaves the current playlist unset even though the file exists.
        assertNull(Audio468339_PlaylistManager.getCurrentPlaylist());
    }
}
