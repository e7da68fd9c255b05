package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
final class DownloadResult {
    /**
     * Counters all zero, so streamStatus also reads as offline, and the title is empty.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null is stored as "", so getSongTitle never gives null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The one "no status" result, given when the status could not be read. Callers compare it by
     * identity.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
