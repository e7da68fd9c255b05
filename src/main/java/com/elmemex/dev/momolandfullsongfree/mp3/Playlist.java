package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.Context;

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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Built by PlaylistBuilder, saved and read by
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Stable for every rebuild of one activity's list, so isSame survives refresh and expand. */
    public String id;
    public String name;
    /** The assets sub-folder of the isAsset() items. */
    public String folder;
    public String description;
    public String info;
    public String author;
    public String version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item; setCurrentIndex keeps it in range or -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public int size() {
        return items.size();
    }

    public boolean isSame(Playlist other) {
        // A null id is never the same as anything, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compared pairwise, so the same items in another order are not the same order.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the items in random order; the current item stays the current one. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // indexOf finds the first equal item after shuffling; that one becomes current.
        currentIndex = current == null ? -1 : items.indexOf(current);
    }

    /** Run before isEqualTo; there is no comparison cache to reset. */
    public static void syncState() {
    }

    /** The same object, or the same id with the same items in the same order. */
    public boolean isEqualTo(Object o) {
        // With a null id only the very same object is equal.
        return o == this || (o instanceof Playlist && isSame((Playlist) o) && hasSameOrder((Playlist) o));
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even when nothing is current.
        return currentIndex != -1 && currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Back one track; at the first one it wraps to the last unless repeat is OFF. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            // From -1 (none) this goes to 0 with repeat OFF, else to the last track. An empty list
            // stays unchanged.
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
    }

    /** On one track; at the last one it wraps to the first unless repeat is OFF. */
    public void next(AdvanceReason reason) {
        // From -1 this moves to 0. At the last track only OFF stops; ONE_TRACK wraps to the first
        // like ALL_TRACKS.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        }
    }

    /** True when an entry is of type playlist, which the manager expands on its worker thread. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        // True as soon as one type word maps to PLAYLIST.
        for (String type : context.getResources().getStringArray(typesArr)) {
            if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static class PlaylistBuilder {
        /** The screens build a list before any manager expands one; .m3u assets are read through it. */
        private static Context appContext;

        private final String id;
        public String name;
        public PlaylistSource source;
        public String ownerClassName;
        public String description;
        public String info;
        public String author;
        public String version;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /** Polled on the worker thread; cancel comes from the main thread. */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.IDLE;
        private volatile boolean cancelled;
        /**
         * One unreadable playlist entry makes build() give null, whatever else was read.
         */
        private boolean failed;

        /** The activity's own list; its id is ownerClassName + name. */
        public PlaylistBuilder(Context context) {
            // id stays null, so build() makes it ownerClassName + "/" + name; name must be set
            // before build.
            this(null, null);
            appContext = context.getApplicationContext();
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four string arrays; synchronous. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Runs on the worker thread: a playlist entry (.m3u in the assets folder name/file, or an
         * http uri) is read and its entries put in its place. Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.STARTED;
            // A cancel stops before the next entry; the items added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                state = PlaylistLoader.State.RUNNING;
                AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        addM3u(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // The four arrays are read by the same index, so each must be at least as long
                    // as files.
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // DONE also after a cancel or a failed entry; with no files the state goes straight
            // from STARTED to DONE.
            state = PlaylistLoader.State.DONE;
            return this;
        }

        private void addM3u(String file) throws IOException {
            // Any entry starting with "http", https too, is fetched; the rest is read from assets
            // at name/file, e.g. rock/list.m3u.
            boolean remote = file.startsWith("http");
            InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(name + "/" + file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                int seconds = 0;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // The line must hold a comma and an integer length, else parsing throws.
                    // "#EXTINF:-1,Live" gives seconds -1 and title "Live".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        seconds = Integer.parseInt(line.substring(8, comma).trim());
                        title = line.substring(comma + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // http entries of length -1 are live STREAMs, other http entries REMOTE; a
                        // relative entry is REMOTE in a fetched list and a FILE in an asset one.
                        AudioItem.Type type = line.startsWith("http")
                                ? (seconds == -1 ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE)
                                : remote ? AudioItem.Type.REMOTE : AudioItem.Type.FILE;
                        // Relative lines of a fetched list resolve against its url: b.mp3 in
                        // .../a/list.m3u becomes .../a/b.mp3. Absolute lines stay as they are.
                        String uri = remote && type == AudioItem.Type.REMOTE ? new URL(new URL(file), line).toString() : line;
                        // Without #EXTINF the uri line is also the title.
                        items.add(new AudioItem(title != null ? title : line, "", uri, type));
                        // Reset so an #EXTINF applies only to the entry right after it.
                        title = null;
                        seconds = 0;
                    }
                }
            }
        }

        /** Null when a playlist entry could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : ownerClassName + "/" + name, name);
            // The list's name is also the assets folder its .m3u entries were read from.
            playlist.folder = name;
            playlist.description = description;
            playlist.info = info;
            playlist.author = author;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built list has no current item (index -1).
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /** Saves a playlist as JSON in the app's files, or reads one back, with its save time. */
    public static class PlaylistLoader {

        public enum State { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread; load and save poll it. */
        public volatile State state = State.IDLE;
        /** Save time, epoch ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist fails. */
        public void load(Context context, String file) throws IOException {
            state = State.STARTED;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Cancel is polled per 8 KB read.
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load keeps no playlist and leaves state CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, shuffleMode, repeatMode, items, each item's uri and type, and timestamp are
                // required; without one the load fails. A null field is not written by save, as
                // put with null removes the key, so optString's null fallback brings it back.
                Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.info = json.optString("info", null);
                p.author = json.optString("author", null);
                p.version = json.optString("version", null);
                // An unknown name throws IllegalArgumentException, caught below as a failed load.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel between items drops the list read so far.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    state = State.RUNNING;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // timestamp and playlist change only once every item is read.
                timestamp = json.getLong("timestamp");
                playlist = p;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // A cancel that came during parsing stays CANCELLED rather than FAILED.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
            }
        }

        /** The list load read; null when none was read. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the JSON with the save time; a cancel before writing throws, leaving the file. */
        public void save(Context context, String file) throws IOException {
            // Needs the list given to the constructor.
            state = State.STARTED;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("info", playlist.info);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    if (state == State.CANCELLED) {
                        // Thrown before the file is opened, so state stays CANCELLED and the old
                        // file is left as it was.
                        throw new InterruptedIOException("save cancelled");
                    }
                    state = State.RUNNING;
                    array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                json.put("items", array);
                // Taken just before writing and stored in the file; load reads it back into
                // timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
