/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread and reports
 * each outcome as a local broadcast whose action shares one prefix. Every stage writes a status to
 * an instance field and to private shared preferences, so other components can ask whether
 * loading, saving or expanding is under way without binding to the service. The loaded or expanded
 * playlist lives in a static field that outlives each service instance. EXPAND and SAVE both work
 * from that field, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * acted on in onStartCommand, which sets flags that the worker checks after its stages.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio374135_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus, and broadcasts report its name. It is volatile
     * because the worker thread writes it while onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request in onStartCommand, then checked after a load and before an expansion
     * builds its tracks.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader most recently created by either a load or a save, so cancelling and
     * onDestroy reach whichever of them ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist survives after the service stops once its queue is empty, and so the
     * static getters work without an instance.
     */
    private static volatile Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio374135_PlaylistManager() {
        super("Audio374135_PlaylistManager");
    }

    /**
     * With its trailing dot removed, this prefix also names the preferences file that stores the
     * status.
     */
    public static String getActionPrefix() {
        return "com.elmemex.dev.momolandfullsongfree.mp3.Audio374135.PlaylistManager.";
    }

    /**
     * Also returns true while EXPANDING, not only while LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because maxAgeMillis > 0 is
     * false, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio374135_PlaylistManager.class);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio374135_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also counts EXPANDING, since an expansion may finish by saving.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. The stored string must be an enum
     * constant name, as setStatus writes it, or valueOf throws.
     */
    private static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here so it exists before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // The status is stored before the extras are read, so isLoading reports true for
                // the whole operation, including the early error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent, but createLoadIntent always puts
                // 0.
                final long maxAgeMillis = intent.getLongExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, so a cancellation during loading is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result leaves the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and the broadcast carries that name so
                        // receivers can tell the cases apart.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            // Success.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot keeps the whole expansion on one playlist even if another
                // thread calls setCurrentPlaylist meanwhile.
                Playlist currentPlaylistToExpand = currentPlaylist;
                if(currentPlaylistToExpand != null) {
                    final String currentPlaylistId = currentPlaylistToExpand.id;

                    // All four IDs must name string-array resources, because getStringArray below
                    // is called on each of them, including the default 0.
                    final int filesResId = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test. Example: filename null and flag true
                    // gives saveAfterExpanding true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistToExpand.id);
                        return;
                    } else {
                        if (currentPlaylistToExpand != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the current id and name, copies its
                                // metadata, then appends tracks built from the four resource
                                // arrays.
                                expander = new Playlist.PlaylistBuilder(currentPlaylistToExpand.id, currentPlaylistToExpand.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylistToExpand.description;
                                    expander.info = currentPlaylistToExpand.info;
                                    expander.author = currentPlaylistToExpand.author;
                                    expander.version = currentPlaylistToExpand.version;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Catches an expander cancelled by CANCEL or onDestroy while it was building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told the playlist was expanded before the broadcast goes
                        // out and before the static field is replaced, and it is passed the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // Success.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only after AudioService has been told,
                            // and before receivers get the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }


                } else {
                    // Reached when no playlist has been loaded or set, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds when this request is handled, which is
                // null if nothing was loaded.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets CANCEL reach this save. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes the field and the preferences together. commit writes synchronously, so a getStatus
     * call on another thread sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the status field for its STATUS extra, so callers must call setStatus first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", filename);
        if (currentPlaylistId != null)
            broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A loader still running is cancelled unless the status is SAVING, so a save under way is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs when the intent arrives, not after the queued work, so CANCEL
            // can flag a loader or expander that is already running. The intent is still passed to
            // super and queued, and onHandleIntent ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Every other path returns null and
     * leaves a status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long deltaTime = now - loader.timestamp;
                    // Example: maxAgeMillis is 86,400,000 and the timestamp is two days old, so
                    // deltaTime is 172,800,000 and exceeds the limit, giving STALE. A timestamp in
                    // the future makes deltaTime negative, which is also stale. With a max age of
                    // 0, any timestamp counts as fresh.
                    if (!(maxAgeMillis > 0 && (deltaTime < 0 || deltaTime > maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed()) {
                    // A cancelled loader falls through both branches, so the status stays LOADING,
                    // and onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
