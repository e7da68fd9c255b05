package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background. The screens keep the running one only to cancel it
 * when the progress dialog is cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
