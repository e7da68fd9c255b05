package com.elmemex.dev.momolandfullsongfree.mp3;

import android.widget.Toast;

final class Audio374135$19
    implements Runnable
{
    final Audio374135 audio;

    Audio374135$19(final Audio374135 activity)
    {
        super();
        this.audio = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before the toast, so a failed lookup does not leave that dialog open.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
