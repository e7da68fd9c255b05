package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class Audio374136$19 implements Runnable {
    
    final Audio374136 audio;

    Audio374136$19(Audio374136 audio374136) {
        audio = audio374136;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // This only closes dialog 3 and shows a message, so the track info fields keep their
        // earlier values.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
