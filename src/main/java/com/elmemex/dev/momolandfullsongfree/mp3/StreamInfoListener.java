package com.elmemex.dev.momolandfullsongfree.mp3;

final class StreamInfoListener implements StreamInfoTask.Listener {
	final Audio item;
	final AudioItem audioItem;

	StreamInfoListener(Audio item, AudioItem audioItem) {
	this.item = item;
	this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(DownloadResult info) {
	Audio.onStreamInfo(item, audioItem, info);
	}

	@Override
	public final void onError(String error, int which) {
	// Only codes -3 and -1 record the message on the item; other codes are dropped.
	switch (which) {
	case -3:
	case -1:
	item.errorMessage = error;
	}
	}

}
