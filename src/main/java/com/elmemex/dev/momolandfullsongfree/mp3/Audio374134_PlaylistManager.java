/*
 * Runs playlist load, expand and save requests as a queued background service, one intent at a
 * time on a worker thread, and reports each outcome through local broadcasts. A load reads a
 * playlist file through Playlist.PlaylistLoader, rejects it if it is older than the requested age,
 * and publishes it as the shared static current playlist. An expand rebuilds that current playlist
 * with tracks from four string-array resources via Playlist.PlaylistBuilder and can then save it,
 * while a save writes the current playlist to a file. Each step records a PlaylistStatus in
 * private shared preferences, which the static query methods read back. A cancel intent is caught
 * in onStartCommand on the main thread and flags the running loader or builder.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static com.elmemex.dev.momolandfullsongfree.mp3.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio374134_PlaylistManager
    extends IntentService
{
    /**
     * Action strings select the branch in onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.SAVE";
    /**
     * Name of the preferences file that holds the last status under the PREFS_STATE key, so the
     * status outlives a service instance and the static helpers can read it with any context.
     */
    private static final String STATE_PREFS = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager";
    private static final String PREFS_STATE = "STATUS";
    private static final String ACTION_CANCEL = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this app's
     * process get them. LOADED and NOT_LOADED carry the filename, and NOT_LOADED and ERROR also
     * carry the status name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys lack the Audio374134 segment that the action and broadcast names contain.
     */
    public static final String PLAYLIST_ID = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILENAME = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_STATUS = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the max age when a load intent
     * carries no age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * Worker-thread state that onStartCommand and onDestroy read on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and not reset in this class, so it stays true for the rest of
     * this instance's life and later load or expand requests see it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the loaded or expanded playlist is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist, independent of any one service instance.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio374134_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio374134_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Targets this service with ACTION_LOAD. A max age of 0 turns the staleness check off in
        // loadPlaylist, so the file is accepted however old it is.
        Intent i = new Intent(ACTION_LOAD, null, context,
                       Audio374134_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. In those
     * cases the status has already been set (except for a cancelled load), so callers use the
     * status to decide what to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // started and not after a slow read.
                final long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled load returns null without setting a status, which leaves LOADING in
                // place until onHandleIntent replaces it with CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed())
                {
                    if (this.loader.isFailed())
                    {
                        setStatus(ERROR_LOADING);
                    }

                    return playlist;
                }

                final long loadedAt = loader.timestamp;
                // Example: with the default max age of 86400000 and a timestamp 90000000 ms before
                // now, the age exceeds the limit and the load is reported STALE. A timestamp later
                // than now gives a negative age and is also treated as stale.
                final long age = now - loadedAt;

                if ((maxAgeMillisecs > 0)
                    && ((age < 0) || (age > maxAgeMillisecs)))
                {
                    setStatus(STALE);

                    return null;
                }
                else
                {
                    // The playlist body is read only when the timestamp is fresh. AudioService is
                    // told before onHandleIntent stores the result in currentPlaylist and
                    // broadcasts it.
                    playlist = this.loader.readPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Matches the leading part of the action and broadcast names above, but not the extra keys.
     */
    public static String getActionPrefix()
    {
        return "com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. Success gives SAVED plus a
     * PLAYLIST_SAVED broadcast with the filename, and failure gives ERROR_SAVING plus an error
     * broadcast. A null playlist or a null or empty filename fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
        {
            return;
        }
        else
        {
            try
            {
                this.loader.save(this, filename);
                setStatus(SAVED);

                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(PLAYLIST_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. commit writes synchronously, so a
     * static query made right after sees the new value. Every broadcastError call comes after a
     * setStatus call because the error intent carries this.status.
     */
    private void setStatus(final PlaylistStatus value)
    {
        this.status = value;

        final SharedPreferences settings = getSharedPreferences(STATE_PREFS,
                                               MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREFS_STATE, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, but carries the filename and
     * playlist id only when they are given, so receivers must allow for missing extras.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_STATUS, this.status.name());

        if (filename != null)
        {
            i.putExtra(PLAYLIST_FILENAME, filename);
        }

        if (playlistId != null)
        {
            i.putExtra(PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * These static queries read the persisted status rather than a service field. Callers need
     * only a context and get an answer even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus current = getStatus(context);

        return (current == EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus current = getStatus(context);

        return ((current == LOADING) || (current == EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus current = getStatus(context);

        return ((current == SAVING) || (current == EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored string that names no PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(STATE_PREFS,
                                                   MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(PREFS_STATE))
            {
                String name = settings.getString(PREFS_STATE, UNKNOWN.name());

                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here rather than in the constructor because the service context is only usable once
        // onCreate runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Otherwise a started or running loader is marked
        // cancelled, so its load stops when the service goes away. An active builder is cancelled
        // whether or not a save is running.
        if (this.status != SAVING)
        {
            if ((loader != null) && (loader.isStarted() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ((this.expander != null)
            && (this.expander.isStarted() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService can pass a null intent, which is ignored here.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename check, so isLoadingOrExpanding turns true as
                // soon as work begins.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result. The instance flag, a cancelled loader or a
                // builder left cancelled each lead to CANCELLED_LOADING, even when loadPlaylist
                // returned a playlist.
                if ((cancelled) || ((loader != null) && loader.isCancelled())
                    || ((this.expander != null) && this.expander.isCancelled()))
                {
                    // Loading was cancelled
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load Complete.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist only on
                            // success.
                            currentPlaylist = playlist;
                            i.putExtra(PLAYLIST_FILENAME, filename);
                            i.putExtra(PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // A null result without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING, which loadPlaylist has already set. The status name goes
                        // in the extra so receivers can tell these cases apart.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(PLAYLIST_STATUS, this.status.name());
                        i.putExtra(PLAYLIST_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                // Expansion works on whatever playlist the last successful load or expand stored;
                // without one, the request ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                Playlist expandedList = null;
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // A missing resource-id extra gives 0, which getStringArray cannot resolve, so
                    // callers must supply all four.
                    final int filesResId =
                        intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(PLAYLIST_FILENAME);
                    // A null filename passes this empty-string test, but savePlaylist then rejects
                    // it with ERROR_SAVING.
                    final boolean saveList =
                        !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources res = getResources();

                            if (res != null)
                            {
                                // Expand the playlist with the tracks from the resource arrays.
                                this.expander =
                                    new Playlist.PlaylistBuilder(playlist.id,
                                        playlist.name);

                                if (this.expander != null)
                                {
                                    final String[] fileIds =
                                        res.getStringArray(filesResId);
                                    final String[] titles =
                                        res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                    this.expander.description = playlist.description;
                                    this.expander.info =
                                        playlist.info;
                                    this.expander.author =
                                        playlist.author;
                                    this.expander.version =
                                        playlist.version;

                                    expandedList =
                                        this.expander.addTracks(fileIds, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // The builder may be cancelled from onStartCommand or onDestroy while it
                    // builds, so that is checked before the result is used.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                    else
                    {
                        if (expandedList != null)
                        {
                            // EXPANDED is set before the optional save, which then moves the
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);
                            // The service is given the expanded list; currentPlaylist is switched
                            // to it only in the next block.
                            AudioService.onPlaylistExpanded(expandedList);

                            if (expandedList != null)
                            {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedList;
                                i.putExtra(PLAYLIST_ID, expandedList.id);
                                this.broadcastManager.sendBroadcast(i);
                            }

                            if (saveList)
                            {
                                savePlaylist(expandedList, filename);
                            }
                        }
                        else
                        {
                            // A null expanded list without cancellation is reported as
                            // ERROR_EXPANDING.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                            return;
                        }
                    }
                }
                else
                {
                    // No current playlist to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the shared current playlist. If nothing has been loaded it is null, and
                // savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(PLAYLIST_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job the worker
     * is running instead of waiting its turn. After flagging the loader and builder it calls
     * stopSelf. The superclass still queues the cancel intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
