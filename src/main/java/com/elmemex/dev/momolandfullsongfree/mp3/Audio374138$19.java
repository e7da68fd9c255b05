package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class Audio374138$19 implements Runnable {
    final Audio374138 outer;

    Audio374138$19(Audio374138 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
