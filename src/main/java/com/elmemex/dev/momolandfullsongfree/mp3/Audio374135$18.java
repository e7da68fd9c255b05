package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374135$18
    implements Runnable
{
    final Audio374135 audio;

    Audio374135$18(final Audio374135 activity,
                   final AudioItem item)
    {
        super();
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the same display as the track-info callback but without any lookup result. Only
        // the title and description of the item are shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final AudioItem item;
}
