/*
 * Models a playlist in three forms that copy into one another: Playlist itself, PlaylistFile,
 * which reads and writes it as a binary record in the app's private files, and PlaylistExpander,
 * which builds one from parallel arrays. Copying between forms uses addAll, so the Track objects
 * are shared while each form has its own list. PlaylistFile and PlaylistExpander each let another
 * thread request cancellation, and they check for it once per track.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the music wallpaper Audio468339: its id, source, attributes, flags, options,
 * properties and tracks.
 */
public class Playlist {
    final String id;
    final String source;
    int attributes;
    int flags;
    int options;
    String properties = "";
    final List<Track> tracks = new ArrayList<Track>();

    /**
     * Private, so a Playlist is made only from a PlaylistFile or by PlaylistExpander.build.
     */
    private Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }

    /**
     * Makes a playlist from a file that was read.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // The context parameter is not used. The id and source go through the private constructor,
        // and the other fields are copied after it.
        this(playlistFile.id, playlistFile.source);
        attributes = playlistFile.attributes;
        flags = playlistFile.flags;
        options = playlistFile.options;
        properties = playlistFile.properties;
        // The list is copied but the Track objects are shared; their fields are final, so sharing
        // them is fine.
        tracks.addAll(playlistFile.tracks);
    }

    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        /**
         * Each string is later written with writeUTF, so none may be null when the playlist is
         * saved.
         */
        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist as it is stored in the app's private files: the time it was written, then the
     * playlist, written with DataOutput and read with DataInput.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            NEW, LOADING, LOADED, SAVING, SAVED, CANCELLING, CANCELLED, FAILED
        }

        /**
         * volatile, so one thread can set CANCELLING while another is reading and the reader sees
         * it before the next track.
         */
        volatile PlaylistFileState state = PlaylistFileState.NEW;
        /**
         * Milliseconds since the epoch, set when the file is written; it stays 0 for a file that
         * was never written or read.
         */
        long timestamp;
        String id;
        String source;
        int attributes;
        int flags;
        int options;
        String properties = "";
        final List<Track> tracks = new ArrayList<Track>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            source = playlist.source;
            attributes = playlist.attributes;
            flags = playlist.flags;
            options = playlist.options;
            properties = playlist.properties;
            tracks.addAll(playlist.tracks);
        }

        /**
         * Reads the app's private file of this name; FileNotFoundException when there is none.
         * Stops once state turns CANCELLING.
         */
        void readPlaylistFile(Context context, String filename) throws IOException {
            // The field order must match writePlaylistFile exactly: a long timestamp, UTF id and
            // source, three ints, UTF properties, an int count, then four UTF strings per track.
            state = PlaylistFileState.LOADING;
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                timestamp = dis.readLong();
                id = dis.readUTF();
                source = dis.readUTF();
                attributes = dis.readInt();
                flags = dis.readInt();
                options = dis.readInt();
                properties = dis.readUTF();
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    // Checked before each track, not before the header, so a cancelled read keeps
                    // the header and the tracks read so far and ends CANCELLED instead of LOADED.
                    if (state == PlaylistFileState.CANCELLING) {
                        state = PlaylistFileState.CANCELLED;
                        return;
                    }
                    tracks.add(new Track(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                state = PlaylistFileState.LOADED;
            } catch (IOException iOException) {
                // Also covers FileNotFoundException, which is an IOException; the state becomes
                // FAILED and the exception is rethrown to the caller.
                state = PlaylistFileState.FAILED;
                throw iOException;
            } finally {
                // dis stays null if openFileInput throws, and close is then skipped.
                if (dis != null) {
                    dis.close();
                }
            }
        }

        /**
         * Writes the playlist, stamped with the time now.
         */
        void writePlaylistFile(DataOutputStream dos) throws IOException {
            // The caller owns the stream: it is neither flushed nor closed here, and the timestamp
            // is updated even if a later write fails.
            timestamp = System.currentTimeMillis();
            dos.writeLong(timestamp);
            dos.writeUTF(id);
            dos.writeUTF(source);
            dos.writeInt(attributes);
            dos.writeInt(flags);
            dos.writeInt(options);
            dos.writeUTF(properties);
            // This count is what readPlaylistFile loops over when it reads the tracks back.
            dos.writeInt(tracks.size());
            for (Track track : tracks) {
                dos.writeUTF(track.file);
                dos.writeUTF(track.title);
                dos.writeUTF(track.description);
                dos.writeUTF(track.trackType);
            }
        }

        boolean isCancelled() {
            // True both while a cancel is being requested and after the read has stopped.
            return (state == PlaylistFileState.CANCELLING) || (state == PlaylistFileState.CANCELLED);
        }
    }

    /**
     * Builds a playlist from the parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        // PAUSING and PAUSED are the states in which the manager's onDestroy cancels an expansion;
        // nothing in this commit pauses one.
        public enum State {
            READY, EXPANDING, PAUSING, PAUSED, CANCELLED, EXPANDED
        }

        final String id;
        final String source;
        int attributes;
        int flags;
        int options;
        String properties = "";
        volatile State state = State.READY;
        /**
         * Kept apart from state: cancel sets only this flag, and expand turns it into the
         * CANCELLED state at its next check.
         */
        private volatile boolean cancelled;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds a track for each file, stopping once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.EXPANDING;
            // All four arrays are indexed by position in files, so each must be at least
            // files.length long; with three files and two titles, the third track throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel made before expand starts gives no tracks
                // and the CANCELLED state.
                if (cancelled) {
                    state = State.CANCELLED;
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.EXPANDED;
            // Returns itself, so build can be chained onto expand.
            return this;
        }

        /**
         * Copies the header and the tracks collected so far, so a cancelled expansion still builds
         * a partial playlist, and later changes to the expander do not reach it.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, source);
            playlist.attributes = attributes;
            playlist.flags = flags;
            playlist.options = options;
            playlist.properties = properties;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
