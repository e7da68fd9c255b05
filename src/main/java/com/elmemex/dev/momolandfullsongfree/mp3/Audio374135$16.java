package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374135$16
    implements StreamInfoTask.Listener
{
    final Audio374135 audio;

    Audio374135$16(final Audio374135 activity,
                   final AudioItem item)
    {
        super();
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final DownloadResult result)
    {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int status)
    {
        // The page text is kept only for status codes -3 and -1. Other status updates leave
        // lastHtml unchanged.
        if ((status == -3)
            || (status == -1))
        {
            this.audio.lastHtml = html;
        }
    }

    final AudioItem item;
}
