package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * Receives the tags read by AssetInfoTask or ItemInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the file's tags, or null when it has none or cannot be read.
     */
    void onTrackInfo(TrackInfo info);
}
