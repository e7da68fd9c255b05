package com.elmemex.dev.momolandfullsongfree.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	// Dismisses the progress dialog before the track info is marked shown and its dialog is shown.
	audio.removeDialog(Audio.PROGRESS_DIALOG);
	audio.clearInfoTask();
	audio.trackInfoTitle = item.title;
	if (trackInfo != null) {
	audio.trackInfoArtist = trackInfo.artist;
	audio.trackInfoAlbum = trackInfo.album;
	audio.trackInfoYear = trackInfo.year;
	} else {
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.resetTrackInfoScroll();
	audio.showingTrackInfo = true;
	// The pending item is cleared after showingTrackInfo is set.
	audio.clearPendingItem();
	audio.showDialog(Audio.TRACK_INFO_DIALOG);
	}

}
