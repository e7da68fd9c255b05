package com.elmemex.dev.momolandfullsongfree.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its uri.
 */
final class ItemInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form of setDataSource takes request headers; none are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a file the retriever can read: no tags.
            return null;
        } finally {
            try {
                // release declares IOException; catching it here keeps the tags or null from the
                // try as the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Null when the tags could not be read.
        callback.onTrackInfo(info);
    }
}
