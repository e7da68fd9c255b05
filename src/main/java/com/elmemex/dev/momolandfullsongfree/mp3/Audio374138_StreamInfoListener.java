/*
 * Passes a stream-info result for one audio item to the activity's onTrackInfoResult. On error
 * code -3 or -1 it stores the failing uri in the activity's lastBadHtml.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374138_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio374138 outer;
    final AudioItem item;

    Audio374138_StreamInfoListener(Audio374138 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(DownloadResult streamInfo) {
        // The item captured at construction is passed back together with the result.
        outer.onTrackInfoResult(item, streamInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri; all other error codes are ignored.
        if ((code != -3) && (code != -1)) {
            return;
        }
        outer.lastBadHtml = uri;
    }
}
