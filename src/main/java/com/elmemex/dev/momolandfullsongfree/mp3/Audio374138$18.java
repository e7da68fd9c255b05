package com.elmemex.dev.momolandfullsongfree.mp3;

final class Audio374138$18 implements Runnable {
    final Audio374138 outer;
    final AudioItem item;

    Audio374138$18(Audio374138 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.hideTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
