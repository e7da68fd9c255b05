package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374136$18 implements Runnable {

    final Audio374136 audio;
    final AudioItem item;

    Audio374136$18(Audio374136 audio374136, AudioItem itemarg) {
        audio = audio374136;
        item = itemarg;
    }

    @Override
    public final void run() {
        // This is the same sequence as the info listener with no track info, except that
        // onTrackInfoReady runs before the fields are filled.
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.onTrackInfoReady();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoString();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
