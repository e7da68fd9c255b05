package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374135$17
    implements TrackInfoCallback
{
    final Audio374135 audio;

    Audio374135$17(final Audio374135 activity,
                   final AudioItem item)
    {
        super();
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Removes dialog 3 before dialog 2 is shown with the new info, so the two are never on
        // screen together.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;

        // When no info is found, the title and description still come from the item. The other
        // fields are cleared, so values from an earlier track do not show.
        if (info != null)
        {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    final AudioItem item;
}
