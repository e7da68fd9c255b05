package com.elmemex.dev.momolandfullsongfree.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio item;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio item, AudioItem audioItem) {
	this.item = item;
	this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	// Dismisses dialog 3 before the track is marked loaded and dialog 2 is shown.
	item.removeDialog(3);
	Audio.resetLoadState(item);
	item.title = audioItem.title;
	if (trackInfo != null) {
	item.artist = trackInfo.artist;
	item.album = trackInfo.album;
	item.genre = trackInfo.year;
	} else {
	item.artist = "";
	item.album = "";
	item.genre = "";
	}
	item.composer = "";
	item.path = audioItem.description;
	Audio.refreshDisplay(item);
	item.infoLoaded = true;
	// Called after infoLoaded is set, so listeners see the track as loaded.
	Audio.notifyTrackChanged(item);
	item.showDialog(2);
	}

}
