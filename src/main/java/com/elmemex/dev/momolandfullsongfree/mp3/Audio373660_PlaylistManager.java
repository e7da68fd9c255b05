/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app's own components through local broadcasts. Each phase is
 * stored as a PlaylistStatus, both in a field and in private shared preferences, so other
 * components can poll it through the static is* helpers. A load reads a file through
 * Playlist.PlaylistLoader and publishes the result into the static currentPlaylist. An expand
 * rebuilds that playlist with tracks from four string-array resources and can then save it, and a
 * save writes currentPlaylist to a named file. Cancel requests arrive on the main thread in
 * onStartCommand and set volatile flags that the worker checks after each step.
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
 * "Powerhouse" component for dealing with playlist operations (load, expand, save)
 * and broadcasting status messages back to the relevant activity(ies) upon completion.
 */
public class Audio373660_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so action names can be appended; the shared preferences file is named after
     * this prefix with that trailing dot removed.
     */
    private static final String ACTION_PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, different from ACTION_PREFIX, so clients must use these exact
     * keys when building or reading intents.
     */
    private static final String EXTRA_PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Key inside the preferences file that holds the enum name written by setStatus and parsed
     * back by readStatus.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; later expand and save requests, and getCurrentPlaylist callers on other threads, read
     * it here.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread. cancelled is never reset, so after a cancel
     * every later load or expand on this instance reports cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, final String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio373660_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // 0 disables the staleness check, so an existing playlist is always accepted
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IOException, and
     * sets the matching status for all but cancel; a cancelled load leaves status at LOADING for
     * the caller to replace.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before loading, so the age is measured from when the request started rather
            // than from when reading finished.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistFile);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With maxAgeMillis = 86,400,000 (one day) and a timestamp two days old, age =
            // 172,800,000 > maxAgeMillis, so the result is STALE and null. A negative age (a
            // timestamp in the future) is also stale, and maxAgeMillis = 0 skips this check
            // entirely.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                loaded = null;
            } else {
                loaded = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // point playback at the newly loaded playlist
                AudioService.onPlaylistLoaded(loaded);
            }
        } catch (FileNotFoundException nf) {
            // Must come before the IOException handler, because FileNotFoundException is a
            // subclass and would otherwise be caught as a generic loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    public Audio373660_PlaylistManager() {
        super("Audio373660_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the file name. On a null playlist, a null or
     * empty name, or an IOException, it sets ERROR_SAVING and broadcasts an error instead. It
     * replaces loader with one wrapping the playlist, so a cancel during the save reaches this
     * loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // ...so at least clients can tell something went wrong
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(ACTION_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(saveIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // ...so at least clients can tell something went wrong
                    broadcastError(playlistFile, null);
                }
            }
        }
    }

    /**
     * The field is set first, and then the name is persisted with commit, which writes
     * synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        } else {
            prefsEditor.putString(KEY_STATUS, newStatus.name());
            prefsEditor.commit();
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this; either identifier
     * is included only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override public void onCreate() {
        super.onCreate();

        // local-only broadcast manager, to deliver notices back to our own activities
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING, the loader is left alone here; an expander that is still starting or
     * running is always cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Actions that match none of the three branches, including ACTION_CANCEL after onStartCommand
     * queues it, do nothing here.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
            // Cancellation is checked after loading and takes priority over the result: even a
            // successfully read playlist is discarded, and currentPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful load; a not-loaded result leaves
                // the previous playlist in place.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
            // partway through the expand.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            boolean saveAfterExpanding = false;
            // Each missing resource extra becomes 0. getStringArray throws
            // Resources.NotFoundException for an id that does not exist, and nothing here catches
            // it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test because "".equals(null) is false, so saving can
            // still be requested. savePlaylist then finds the null name, sets ERROR_SAVING and
            // broadcasts an error.
            if (!"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(current.id, current.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder keeps the current id and name and copies the description,
                        // info, author and version before adding the resource tracks, so
                        // expanded.id matches playlistId.
                        Playlist.PlaylistBuilder builder = expander;
                        builder.description = current.description;
                        builder.info = current.info;
                        builder.author = current.author;
                        builder.version = current.version;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the build overrides any playlist it produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // The service is given the expanded playlist before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(expanded);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // Saving runs only after the EXPANDED broadcast, so receivers get the expanded notice
            // before the saved or error notice.
            if (saveAfterExpanding) {
                savePlaylist(expanded, playlistFile);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself; a save does not check the cancelled flag.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand()
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it waits in the worker queue,
     * so a cancel can reach the loader or expander of a request that is in progress. The intent is
     * still passed to super, so it is queued and later ignored by onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; its onDestroy then cancels any expander that is still
            // running, and the loader as well unless a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
