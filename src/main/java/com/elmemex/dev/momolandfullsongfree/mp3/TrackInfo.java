package com.elmemex.dev.momolandfullsongfree.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A missing tag is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set; null when the file has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the file lacks.
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // With no tags at all, callers need a single null check instead of four.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
