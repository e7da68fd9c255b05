package com.elmemex.dev.momolandfullsongfree.mp3;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio item;
	final AudioItem audioItem;

	TrackInfoEmptyRunnable(Audio item, AudioItem audioItem) {
	this.item = item;
	this.audioItem = audioItem;
	}

	@Override
	public final void run() {
	item.removeDialog(3);
	Audio.resetLoadState(item);
	// Unlike the callback path, the change is announced before the title and path are filled in
	// and before infoLoaded becomes true.
	Audio.notifyTrackChanged(item);
	item.title = audioItem.title;
	item.artist = "";
	item.album = "";
	item.genre = "";
	item.composer = "";
	item.path = audioItem.description;
	Audio.refreshDisplay(item);
	item.infoLoaded = true;
	item.showDialog(2);
	}

}
