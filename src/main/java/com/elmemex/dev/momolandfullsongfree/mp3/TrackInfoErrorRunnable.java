package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio audio;

	TrackInfoErrorRunnable(Audio audio) {
	this.audio = audio;
	}

	@Override
	public final void run() {
	// Only dismisses the progress dialog; the activity's fields and load state are not changed.
	audio.removeDialog(Audio.PROGRESS_DIALOG);
	Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
