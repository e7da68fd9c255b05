/*
 * Writes an in-memory cache map to disk on IntentService's worker thread and reports the result by
 * local broadcast. onStartCommand puts the service in the foreground before the intent is queued,
 * and onHandleIntent then looks the map up by file name, writes it and broadcasts.
 * savingNotification is static so AudioCacheUpdater can show the same notification.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file being written, in AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        // setOnlyAlertOnce keeps a repost under the same id from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8 and later a service started in the foreground must call startForeground
        // soon, so it happens here rather than on the worker thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Returns null when nothing is registered under filename; that case reports ERROR and
        // leaves the file alone.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
