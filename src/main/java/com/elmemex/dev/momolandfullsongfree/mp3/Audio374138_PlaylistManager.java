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
 * An {@link IntentService} subclass for loading, expanding, and saving music playlists.
 *
 * Typical progression:
 * - A "load" action is delivered to re-load a previously saved playlist.
 * - An "expand" action is delivered to build the playlist's tracks from string array resources.
 * - A "save" action is delivered to write the current playlist to a file.
 *
 * Helper methods make it easy to send actions to this PlaylistManager:
 * - {@link #createLoadIntent}: Load a playlist.
 *
 * This Service runs in a separate thread, and sends Intents to controlling Activities notifying
 * them as to whether the requested action succeeded or failed.
 *
 * Successful loading triggers a {@link Audio374138_PlaylistManager#getActionPrefix()}broadcast.PLAYLIST_LOADED Intent to be broadcast.
 * Unsuccessful loading triggers a {@link Audio374138_PlaylistManager#getActionPrefix()}broadcast.PLAYLIST_NOT_LOADED Intent to be broadcast.
 * Successful expansion triggers a {@link Audio374138_PlaylistManager#getActionPrefix()}broadcast.PLAYLIST_EXPANDED Intent to be broadcast.
 * Successful saving triggers a {@link Audio374138_PlaylistManager#getActionPrefix()}broadcast.PLAYLIST_SAVED Intent to be broadcast.
 * Error conditions trigger a {@link Audio374138_PlaylistManager#getActionPrefix()}broadcast.ERROR Intent to be
 * broadcast.
 */
public class Audio374138_PlaylistManager extends IntentService {
    //action prefix for all broadcast intents
    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix, so senders and receivers must
        // use the same text.
        return "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.";
    }

    // Name of the shared preferences holding the manager's status
    private static final String PREFS_NAME =
            "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager";

    // Actions which can be sent to this PlaylistManager
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Types of broadcast Intents sent by this PlaylistManager
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Parameters of actions sent to this PlaylistManager
    private static final String EXTRA_FILENAME =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters of broadcast Intents sent by this PlaylistManager
    public static final String EXTRA_STATUS =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.PLAYLIST_ID";

    // Current playlist, when it is loaded or expanded. The Broadcast Intent always
    // indicates when a new playlist has been received and stored here. Consumers of Broadcast
    // Intents must remember to use this value for the current playlist if they wish to remember
    // and use it, as their chances of catching a broadcast Intent would not be guaranteed.
    // They may also use the static method getCurrentPlaylist() at any time to reference
    // the currently active Playlist.
    private static volatile Playlist currentPlaylist;

    // Local broadcaster for the result Intents
    private LocalBroadcastManager broadcaster;

    // Loader instance used for loading and saving in this task, or null
    private volatile Playlist.PlaylistLoader loader;

    // PlaylistBuilder instance to handle all expansion in this task, if in progress
    private volatile Playlist.PlaylistBuilder expander;

    // whether or not the manager has been asked to cancel any pending action
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a {@link Intent} which asks a {@link Audio374138_PlaylistManager} IntentService
     * to load the given playlist.
     * @param playlistFilename file name to load
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit component routes the intent to this service. The action string is what
        // selects the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio374138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaces the currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports whether the playlist is being expanded
     * @return true if the stored status is expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives access to the currently loaded playlist, if any.
     *
     * @return playlist, or null if none was loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reports whether some parts of the playlist are being loaded, and therefore are
     * not reliable to read, if the PlaylistManager is in that state.
     *
     * Note: currently only indicates that there is a risk of the current view of the playlist
     * changing out from under the caller. This method does not guarantee that any particular
     * element of the playlist is going to be in any particular state.
     *
     * @return true, if the current playlist is loading (or expanding)
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether some parts of the playlist are being saved, and therefore could lose data,
     * if the Service is terminated at the wrong time, or during the wrong phase of saving.
     *
     * @return true, if the current playlist is saving (or expanding), otherwise false
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Status is read from shared preferences rather than the instance field. This lets other
     * components ask about it without a service instance, and the value survives the process being
     * restarted. With no stored value the answer is UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text is always a constant name written by setStatus, so valueOf maps it
            // back to the same PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Loads a new playlist given a user-defined File system filename
     *
     * @param playlistFilename the user-readable name of the new playlist
     * @param maxAgeMillis the maximum age. Anything older than this will be considered stale.
     *                     A value of zero means that it will not go stale.
     * @return playlist instance that was loaded
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is assigned before open so that a concurrent cancel can reach this loader
        // while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open so that the time spent opening the file does not
                // count towards the playlist's age.
                long mark = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled or failed open yields a null playlist. A failed one sets
                // ERROR_LOADING; the caller reports a cancelled one as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // do not do anything else. this is not a good instance.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = mark - loader.timestamp;
                    // Staleness is only checked when maxAgeMillis is positive. A negative age
                    // means the saved timestamp is later than the clock at open time, and it is
                    // treated as stale. For example, with a 1000 ms limit, an age of 1500 or -5 is
                    // stale, while 999 is read.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after readPlaylist returns, and the service receives
                        // the same instance that is later made current.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // update the service, so it can know its playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // utility method to save a playlist to the given file and broadcast the result. It does not
    // change the current playlist of the containing PlaylistManager.
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty file name, is rejected before any file is touched,
        // and an ERROR broadcast is sent without a playlist id.
        if (playlist == null || (playlistFileName == null || "".equals(playlistFileName))) {
            // not a useable playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The field is replaced so that cancellation from onStartCommand and onDestroy targets
        // this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // should never happen. Just move on.
            return;
        }
        try {
            loader.save(this, playlistFileName);
            // SAVED is set only after save returns without an IOException, so the status never
            // claims success for a partial write.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * The field and the preference are both updated. Broadcasts read the field, and the static
     * query methods read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store as a restorable shared preference, in case the app has been destroyed during this call
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status most recently set, so every caller sets a specific error status
        // before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates an PlaylistManager IntentService.
     */
    public Audio374138_PlaylistManager() {
        super("Audio374138_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handler intended to drop any in-process work if it exists, without waiting for completion.
     */
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so onDestroy only cancels reads,
        // or writes that are not part of a SAVING phase.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            // doesn't hurt to tell it again if it is running
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The builder is cancelled only when it reports running or waiting. Once it has finished,
        // its result has already been used.
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            // doesn't hurt to tell it again if it is running
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Main handler, running in a separate worker thread.
     * @param intent The Intent that was used to create this request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the status is left unchanged.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty name skips loading and reports ERROR_LOADING straight away.
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                playlist = loadPlaylist(playlistFilename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            // This runs after loading has finished. A cancel that arrived during the load throws
            // away the loaded playlist, so currentPlaylist keeps its previous value and an ERROR
            // broadcast goes out instead of PLAYLIST_LOADED.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
                    ) {
                // Cancelled, this is bad.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist() already sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                // playlist not loaded
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // work on a snapshot of the current playlist
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistID = sourcePlaylist.id;
                // first, pull all related parameters - these are getExtras checks, so defensive regarding a bad Intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off here. A null name still lets doSave be true,
                // and savePlaylist then reports ERROR_SAVING.
                boolean doSave = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // next, check for cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    // currentPlaylist should still be active
                    playlist = null;
                    return;

                    // next, try an expansion
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = sourcePlaylist.description;
                            builder.info = sourcePlaylist.info;
                            builder.author = sourcePlaylist.author;
                            builder.version = sourcePlaylist.version;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // next, check for cancellation again
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    // currentPlaylist should still be active
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // update the active playlist in the AudioService, based on this expansion.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in the load path, the new playlist becomes current before
                        // PLAYLIST_EXPANDED is sent.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (doSave) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    // playlist not expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } else {
                // no playlist loaded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; this earlier call marks the start for anyone polling
            // isSaving.
            setStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    // Handle actions not requiring async handling, like cancellation.
    // 'loader', if not null, is set to the LoaderState CANCELLED indicating that it
    // should stop reading, and the expander, if not null, is cancelled.
    // Afterwards the superclass is called, which queues the intent for onHandleIntent.
    // Note that this request to stop will not complete immediately - the loading
    // requests are running in a separate thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread. That is why cancelled, loader, expander and status are volatile, so each
                // thread sees the other's writes. Cancelling only sets flags; the worker notices
                // them at its next check.
                cancelled = true;
                if (loader != null) {
                    // doesn't hurt to tell it again if it is running
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    // doesn't hurt to tell it again if it is running
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent. CANCEL reaches
        // an empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
