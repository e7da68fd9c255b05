package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {
    /**
     * Only static methods; the class is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** The app has one player, the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
