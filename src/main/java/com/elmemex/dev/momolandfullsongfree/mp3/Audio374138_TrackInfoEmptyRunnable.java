/*
 * Shows the track info dialog for one item with only its title and description; the artist, album,
 * year and shoutcast fields are blanked.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374138_TrackInfoEmptyRunnable implements Runnable {
    final Audio374138 outer;
    final AudioItem item;

    Audio374138_TrackInfoEmptyRunnable(Audio374138 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog, pending task and pending item are cleared first, so the info dialog
        // does not open while the progress dialog is still shown.
        outer.removeDialog(Audio374138.DIALOG_TRACK_INFO_PROGRESS);
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio374138.DIALOG_TRACK_INFO);
    }
}
