package com.elmemex.dev.momolandfullsongfree.mp3;

final class StreamInfoListener implements StreamInfoTask.Listener {
	final Audio audio;
	final AudioItem item;

	StreamInfoListener(Audio audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	}

	@Override
	public final void onStreamInfo(DownloadResult info) {
	audio.onStreamInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
	// Only codes -3 and -1 record the uri on the activity; other codes are dropped.
	switch (code) {
	case -3:
	case -1:
	audio.lastBadHtml = uri;
	}
	}

}
