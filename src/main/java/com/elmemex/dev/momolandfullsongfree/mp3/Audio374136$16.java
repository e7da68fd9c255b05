package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * Listener class for Download that contains actions to take on class
 * Audio374136 depending on what Download returns
 */
final class Audio374136$16 implements StreamInfoTask.Listener {
    /*
     * The enclosing Audio374136 object
     */
    final Audio374136 audio;

    /*
     * The AudioItem the download is made for
     */
    final AudioItem item;

    Audio374136$16(Audio374136 audio375136, AudioItem audioitem) {
        audio = audio375136;
        item = audioitem;
    }

    /*
     * When Download finishes for item, use the download result to decide what to do next
     * @param DownloadResult
     */
    @Override
    public final void onStreamInfo(DownloadResult result) {
        audio.decideNextStepForDownload(item, result);
    }

    /*
     * Keeps the message only for the error codes -3 and -1
     */
    @Override
    public final void onError(String s, int i) {
        // Codes other than -3 and -1 are dropped. Only these two keep their message as
        // lastBadHtml.
        if (i != -3 && i != -1)
            return;
        audio.lastBadHtml = s;
    }
}
