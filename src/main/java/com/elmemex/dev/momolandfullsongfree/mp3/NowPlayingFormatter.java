package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.Context;

/** The generic source name ("listening to <app>") used when no track is selected. */
public final class NowPlayingFormatter {
    private NowPlayingFormatter() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultSourceId(Context context) {
        // 0 when the label is a literal rather than a resource; getSourceName would then throw.
        return context.getApplicationInfo().labelRes;
    }

    public static String getSourceName(Context context, int resId) {
        return context.getString(resId);
    }
}
