package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service; for now only the list it holds and the hooks the playlist managers call
 * from their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Paused, Playing, Preparing }

    /** The live instance, for the static hooks; null while no service runs. */
    private static volatile AudioService instance;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A manager loaded p (may be null): adopt it when the service holds a list with its id. */
    static void onPlaylistLoaded(Playlist p) {
        AudioService service = instance;
        if (service != null && p != null) {
            synchronized (service) {
                Playlist held = service.playlist;
                if (p.isSame(held)) {
                    AudioItem item = held.getCurrentItem();
                    if (item != null) {
                        p.setCurrentIndex(p.indexOfUri(item.uri));
                    }
                    service.playlist = p;
                }
            }
        }
    }

    /**
     * A manager expanded old into a new list. The service keeps playing the list it holds until
     * the screen's PLAYLIST_EXPANDED receiver merges the expanded one into it.
     */
    static void onPlaylistExpanded(Playlist old) {
    }
}
