package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * One entry of an AudioCacheMap: the state of a track's download and the file it went to.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * empty() hands out this one shared instance; its fields are public, so a caller that writes
     * to it changes it for every other caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The path of the cached file, "" if none. */
    public String fileName = "";
    public int progress;

    /** The item of a key no map holds. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
