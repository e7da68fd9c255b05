package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio item;

	TrackInfoErrorRunnable(Audio item) {
	this.item = item;
	}

	@Override
	public final void run() {
	// Only dismisses the progress dialog; the item's fields and load state are not changed.
	item.removeDialog(3);
	Toast.makeText(item, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
