package com.elmemex.dev.momolandfullsongfree.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false for a missing file, so an absent
        // file reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
