/*
 * DeleteFileTask calls onComplete on the main thread with File.delete's result.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

public interface DeleteFileCallback {
    void onComplete(boolean result);
}
