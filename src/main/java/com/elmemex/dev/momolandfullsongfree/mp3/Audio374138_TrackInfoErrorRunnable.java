/*
 * When run, removes Audio374138's track-info progress dialog and shows a long toast saying the
 * track info could not be obtained; both calls belong on the UI thread.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class Audio374138_TrackInfoErrorRunnable implements Runnable {
    final Audio374138 outer;

    Audio374138_TrackInfoErrorRunnable(Audio374138 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio374138.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
