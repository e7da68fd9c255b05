package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374138$17 implements TrackInfoCallback {
    final Audio374138 outer;
    final AudioItem item;

    Audio374138$17(Audio374138 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared here, because this path fills in only track tags.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoProgress();
        outer.showDialog(2);
    }
}
