/*
 * Holds an album playlist and its serialization. toJson and fromJson map every field to and from
 * one JSON object. PlaylistLoader reads or writes that object in a private file, adding
 * timestampMillis, and lets another thread cancel through its volatile state. PlaylistExpander is
 * a Playlist that collects tracks from parallel arrays and, through build, hands out a plain
 * Playlist copy.
 */
package com.nordeto.tfboysmusicalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An album's playlist: its tracks, the fields that describe it and the state of its playback.
 * PlaylistLoader keeps it as one JSON object in a file among the app's private files.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public int year;
    public String author;
    public String coverArt;
    public String category;
    public String fileSource;
    public String descriptionSource;
    public String titleSource;
    public String typeSource;
    public int currentIndex;
    public long currentPosition;
    /**
     * Null when the playlist has no id list; toJson then omits the key.
     */
    public String[] trackIds;
    public int repeatMode;
    /**
     * The list is final, but its contents change: PlaylistExpander.expand appends to it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** A copy of the given playlist's id, title, fields and tracks. */
    private Playlist(Playlist from) {
        // The copy gets its own tracks list but shares the AudioItem objects and the trackIds
        // array.
        this(from.id, from.title);
        description = from.description;
        album = from.album;
        artist = from.artist;
        genre = from.genre;
        year = from.year;
        author = from.author;
        coverArt = from.coverArt;
        category = from.category;
        fileSource = from.fileSource;
        descriptionSource = from.descriptionSource;
        titleSource = from.titleSource;
        typeSource = from.typeSource;
        currentIndex = from.currentIndex;
        currentPosition = from.currentPosition;
        trackIds = from.trackIds;
        repeatMode = from.repeatMode;
        tracks.addAll(from.tracks);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject().put("path", track.path).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        // org.json drops a key whose value is null, so unset String fields are absent from the
        // output and fromJson's optString(…, null) restores them as null.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("genre", genre).put("year", year)
                .put("author", author).put("coverArt", coverArt).put("category", category)
                .put("fileSource", fileSource).put("descriptionSource", descriptionSource)
                .put("titleSource", titleSource).put("typeSource", typeSource)
                .put("currentIndex", currentIndex).put("currentPosition", currentPosition)
                .put("trackIds", trackIds == null ? null : new JSONArray(Arrays.asList(trackIds)))
                .put("repeatMode", repeatMode).put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // A missing id or title yields null.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.description = json.optString("description", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.genre = json.optString("genre", null);
        // year, currentIndex, currentPosition, repeatMode and tracks are required; a missing one
        // throws JSONException, which load turns into IOException.
        playlist.year = json.getInt("year");
        playlist.author = json.optString("author", null);
        playlist.coverArt = json.optString("coverArt", null);
        playlist.category = json.optString("category", null);
        playlist.fileSource = json.optString("fileSource", null);
        playlist.descriptionSource = json.optString("descriptionSource", null);
        playlist.titleSource = json.optString("titleSource", null);
        playlist.typeSource = json.optString("typeSource", null);
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getLong("currentPosition");
        // Absent trackIds leaves the field null rather than an empty array.
        JSONArray ids = json.optJSONArray("trackIds");
        if (ids != null) {
            playlist.trackIds = new String[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                playlist.trackIds[i] = ids.getString(i);
            }
        }
        playlist.repeatMode = json.getInt("repeatMode");
        JSONArray items = json.getJSONArray("tracks");
        // An empty tracks array gives a playlist with no tracks.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                    item.optString("description", null), item.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Loads a playlist from a private file, or saves one there with the time of saving. The
     * playlist managers set state to CANCELLED from another thread, and a load then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, as read back by load. */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked between 8192-byte blocks.
                for (int n = in.read(buffer); n > 0 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load keeps the previous playlist and timestamp, and the finally
                // block leaves state CANCELLED because it only changes LOADING.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without timestampMillis throws, so it counts as holding no playlist.
                timestampMillis = json.getLong("timestampMillis");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Only JSON errors are wrapped; the FileNotFoundException from openFileInput
                // passes through unchanged, since it is already an IOException.
                throw new IOException(e);
            } finally {
                // Any exit that reached neither DONE nor CANCELLED, such as a thrown exception,
                // leaves FAILED.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken before writing, so timestampMillis holds this attempt's time even when the
                // write then fails.
                timestampMillis = System.currentTimeMillis();
                // Needs the playlist given to the one-argument constructor; the no-argument loader
                // has none until load succeeds.
                out.write(playlist.toJson().put("timestampMillis", timestampMillis).toString()
                        .getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // A thrown write or JSON error turns SAVING into FAILED.
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Null until a load reaches DONE, unless a playlist was given to the constructor.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // True only during load or save; PENDING, DONE, FAILED and CANCELLED all return false.
            return isLoading() || isSaving();
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Makes a new playlist with the given id and title, the fields set on this expander and one
     * track for each index of the arrays given to expand. cancel() stops an expansion under way.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Only read and written inside synchronized methods, so a cancel from another thread is
         * seen by the expand loop.
         */
        private ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files. Each call
         * appends, so expanding twice doubles the tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(ExpanderState.RUNNING);
            // Cancellation is checked before each track; tracks added before the cancel stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this even when cancelled, so callers must check isCancelled.
            moveTo(ExpanderState.DONE);
            return this;
        }

        public Playlist build() {
            // The result is a plain Playlist with its own tracks list, so later expands do not
            // change it.
            return new Playlist(this);
        }

        /** A cancelled expander stays cancelled. */
        private synchronized void moveTo(ExpanderState next) {
            // Keeps cancel from being undone by expand's moves to RUNNING and DONE.
            if (state != ExpanderState.CANCELLED) {
                state = next;
            }
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
