/*
 * Turns an opened asset descriptor into a TrackInfo in the task's background step and passes it to
 * the callback in onPostExecute. A file the retriever cannot read gives null, and the finally
 * block releases the retriever and closes the descriptor on every path.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and closes its descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever reads only the descriptor's byte range, from its start offset for its
            // length, because an asset descriptor can point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: no tags.
            return null;
        } finally {
            // Release and close each have their own try block, so an error in one does not skip
            // the other.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
