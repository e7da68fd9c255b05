package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * What a holder of a download cache lets its callers change per item (AudioCacheService).
 */
public interface CacheHelper {
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    /**
     * Called with one item's key and its new state.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
