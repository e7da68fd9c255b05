package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * Listener that fills in the track info of Audio374136 and shows the track
 * info dialog.
 */
final class Audio374136$17 implements TrackInfoCallback {

    /**
     * The Audio374136 object for which the InfoListener is instantiated
     */
    final Audio374136 audio;

    /**
     * The AudioItem for which the InfoListener is instantiated
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param audio374136 the Audio374136 object for which the InfoListener is
     *                    instantiated
     * @param itemarg     the AudioItem for which the InfoListener is
     *                    instantiated
     */
    Audio374136$17(Audio374136 audio374136, AudioItem itemarg) {
        audio = audio374136;
        item = itemarg;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed before dialog 2 opens. Both dialogs are removed or shown on the
        // enclosing activity.
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null track info clears the artist, album and year to empty strings, so stale values
        // from an earlier request are not shown.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoString();
        audio.showingTrackInfo = true;
        audio.onTrackInfoReady();
        audio.showDialog(2);
    }
}
