/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. onHandleIntent picks the work from the
 * intent action. Load reads a file into the static loadedPlaylist. Expand rebuilds that playlist
 * with tracks from four string-array resources and may then save it. Save writes loadedPlaylist to
 * a file. Each step records a PlaylistStatus in a field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding queries can answer from any context. onStartCommand
 * catches cancel intents on the main thread and flags the running loader or expander while the
 * worker is still busy.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio374136_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name; PREFS_NAME is this prefix with its trailing dot
     * removed.
     */
    private static final String ACTION_BASE = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374136.PlaylistManager.";
    private static final String EXTRA_BASE = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.";
    // broadcast actions
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    // actions for starting service
    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    public static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    public static final String PREF_STATUS = "STATUS";

    // broadcast extras
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Used when a load intent carries no max-age extra, so a file older than one day (86,400,000
     * ms) is rejected as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so the playlist outlives each service instance; a later expand or save intent reads
     * it from here.
     */
    private static volatile Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * A status code identifying the state of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Object used to load or save a playlist if there is a current loading or saving task.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Object used to expand a playlist if there is a current expansion task.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public Audio374136_PlaylistManager() {
        super("Audio374136_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; loadPlaylist skips its staleness test when
     * the max age is 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio374136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //load it regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the named file and returns the playlist, or null when the file is missing, unreadable,
     * cancelled or stale, leaving the reason in status (a cancelled load sets none and stays
     * LOADING). The loader is kept in a field so onStartCommand or onDestroy can mark it cancelled
     * mid-load. A fresh playlist goes to AudioService here, but the caller sets loadedPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the moment the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                //only continue if loading was neither cancelled nor failed
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long age = currentTime - loader.timestamp;
                        // A max age of zero or less disables the check. Example: with the default
                        // of one day, a timestamp two days back gives age 172,800,000 >
                        // 86,400,000, so STALE; a timestamp in the future gives a negative age and
                        // is also STALE.
                        if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                            //file is too old
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED
     * with the filename on success. A null playlist, a null or empty filename, or an IOException
     * each end in ERROR_SAVING and an error broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // success stays false for rejected arguments as well as for failed writes, so both paths
        // share this error report.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a static
     * status query made right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name as the cause; filename and playlist id
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; an expand request can go on to
     * call savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works without a service instance, and returns UNKNOWN when
     * nothing is stored. The stored string is a PlaylistStatus name, as written by setStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only load and expand work is cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isStarted()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isStarted()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch first sets the
     * in-progress status, so static queries see it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three cancel signals overrides the load result: the cancelled flag, a
                    // cancelled loader or a cancelled expander. In that case the status becomes
                    // CANCELLED_LOADING and no loaded or not-loaded broadcast is sent.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        //send broadcast indicating whether the file was loaded
                        if (playlist == null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why nothing was loaded.
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bintent);
                        } else {
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion stored here; if nothing
                // is stored it ends with ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                final Playlist expandedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A missing filename
                    // extra (null) passes the empty-string test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the request here, before any
                    // builder is made.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                // Each resource id defaults to 0 when its extra is absent; the
                                // four arrays are handed together to addTracks.
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                // Metadata is copied from the loaded playlist, so the rebuilt
                                // playlist keeps its id, name and these fields and gains the
                                // resource tracks.
                                expander.description = playlist.description;
                                expander.info = playlist.info;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // The builder's own cancel flag, set from onStartCommand or onDestroy,
                    // overrides any built result.
                    if (expander != null && expander.isCancelled()) {
                        //expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                //expansion succeeded
                                Intent bintent = new Intent();
                                bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so a later save intent writes the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }
                            // Runs after the EXPANDED broadcast, so receivers get the expand
                            // result first and a separate saved or error broadcast afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; if no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * can reach the task the worker is running. The cancel intent is still passed on to the queue,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation for a
                // loader or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
