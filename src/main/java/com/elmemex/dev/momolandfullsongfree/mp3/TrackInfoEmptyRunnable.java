package com.elmemex.dev.momolandfullsongfree.mp3;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio audio;
	final AudioItem item;

	TrackInfoEmptyRunnable(Audio audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}

	@Override
	public final void run() {
	audio.removeDialog(Audio.PROGRESS_DIALOG);
	audio.clearInfoTask();
	// Unlike the callback path, the pending item is cleared before the fields are filled in and
	// before showingTrackInfo becomes true.
	audio.clearPendingItem();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.resetTrackInfoScroll();
	audio.showingTrackInfo = true;
	audio.showDialog(Audio.TRACK_INFO_DIALOG);
	}

}
