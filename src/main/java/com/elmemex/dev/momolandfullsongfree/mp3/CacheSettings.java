package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.Environment;

/**
 * When the download cache may be used.
 */
public class CacheSettings {
    /** External storage, where the cache lives, is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only is unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are sent again. No setting turns this off in this app. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
