/*
 * Keeps per-track CacheItem records in memory and round-trips them through one UTF-8 JSON object
 * keyed by track. Reads hand back a shared empty item for unknown keys, while every setter goes
 * through obtain, which creates the item on first write. setStatus and setDownloaded notify
 * statusListener only on a real change, and readFrom's maps start with no listeners.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: a CacheItem per key (the track's uri). The service and
 * the loader, saver and updater threads share it, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /** A map that holds nothing; it is never given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheDeleteListener deleteListener;
    public CacheHelper.CacheStatusListener statusListener;

    /**
     * A ConcurrentHashMap throws on a null key, which is why hasItem and getItem test key first;
     * the setters need a non-null key.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Adds the other map's entries; they replace this map's entries of the same key. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so afterwards both maps share the same CacheItem objects, and
        // the copy is not atomic to concurrent readers.
        items.putAll(other.items);
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Unknown or null keys get CacheItem.empty() rather than null, so the getters can read its
        // fields without a check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // Comparing first means a repeated call, such as setting DOWNLOADED twice, fires the
        // listener once.
        if (item.state != status) {
            item.state = status;
            fireStatusChanged(key, item);
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            fireStatusChanged(key, item);
        }
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** The cache directory: the app's cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elmemex.dev.momolandfullsongfree.mp3/cache/audio").getPath();
    }

    /** A path in getDirectory() named after the uri, keeping the uri's file extension. */
    public String createPath(String uri) {
        // Example: a last segment of song.mp3 gives dot 4 and extension .mp3; x.tar.gz keeps only
        // .gz, and a segment with no dot, or a uri with no path, gives no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so a given uri maps to the same file
        // name on every call.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
    }

    public void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** The cached file of key, "" when unknown. */
    public String getPath(String key) {
        return getItem(key).fileName;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void fireStatusChanged(String key, CacheItem item) {
        if (statusListener != null) {
            // Passes the item's state even when only downloaded changed.
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /** Reads a map written by writeTo; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // An empty file, or text that is not a JSON object, throws JSONException here.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException on an unknown name and each get throws
            // JSONException on a missing field, so one bad entry fails the whole read.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the format readFrom parses; iterating the concurrent map while other threads write is
     * allowed but may miss their latest changes.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        // The JSON is built before the stream opens, so a JSONException leaves the old file as it
        // was; opening the stream replaces the file's contents.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
