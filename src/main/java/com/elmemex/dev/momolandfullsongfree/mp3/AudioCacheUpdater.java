package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download finished for another cache file than the selected one.
 * KEY is marked downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map if
 * there is one, else the file itself), the file is written, and SAVED (with the request's extras,
 * so AUTOPLAY and AUTOPLAY_INTENT come back) or ERROR is broadcast. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The saver's notification under its own id, so the two services' foreground
            // notifications stay apart.
            startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // An unregistered map is read from its file, or started empty when there is none,
                // so the write keeps the file's other entries.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // On a registered map, these setters fire its status listener on this worker thread.
            cache.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so KEY, PATH and the file name come back as well.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
