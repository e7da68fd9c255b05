/*
 * Works on IntentService's single worker thread, one intent at a time, so loads queue up rather
 * than overlap; the outcome word, chosen by what readFrom throws, becomes the suffix of the
 * broadcast action.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files) into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action PREFIX +
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false and is only echoed back, for the receiver to act on.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
