package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor (the current index), its shuffle and repeat modes and
 * the player state. Built by {@link PlaylistExpander} from the screen's resource arrays, written to
 * and read from a JSON file by {@link PlaylistLoader}.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Unique per screen (the asset folder when the builder gives none). */
    public String id;
    public String title;
    public String assetFolder;
    public String activityClassName;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Play order while shuffling: the item indices, current one first; made by shuffle(). */
    private int[] order;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets a valid index, or -1 for none; other values are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item, -1 if it is not in the list. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, -1 for none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order. At the start it wraps to the last
     * track unless repeat is OFF, where it stays on the first; with no current track it goes to the
     * first (OFF) or the last.
     */
    public void previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return;
        }
        int position = positionOf(currentIndex, playOrder) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    /**
     * Moves to the next track in play order (with no current track, the first). Past the last one
     * the list ends (index -1) when repeat is OFF; otherwise it starts over, reshuffled when
     * shuffling. A manual move leaves the track under ONE_TRACK too.
     */
    public void next(AdvanceReason reason) {
        int[] playOrder = playOrder();
        int position = positionOf(currentIndex, playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode == RepeatMode.OFF || playOrder.length == 0) {
                currentIndex = -1;
                return;
            }
            position = 0;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                shuffle();
                playOrder = order;
                position = playOrder.length > 1 ? 1 : 0;
            }
        }
        currentIndex = playOrder[position];
    }

    /** Draws a new random play order, the current track first, so all others play before it again. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            indices.remove(Integer.valueOf(currentIndex));
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int[] playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int index, int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id and the same track uris in the same order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)
                || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Debug hook the screens call before comparing lists; nothing to check. */
    public static void checkConsistency() {
    }

    /** True when the arrays hold a PLAYLIST entry, so the list must be expanded by the manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i].trim()) == TrackType.PLAYLIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding each PLAYLIST entry (an http(s)
     * M3U list) into its tracks. The fetching runs on the caller's thread (a manager's worker);
     * cancel() from another thread stops it.
     */
    public static class PlaylistExpander {
        public String assetFolder;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.TaskMode taskMode = PlaylistLoader.TaskMode.PENDING;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the entries of the parallel arrays; a PLAYLIST entry adds the tracks of its list. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            moveTo(PlaylistLoader.TaskMode.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.valueOf(types[i].trim());
                if (type == TrackType.PLAYLIST) {
                    expand(files[i], titles[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            moveTo(PlaylistLoader.TaskMode.FINISHED);
            return this;
        }

        /** Fetches an M3U list: #EXTINF titles, entries resolved against the list's URL. */
        private void expand(String listUri, String listTitle) {
            HttpURLConnection c = null;
            try {
                URL base = new URL(listUri);
                if (!base.getProtocol().startsWith("http")) {
                    throw new IOException("Not an http(s) playlist: " + listUri);
                }
                c = (HttpURLConnection) base.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                connection = c;
                if (isCancelled()) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + listUri);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String name = line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(new URL(base, line).toString(),
                                trackTitle != null ? trackTitle : name, listTitle, TrackType.AUDIO));
                        trackTitle = null;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A connection cut by cancel() may also end in a RuntimeException (JDK's client).
                if (!isCancelled()) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /** The playlist, or null when a list could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : assetFolder;
            playlist.title = title;
            playlist.assetFolder = assetFolder;
            playlist.activityClassName = activityClassName;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return taskMode == PlaylistLoader.TaskMode.PENDING;
        }

        public boolean isRunning() {
            return taskMode == PlaylistLoader.TaskMode.RUNNING;
        }

        public boolean isCancelled() {
            return taskMode == PlaylistLoader.TaskMode.CANCELLED;
        }

        /** Stops the expansion; a fetch in progress is cut off. */
        public void cancel() {
            taskMode = PlaylistLoader.TaskMode.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private synchronized void moveTo(PlaylistLoader.TaskMode mode) {
            if (taskMode != PlaylistLoader.TaskMode.CANCELLED) {
                taskMode = mode;
            }
        }
    }

    /**
     * Writes a playlist to a JSON file in getFilesDir() with the time of saving, and reads it back:
     * open() reads the file and its save time, read() makes the playlist. Setting taskMode to
     * CANCELLED stops a read (no result) or a write (nothing written, an IOException).
     */
    public static class PlaylistLoader {
        public enum TaskMode { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile TaskMode taskMode = TaskMode.PENDING;
        /** Milliseconds since the epoch when the file was written. */
        public long saveTime;

        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                saveTime = json.getLong("saveTime");
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
            moveTo(TaskMode.FINISHED);
        }

        /** The playlist of the opened file, or null when cancelled. */
        public Playlist read(Context context) throws IOException {
            if (!start()) {
                return null;
            }
            try {
                if (json == null) {
                    throw new IOException("No playlist file open");
                }
                Playlist result = new Playlist();
                result.id = string(json, "id");
                result.title = string(json, "title");
                result.assetFolder = string(json, "assetFolder");
                result.activityClassName = string(json, "activityClassName");
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), TrackType.valueOf(track.getString("trackType")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    result.items.add(item);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                moveTo(TaskMode.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Bad playlist file", e);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, with the current time as save time. */
        public void write(Context context, String fileName) throws IOException {
            try {
                if (!start()) {
                    throw new InterruptedIOException("Saving cancelled");
                }
                long now = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("saveTime", now);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("assetFolder", playlist.assetFolder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled");
                }
                try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(bytes);
                }
                saveTime = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            }
            moveTo(TaskMode.FINISHED);
        }

        public boolean isCancelled() {
            return taskMode == TaskMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return taskMode == TaskMode.PENDING;
        }

        public boolean isRunning() {
            return taskMode == TaskMode.RUNNING;
        }

        private synchronized boolean start() {
            if (taskMode == TaskMode.CANCELLED) {
                return false;
            }
            taskMode = TaskMode.RUNNING;
            return true;
        }

        private synchronized void moveTo(TaskMode mode) {
            if (taskMode != TaskMode.CANCELLED) {
                taskMode = mode;
            }
        }

        private static String string(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }
    }
}
