/*
 * Fills the activity's track info fields from a TrackInfo result for one item, then shows the
 * track info dialog.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374138_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio374138 outer;
    final AudioItem item;

    Audio374138_TrackInfoLoadedCallback(Audio374138 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is dismissed before the track info dialog is shown with the new fields.
        outer.removeDialog(Audio374138.DIALOG_TRACK_INFO_PROGRESS);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, and title and description come from
        // the item, not from the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoItem();
        outer.showDialog(Audio374138.DIALOG_TRACK_INFO);
    }
}
