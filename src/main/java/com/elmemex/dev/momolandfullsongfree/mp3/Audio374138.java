/*
 * An Android activity that lists a playlist of audio tracks, with transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar), and drives playback through a bound audio
 * service. onCreate builds the playlist either straight from string-array resources or by asking a
 * playlist-manager service to load or expand it; results come back as local broadcasts that
 * PlaylistManagerReceiver installs into the shared playlist field. onStart binds the audio and
 * cache services and registers three local receivers, and onStop undoes all of it, so service
 * references are only live while the activity is visible. The playlist, audioService and
 * audioCacheService fields are shared by the service connections, the receivers, menu handlers and
 * a background CacheSyncTask that reconciles cache states. Context-menu actions set ringtones
 * after a chain of permission checks, share text, manage cached downloads, or open a track info
 * dialog filled by background tasks.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity is the click listener for every transport button and
 * supplies the adapter's callbacks, so list rows report clicks and context-menu requests straight
 * back into the methods below.
 */
public class Audio374138 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.ActivityClassesProvider,
                                                                   PlaylistAdapter.ItemClickListener {
    /**
     * The event category used by this activity.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;

    /** The ad gate. */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /** The background color of the music controls. */
    private int backgroundColor;

    /** The status text. Usually we put the Now Playing here. */
    private String statusText;

    /** A reference to the audio service. */
    private AudioService audioService;

    /** A receiver for notifications from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Whether the cache service is bound to this activity. */
    private boolean cacheBound;

    /** A reference to the cache service. */
    private AudioCacheService audioCacheService;

    /** A receiver for notifications from the ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** A receiver for notifications from the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** The cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /** The track info dialog's content view. */
    private View trackInfoView;

    /* Track info */
    int trackInfoScrollY;
    /**
     * These fields hold the text the track info dialog shows; they are filled before
     * DIALOG_TRACK_INFO is shown, written to the saved-instance Bundle and read back in onCreate,
     * so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; when non-null it is
     * saved as a parcelable, and onCreate then treats the track info as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose status page was judged bad; isNewBadHtml compares against it so
     * that stream is not fetched again. Declared volatile, so a write on one thread is visible to
     * others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources call for the playlist manager to expand the list; it decides
     * whether the list is loaded through the service, saved in onStop and whether onRestart
     * resumes the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both a playlist and a bound service exist;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, or null before the menu is built or when the menu has no
     * refresh action; the progress methods only touch it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshRequested;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists in
     * onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills nothing
     * when it is false, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** The cache helper. */
    private CacheHelper cacheHelper;

    /** The track progress bar. */
    private SeekBar seekBar;

    /** The current time view. */
    private TextView currentTimeView;

    /** The total time view. */
    private TextView totalTimeView;

    /** Where we set the title of the current track. */
    private TextView trackTitleView;

    /** The play button. (Visible when paused.) */
    private ImageButton playButton;

    /** The pause button. (Visible when playing.) */
    private ImageButton pauseButton;

    /** The string resource of the app's name, used when sharing. */
    int appNameResId = -1;

    /** The RequestCode of the current permission request. */
    private int permissionRequestCode = -1;

    /** The index of the track for which we are currently requesting permission. */
    private int pendingTrackIndex = -1;

    /** The current audio player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** A Toast object for showing quick messages. */
    private Toast toast = null;

    /** The color for places where this activity uses the theme's primary color. */
    private int activeColor = 0xdfffffff;

    /** The color for places where this activity uses the theme's secondary color. */
    private int inactiveColor = 0xdfffffff;

    /** Whether we're bound to the service. */
    private boolean serviceBound = false;

    /** Whether we already requested to bind to the service. */
    private boolean serviceBindRequested = false;

    /** Whether this menu item is enabled. */
    private boolean contextRingtoneEnabled = true;
    /**
     * Each of these flags gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareOption = true;

    /** Whether the label is currently visible. */
    private boolean labelVisible = false;

    /** Used for timed callbacks on the UI thread. */
    private final Handler handler = new Handler();

    /** The orientation of the current display. */
    private int displayRotation = -1;

    /** The track to start playing automatically, or -1. */
    private int autoPlayTrack = -1;

    /** Constants for dialog box IDs. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown first while track info is fetched; its onPrepareDialog starts the fetch, and the
     * result removes it and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** RequestCodes for permission requests. */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 double as the ringtone type selector: requestStoragePermission and
     * onRequestPermissionsResult map each to a RingtoneManager type.
     */
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Kept apart from codes 1 to 3 because it is passed to startActivityForResult for the system
     * write-settings screen, and onActivityResult recognises it by this value.
     */
    private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;

    /** The "action" used to start playback in the audio service. */
    private static final String Audio374138_SVC_PLAY_AUDIO_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.audio.action.PLAY";

    /** The "action" string of a playlist load intent. */
    private static final String PLAYLIST_MANAGER_LOAD_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.action.LOAD";

    /** The "action" of a broadcast notification that a playlist has loaded. */
    private static final String PLAYLIST_MANAGER_LOADED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** The "action" of a broadcast notification that a playlist could not be loaded. */
    private static final String PLAYLIST_MANAGER_NOT_LOADED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** The "action" string of a playlist expand intent. */
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.action.EXPAND";

    /** The "action" of a broadcast notification that a playlist has been expanded. */
    private static final String PLAYLIST_MANAGER_EXPANDED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** The "action" string of a playlist save intent. */
    private static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.action.SAVE";

    /** The "action" of a broadcast notification that a playlist has been saved. */
    private static final String PLAYLIST_MANAGER_SAVED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The "action" of a broadcast notification that an error has occurred. */
    private static final String PLAYLIST_MANAGER_ERROR_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.Audio374138.PlaylistManager.broadcast.ERROR";

    /** The "action" of a broadcast notification that the state of the audio service has changed. */
    private static final String AUDIO_SVC_STATE_CHANGED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.broadcast.STATE_CHANGED";

    /** The "action" of a broadcast notification that the UI should update the NowPlaying text. */
    private static final String AUDIO_SVC_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /** The "action" of a broadcast notification that the position within the current file has changed. */
    private static final String AUDIO_SVC_POSITION_CHANGED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.broadcast.POSITION_CHANGED";

    /** The "action" of a broadcast notification that the audio service is now playing a different file. */
    private static final String AUDIO_SVC_TRACK_CHANGED_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.broadcast.TRACK_CHANGED";

    /** The "action" of a broadcast notification that indicates that an error occurred. */
    private static final String AUDIO_SVC_ERROR_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.broadcast.ERROR";

    /** The "action" of a broadcast notification that the Set Ringtone Service has successfully completed. */
    private static final String RINGTONE_MANAGER_RINGTONE_SET_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_SET";

    /** The "action" of a broadcast notification that the Set Ringtone Service has failed. */
    private static final String RINGTONE_MANAGER_ERROR_BROADCAST = "com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.ERROR";

    /** The "action" to download a file to the local cache. */
    private static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD";

    /** The "action" to delete a file from the local cache. */
    private static final String AUDIO_CACHE_DELETE_ACTION = "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DELETE";

    /**
     * A ServiceConnection for determining when we are and are not bound to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrackAt completes; it reconciles the activity's
        // playlist with the service's, then starts any playback the launching intent asked for.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service through serviceRef; the checks below allow
            // audioService to be null afterwards.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before reconciling the playlists so the seek bar and buttons
            // match the service's state right away.
            updatePlayerControls();

            // A service paused on this activity's list makes the current-time label blink, the
            // same signal the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service that already holds tracks is only adopted when its list matches ours;
                // an unrelated list keeps playing undisturbed.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // The service is playing the same list, so use the service's list.
                    if (playlist.isSame(serviceList))
                    {
                        // Using the service's own instance keeps the current index and shuffle
                        // order identical to what is actually playing.
                        playlist = serviceList;
                        // Resets the service's retry counter and turns off its auto-start flag, so
                        // binding by itself does not begin playback.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter, if we have one.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // The service's playlist is empty, so copy our playlist to the service.
                    audioService.setPlaylist(playlist);
                    // The empty-list branch gives the service our playlist with the same reset of
                    // retries and auto-start.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent's AutoPlayTrack extra wins over
                // autoPlayPending; both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Without an explicit track, a pending auto-play starts from the first entry.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service, so they show
            // the user's last choice.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice)
        {
            // Once bound, the cache service is pointed at its data files and a CacheSyncTask is
            // started to bring row states in line with the files on disk.
            audioCacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio374138_cache.dat");
            // A new task runs on each connection; onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back-reference, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio374138.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheHelper is dropped here, while audioCacheService keeps its reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /** The blinker for the current time label while paused. */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies labelVisible and then flips it, so successive ticks alternately show
        // and hide the current time.
        @Override
        public void run()
        {
            // The label is found lazily by setCurrentTimeText; until then there is nothing to
            // blink.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /** Updates the seekbar till the audio is paused/stopped. */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service once a second and reschedules itself only while playing, so pausing or
        // stopping ends the loop; updatePlayerControls starts it again.
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position, so the label falls back to
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // postDelayed on the seek bar runs the next tick on the UI thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds and returns the text used when sharing the specified audio item.
     * @param item The specified item.
     * @return The message.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text. Example: title "Song", album "A", artist "B", empty year gives
        // "Song (A, B)"; a shareable URI is then appended after a space, and the result is passed
        // through the listening_to string.
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String fileYear = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasFileYear = (fileYear != null && fileYear.length() > 0);
                // The parenthesis is only added when at least one detail exists, and commas only
                // separate details that are present; with only a year the result is "Song (year)".
                if (hasAlbum || hasArtist || hasFileYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasFileYear)
                            title += ", " + fileYear;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasFileYear)
                            title += ", " + fileYear;
                    }
                    else if (hasFileYear)
                    {
                        title += fileYear;
                    }
                    title += ")";
                }

                // Only items that report a shareable URI have it appended, so other URIs stay out
                // of the shared text.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                label = title;
            }
            else
            {
                // With no title, the label is the bare URI; a null item or an empty URI leaves the
                // label empty, and the resource is still formatted with it.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Fills the track info fields from a stream's status.
     * @param item The stream item.
     * @param info The stream's status, or null.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult info)
    {
        // Builds the dialog fields for a live stream from its status, or from the item alone when
        // there is none.
        String shoutcastSummary;
        // DownloadResult.empty() is a sentinel meaning "no status". It is treated the same as null, so
        // the SHOUTcast section stays empty and is hidden in the dialog.
        if (info != null && info != DownloadResult.empty())
        {
            // The platform line separator splits the summary into one fact per line.
            String separator = System.getProperty("line.separator");
            // When the stream reports a song title, the dialog title becomes the item title, a
            // blank line, then the song title; otherwise it is just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero streamStatus reads as online. The summary has five lines: status, current
            // and unique listeners, peak, maximum and bitrate.
            shoutcastSummary = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastSummary = "";
        }
        // Artist, album and year are blanked because onPrepareDialog hides any empty row; only the
        // title, stream status and description show for a stream.
        trackInfoShoutcast = shoutcastSummary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a stream status result. Posting to handler runs the dialog changes on the thread
     * that created the activity, whichever thread calls this.
     */
    void onTrackInfoResult(final AudioItem item, final DownloadResult info)
    {
        // Clearing the task and item first means onSaveInstanceState no longer saves a finished
        // request as pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog drops the cached progress dialog, so the next request creates a
                    // fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamTrackInfo(item, info);
                    // A new result starts the dialog at the top rather than at an old scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Clears the running track info task. */
    void clearTrackInfoTask()
    {
        // Called when a task finishes so onDestroy and the progress dialog's cancel handler have
        // nothing left to cancel.
        trackInfoTask = null;
    }

    /** Resets the track info dialog's scroll position for new fields. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Clears the item the progress dialog is getting track info for. */
    void clearTrackInfoItem()
    {
        // With the item cleared, onSaveInstanceState stops saving it, so a recreated activity does
        // not reopen the progress dialog.
        trackInfoItem = null;
    }

    /**
     * Updates the shuffle mode indicator, which shows whether the playlist is shuffled.
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looks the view up on each call, so it works before and after the controls are cached.
        final ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color = inactiveColor;
            switch (shuffleMode)
            {
                // Unknown modes fall through to SEQUENTIAL, drawn as the plain shuffle icon in the
                // inactive color.
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps whatever drawable is set and only switches to the active color.
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode to the new value.
     * @param shuffleMode The new shuffle mode.
     * @param message A message to display to the user, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update our playlist.
        if (playlist != null)
        {
            // Turning shuffle on reorders our list at once; switching it off only records the
            // mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the audio service playlist, if any.
        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is only reshuffled when its order differs from ours; when the
                // service holds the same instance it was already shuffled above and is not
                // shuffled twice. With no local playlist it is always shuffled.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }

        // Update the UI.
        updateShuffleIndicator(shuffleMode);

        // Record the setting in the current preference store.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, which getSavedPlaylistMode reads back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and change the mode silently; the toolbar button passes a
        // message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the repeat mode indicator, which indicates whether repeat mode is on.
     * @param repeatMode The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // Each mode picks a drawable and a color, and the final setColorFilter applies the
            // color; ONE_TRACK alone uses the repeat-one icon.
            int color = inactiveColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                // Unknown modes draw the plain icon in the inactive color and return before the
                // shared color step.
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode to the new value.
     * @param repeatMode The new repeat mode.
     * @param message A message to display to the user, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update the audio service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update our playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the UI.
        updateRepeatIndicator(repeatMode);

        // Record the setting in the current preference store.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name; getSavedRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Build and show a confirmation dialog.
     * @param prompt The prompt to display in the dialog.
     * @param onOKListener The button listener for the dialog's buttons.
     * @param onCancelListener The dialog listener for canceling the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share onOKListener, which tells them apart by the which argument; anything
        // other than BUTTON_POSITIVE counts as a refusal, and dismissing the dialog goes to
        // onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onOKListener)
            .setNegativeButton(android.R.string.cancel, onOKListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Updates the play and pause buttons to show/hide the correct one.
     * @param playing If true and our playlist is playing, the pause button is shown
     *     and the play button is hidden. Otherwise the play button is shown and the
     *     pause button is hidden.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while the service is playing this activity's list; playback of another
        // list leaves the play button showing.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Buttons are looked up once and cached; a missing view is skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Returns whether the cached file at the specified path exists. */
    private boolean isCachedFileAvailable(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise the service maps
        // the URI to a local path and the file's existence decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /** Returns whether the specified stream uri is not the last one whose status page was bad. */
    private boolean isNewBadHtml(String uri)
    {
        // A null URI returns false, so it is treated like the last bad page and no fetch is
        // started for it.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Requests permission to write external storage, then sets the ringtone.
     * @param requestCode The app-defined int constant of the permission request.
     * @param trackIndex The index of the track that we're working on.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // The code and track are stored first because the dialog, the system request and
        // onRequestPermissionsResult all read them later.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only a missing storage permission leads into a request; when it is granted, the switch
        // below runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for an explanation, so a confirmation dialog runs first; OK requests
            // the permission with the stored code, and any other answer clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio374138.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    return;
                                }
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with this request code, which
            // selects the ringtone type there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With the permission held, the request code picks the ringtone type; unknown codes do
        // nothing.
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_PERMISSION_REQUEST:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared so a later permission result cannot act on this request's track.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Makes the audio service use the specified playlist, keeping the service's current
     * track selected if the playlists match.
     * @param newPlaylist The playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. When the service already has a list, the
        // service's current track is kept selected in the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.syncState();
                // When the service's list already equals ours, no index fixing is needed and only
                // the state and list are handed over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different list is left playing: the method returns without giving the
                    // service the new one.
                    if (!servicePlaylist.isSame(newPlaylist))
                        return;
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: if the service plays an item whose index came back -1
                    // and that item sits at position 5 in the new list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An unmatched track (-1) leaves the new list's own current index alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Display a Toast notification, reusing a single Toast object so that
     * messages don't queue behind each other.
     * @param text The text to show.
     */
    void showToast(String text)
    {
        // One Toast object is reused, so a new message replaces the old one at once; null or empty
        // text is ignored.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow modifying the system settings, then sets the ringtone.
     * @param requestCode The app-defined int constant of the permission request.
     * @param trackIndex The index of the track that we're working on.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Always asks first; OK opens the system write-settings screen for this app's package, and
        // onActivityResult continues the chain with the stored code and track.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.elmemex.dev.momolandfullsongfree.mp3"));
                            startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST);
                            return;
                        }
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Set the total duration time, e.g. "3:25."
     * @param time The time string.
     */
    private void setTotalTimeText(String time)
    {
        // Looks the view up lazily and caches it; a missing view is skipped.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the colors of the player controls.
     * @param textColor The new color, or -1 if we should use the theme's default.
     */
    private void applyThemeColors(int textColor)
    {
        // -1 means the color comes from the toolbar theme's foreground; if that theme attribute is
        // missing, activeColor keeps its previous value, initially 0xdfffffff.
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
            activeColor = textColor;

        // The inactive color starts equal to the active one and is replaced by the toolbar theme's
        // secondary color when that theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);

        // Buttons and time labels get the active color; the shuffle and repeat indicators start
        // inactive, and updateShuffleIndicator and updateRepeatIndicator later recolor whichever
        // mode is on.
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView nowPlaying = findViewById(R.id.track_title);
        if (nowPlaying != null)
            nowPlaying.setTextColor(activeColor);

        TextView progress = findViewById(R.id.time_current);
        if (progress != null)
            progress.setTextColor(activeColor);

        ImageView skip_back = findViewById(R.id.prev);
        if (skip_back != null)
            skip_back.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView skip_forward = findViewById(R.id.next);
        if (skip_forward != null)
            skip_forward.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Starts the service that sets the specified track as a ringtone, notification or alarm sound.
     * @param trackIndex The index of the track in the playlist.
     * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        // Checks run in a fixed order: storage mounted, playlist present, valid item, not a live
        // stream, and phone capability for the ringtone type only; each failure shows a long toast
        // and returns.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without telephony may still set notification and alarm sounds; only the ringtone
        // type is refused.
        if (!canMakeCalls() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the work, given the item, the playlist folder and the type; its
        // result comes back as the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Set the current time, e.g. "3:25."
     * @param time The time string.
     */
    private void setCurrentTimeText(String time)
    {
        // Looks the view up lazily and caches it; a missing view is skipped.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Starts playing the track at the specified position.
     * @param position The position of the track in the playlist.
     */
    private void playTrackAt(int position)
    {
        // The playlist's index is moved first, but the item checked below comes from the adapter
        // at the same position.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate and used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without a bound service nothing plays; only the playlist's current index has changed.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            // The intent targets the service's own class with its play action and the track index
            // as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlayerControls rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same intent binds the service, and onServiceConnected
            // refreshes the controls instead of the call below.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Sets the text of the track title. We keep a copy of the new text so that it can be
     * restored after a configuration change.
     * @param trackTitle The new title of the track.
     */
    private void setTrackTitleText(String trackTitle)
    {
        // statusText is kept so the text survives recreation and so handlers can compare it with
        // the no-track string.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Return the name of the ringtone type.
     * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     * @return The name that corresponds to the specified type.
     */
    private String getRingtoneTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Callers only pass the three ringtone types; anything else is a programming error
                // and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Asks the playlist manager to expand the playlist. */
    private void startPlaylistExpand()
    {
        // Expansion happens in the playlist manager; the application context is used for the
        // intent.
        Intent intent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(), Audio374138_PlaylistManager.class);
        // An empty playlist with the saved modes is handed to the manager through its static
        // setter; the manager fills it from the resource arrays passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio374138/playlist_842025_750743_374138";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio374138_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374138_track_files);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374138_track_titles);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374138_track_descriptions);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374138_track_types);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", "Audio374138_playlist.json");
        // Asks the manager to write the expanded list to the JSON file once done.
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /** Installs the playlist in the list view and starts any pending automatic playback. */
    private void refreshPlaylistView()
    {
        // Installs the current playlist into the list, restores the saved scroll position, then
        // handles pending auto-play.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374138));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private store, separate from getPreferencesStore;
        // listIndex is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both a playlist and a service; without a service onServiceConnected
        // handles it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list: a stopped service always
                // starts, while a service paused on this very list is left for the user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrackAt(autoPlayTrack);
                // The track request is cleared whether or not it played, so it fires at most once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /** Returns the preference store used by this activity. */
    private SharedPreferences getPreferencesStore()
    {
        // A named file shared by every activity that opens it by this name; shuffle and repeat
        // modes live here.
        return this.getSharedPreferences("com.elmemex.dev.momolandfullsongfree.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Returns the saved repeat mode. */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Stored by enum name with OFF as default; valueOf throws for a name that matches no
        // constant.
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode repeatMode;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        // Only reached when no preference store is available: falls back to the playlist, then the
        // service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /** Resets the seek bar and the current time. */
    private void resetProgress()
    {
        // Looks the bar up if it is not cached; onStop clears the cached reference.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /** Returns the saved shuffle mode. */
    private Playlist.ShuffleMode getSavedPlaylistMode()
    {
        // Stored by enum name with SEQUENTIAL as default; valueOf throws for a name that matches
        // no constant.
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode playlistMode;
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            playlistMode = null;
        // Only reached when no preference store is available: falls back to the playlist, then the
        // service, then SEQUENTIAL.
        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Save the list position and the current player state.
     */
    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the track in the list that the user just saw.
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Player state and current index are stored with the list position in this
                        // activity's private preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Starts blinking the current time label. */
    private void startBlinking()
    {
        if (labelBlinker != null)
            labelBlinker.start();
    }

    /**
     * Returns whether our current playlist is the same as the audio service's playlist.
     * @return True or false.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False when the service or our list is missing; otherwise the playlist's isSame decides.
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /** Returns whether we may modify the system settings. */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 the write-settings permission is granted at install time, so no check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /** Returns whether the device can make phone calls. */
    private boolean canMakeCalls()
    {
        // A missing telephony manager counts as able to call; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, returns false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Shows the progress indicator on the refresh item, or remembers to do so once it exists. */
    private void showRefreshProgress()
    {
        // Progress is shown by expanding the item's action view; without the item, the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRequested = false;
        }
        else
            refreshRequested = true;
    }

    /** Hides the progress indicator on the refresh item. */
    private void hideRefreshProgress()
    {
        // The request flag is cleared even when no menu item exists, so a later menu does not show
        // stale progress.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshRequested = false;
    }

    /** Updates the shuffle and repeat indicators from the saved modes. */
    private void updateModeIndicators()
    {
        // Indicators follow the saved preferences rather than the current playlist.
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /** Updates the seek bar, the time labels and the play/pause buttons from the audio service. */
    private void updatePlayerControls()
    {
        // The bar is looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The live branch runs only when the service is playing this activity's list; otherwise
        // the controls are reset below.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            // Duration and position are only read once the service reports it is prepared; before
            // that the bar sits at 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when no view is cached yet, no text exists, or it
                // reads "no track", so status and error text set elsewhere is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while our list is playing; the time label
                    // follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // The idle state: disabled bar, zeros, play button, no-track title, steady label, and a
        // list redraw so no row shows as playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        showTrackLabel();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylistFile()
    {
        // The manager reads the list through its static setter, then writes it to the JSON file
        // and broadcasts SAVED.
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, this, Audio374138_PlaylistManager.class);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", "Audio374138_playlist.json");
        Audio374138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops blinking and shows the current time label. */
    private void showTrackLabel()
    {
        // Blinking stops only when the label has been cached; the label is then left visible.
        if (labelBlinker != null && currentTimeView != null)
        {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onThemeColorsResolved(int background, int textColor)
    {
        // A background of -1 keeps the layout's own color; the controls are found by
        // R.id.music_controls, which onCreate arranges.
        if (background != -1)
        {
            backgroundColor = background;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group ids carry the action and item ids carry the track position; onContextItemSelected
        // decodes both. Track info is offered only for a non-null item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a device that can place calls.
            if (contextRingtoneEnabled && canMakeCalls())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (contextNotificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (contextAlarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio374138_activity_title);
    }

    /**
     * Called when a track in the list is clicked.
     * @param position The position of the item that has been selected.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventCategory();
        getString(R.string.Audio374138_activity_title);
    }

    @Override
    protected final boolean checkAdGate()
    {
        return adGate.isBlocked(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAdLayout()
    {
        super.refreshAdLayout();
        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
    }

    /**
     * Called when the user returns from the system settings screen.
     * @param requestCode The request code passed to startActivityForResult.
     * @param resultCode The result code.
     * @param data The returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen; canWriteSettings is checked directly instead
        // of using resultCode. If granted, the chain continues to the storage step with the stored
        // code and track; otherwise the request is dropped.
        if (requestCode == SYSTEM_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Play, pause and stop send action intents to the service's class; previous and next go
        // through the service only when it plays our list, and otherwise just move our list's
        // cursor.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            // Play hands the service our list and restarts at our current index, or at 0 without a
            // list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventCategory();
            getString(R.string.Audio374138_activity_title);
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;
            // Pause and stop need a bound service to know which actions and class to target.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // With our list not playing, previous only moves the list's cursor and redraws it;
            // nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Advancing is marked MANUAL, as a user action rather than the end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes, starting from the saved one.
            Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track position and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 opens track info: the item is stored and the progress dialog shown, whose
        // onPrepareDialog starts the fetch.
        if (groupId == 6)
        {
            // Show the track info.
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Ringtone, notification and alarm follow one chain: the write-settings permission
                // first if missing, then storage permission, then the ringtone service.
                if (contextRingtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                }
                return true;

            case 2:
                if (contextNotificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                }
                return true;

            case 3:
                if (contextAlarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                }
                return true;

            case 4:
                if (contextShareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = buildNowPlayingText(selected);
                            // When the built text is empty, the share falls back to "listening to"
                            // with the app's source name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, NowPlayingFormatter.getSourceName(this, appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 11:
                // Download and play.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        // A new request code per PendingIntent keeps one from replacing another,
                        // since PendingIntents that differ only in extras are otherwise treated as
                        // the same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        // The play intent names AudioService directly and carries the track,
                        // playlist id, manager prefix and title, so it can start playback after
                        // the download.
                        Intent playIntent = new Intent(Audio374138_SVC_PLAY_AUDIO_ACTION, null, this, AudioService.class);
                        playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374138_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TITLE", title);
                        // A second PendingIntent lets the service reload this activity's saved
                        // playlist file when it starts.
                        Intent loadIntent = Audio374138_PlaylistManager.createLoadIntent(this, "Audio374138_playlist.json");
                        playIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly;
                        // otherwise it is started by intent with the auto-play extras.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(selected.uri, false, true, playPendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventCategory();
                        getString(R.string.Audio374138_activity_title);
                        return true;
                    }
                }
                return true;

            case 12:
                // Download.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        // Plain download without playback, again direct when bound or by intent
                        // otherwise.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAndCache(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(AUDIO_CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both start playing the chosen track.
                playTrackAt(itemId);
                getEventCategory();
                getString(R.string.Audio374138_activity_title);
                return true;

            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                // Rewind to the start.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The current track is rewound live. For any other track the list is only
                    // redrawn, and only when the cache service is bound.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(AUDIO_CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                if (groupId >= 1 && groupId <= 4)
                    return true;
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Initializes our activity instance.
     * @param savedInstanceState A Bundle containing previously saved data, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base setup runs first, then the controls, list, saved state and playlist load;
        // services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // onStart and onStop register and unregister receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio374138_activity_title);

        // Wire up the transport controls.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id from being given to the inflated layout. This matters
            // because onThemeColorsResolved looks up R.id.music_controls as a LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }

        // Every transport button routes to onClick; missing buttons are skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Later methods call recyclerView.getAdapter() without a null check, so the layout must
        // provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the formatter's default source string, used by share text.
        if (appNameResId == -1)
            appNameResId = NowPlayingFormatter.getDefaultSourceId(this);

        // Whether the track info dialog is showing or being prepared.
        boolean trackInfoPending;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still being fetched also counts as pending track info.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also caches its view for later updates.
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack extra names the track to start once the service connects; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist for this activity.
        if (!Audio374138_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio374138_track_types,
                                                       R.array.Audio374138_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload the saved playlist if it is older than one day, unless track info is showing.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                // The result comes back as LOADED or NOT_LOADED; NOT_LOADED leads to a full
                // expand.
                Intent load_intent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, this, Audio374138_PlaylistManager.class);
                load_intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", "Audio374138_playlist.json");
                load_intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load_intent);
            }
            else
            {
                // A fixed list is built directly from the resource arrays. The service is not
                // bound until onStart, so auto-play waits for onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio374138/playlist_842025_750743_374138";
                builder = builder.addTracks(this,
                                            R.array.Audio374138_track_files,
                                            R.array.Audio374138_track_titles,
                                            R.array.Audio374138_track_descriptions,
                                            R.array.Audio374138_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start expandability is computed; after recreation the saved value is
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio374138_track_types,
                                                           R.array.Audio374138_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the refresh progress again.
            if (Audio374138_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Don't let the device's volume control keys go to waste.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // The first coloring comes from the toolbar theme; onThemeColorsResolved may recolor
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and its progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            // Managed dialogs: each is created once and then prepared on every showDialog;
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so it is not saved as open.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS:
                // Cancelling the progress dialog only acts when a task is running: the task is
                // cancelled and the dialog removed, so the next request builds a fresh one.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dlg;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Prepares the track info dialog, or starts the task that gets the track info.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs on every showDialog, filling the info dialog from the stored fields or starting the
        // fetch for the progress dialog.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be open and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // Set the title. If no title is available, say so.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Set the artist. If the artist is empty, remove the Artist label and line.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its field is
                // non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album. If the album is empty, remove the Album label and line.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year. If the year is empty, remove the Year label and line.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set the SHOUTcast status. If it is empty, hide it.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the description. If it is empty, remove the label and line.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the dialog's scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog lays out its
                            // content; it is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                // With no item to fetch, an error runnable is posted instead.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio374138_TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // Live streams get a status fetch unless their URI was the last bad page; then the
                // dialog opens at once with no status.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask.Listener streamListener = new Audio374138_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoResult(item, DownloadResult.empty());
                    return;
                }

                // Files and other URIs go through a task whose callback fills the dialog.
                trackInfoItem = item;
                TrackInfoCallback taskListener = new Audio374138_TrackInfoLoadedCallback(this, item);
                if (item.isAsset())
                {
                    // The item is a file in the assets folder.
                    AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        // Include the playlist's folder in the asset path, if any.
                        String fileName = item.uri;
                        // A dialog restored before the playlist loads has no folder, and the open
                        // fails.
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist's folder is prefixed when set. Example: folder "music" and
                        // URI "a.mp3" give "music/a.mp3"; an empty or missing folder leaves
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for compressed or missing assets. That case
                        // closes the progress dialog and shows the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // The request is cleared before posting, so no half-finished request is
                        // saved.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio374138_TrackInfoEmptyRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other URI is read by ItemInfoTask.
                ItemInfoTask itemTask = new ItemInfoTask(taskListener);
                trackInfoTask = itemTask;
                itemTask.execute(new String[]{item.uri});
                break;

            default:
                break;
        }
    }

    /**
     * Create the options menu.
     * @param menu The options menu.
     * @return True if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If we should be showing the share button, make sure it is prominent.
        if (showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If we need a refresh item, include it.
        if (needRefreshAction)
        {
            // The reference lets the progress methods drive the item; a request made earlier is
            // replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand replaces the playlist.
                savePlaybackState();
                startPlaylistExpand();
                getEventCategory();
                getString(R.string.Audio374138_activity_title);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries only count as handled when a playlist exists; otherwise the base
                // class sees them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // A prepared service's now-playing text is used first, plus the current item's URI
                // when shareable; otherwise the text is built from our list's current item.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());
                // An empty result falls back to "listening to" with the app's source name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, NowPlayingFormatter.getSourceName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle entries change the mode but still pass the item to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Record the list position and player state, since we might be
        // killed by the system at any time after this has been called.
        savePlaybackState();
        // Pausing ends any retain that was in progress.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int resId = (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                     R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Update the repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user answers the permission dialog for
     * writing to external storage.
     * @param requestCode The code we passed to the requestPermissions() caller.
     * @param permissions An array of the permissions requested.
     * @param grantResults The results from the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a first grant result of PERMISSION_GRANTED sets the sound; an empty array counts as
        // refused.
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared whatever the outcome.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The ad manager is resumed only for expandable playlists.
        if (playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running; the scroll position is read live from
        // the open dialog.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys match the reads in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered once per start and unregistered in onStop; the
        // DEFAULT category is added to each filter.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_SVC_STATE_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SVC_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SVC_POSITION_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SVC_TRACK_CHANGED_BROADCAST);
            filter.addAction(AUDIO_SVC_ERROR_BROADCAST);
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_MANAGER_RINGTONE_SET_BROADCAST);
            filter.addAction(RINGTONE_MANAGER_ERROR_BROADCAST);
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_MANAGER_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_MANAGER_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_MANAGER_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The service is usually not connected yet, so this tends to show the idle state until
        // onServiceConnected refreshes it.
        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable lists are saved when the activity leaves view, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio374138_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handle return notifications from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_MANAGER_RINGTONE_SET_BROADCAST.equals(action))
                RINGTONE_MANAGER_ERROR_BROADCAST.equals(action);
        }
    }

    /**
     * Handle return notifications from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // same is false when there is no service, and true when the service has no list or has
            // one like our current list; it is computed before our list is replaced.
            if (PLAYLIST_MANAGER_LOADED_BROADCAST.equals(action))
            {
                // See if the service is playing our playlist, or has none.
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

                // Get the saved playlist modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The saved modes override whatever the loaded file recorded.
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

                Playlist loaded = Audio374138_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // The loaded list becomes ours, is synced to the service, shown, and saved
                    // back with the modes applied.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();

                    // When the service had our list or none, it is given the new instance
                    // directly.
                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls are refreshed, and a paused service on our list makes the label
                    // blink.
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // A missing or unreadable file leads to a full expand.
            if (PLAYLIST_MANAGER_NOT_LOADED_BROADCAST.equals(action))
            {
                // The playlist file could not be read, so expand the playlist.
                startPlaylistExpand();
                return;
            }
            if (PLAYLIST_MANAGER_EXPANDED_BROADCAST.equals(action))
            {
                // See if the service is playing our playlist, or has none.
                boolean same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

                // Get the saved playlist modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

                Playlist expanded = Audio374138_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    // The expanded list follows the same steps as a loaded one, minus the save,
                    // since the expand request asked the manager to save afterwards.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stop the refresh progress indicator.
                hideRefreshProgress();
                return;
            }
            if (!PLAYLIST_MANAGER_SAVED_BROADCAST.equals(action) && PLAYLIST_MANAGER_ERROR_BROADCAST.equals(action))
            {
                // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                // stops the progress indicator.
                String status = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle notifications from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handle state notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another activity's list are ignored, so this screen only follows
            // its own playback.
            if (!isPlayingCurrentPlaylist())
            {
                // The service is not playing this activity's playlist.
                return;
            }
            if (AUDIO_SVC_STATE_CHANGED_BROADCAST.equals(action))
            {
                // The state extra is converted to a PlaybackState constant to pick the reaction.
                String playState = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.STATE");
                intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playState))
                {
                    // Preparing shows the pause button and the new title at once, with progress
                    // reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTrackLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and clears the title unless it already reads "no
                    // track".
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTrackLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // Playing refreshes every control, which also restarts the progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        showTrackLabel();
                        break;

                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn on every state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (AUDIO_SVC_POSITION_CHANGED_BROADCAST.equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar and label jump to the reported position, defaulting to 0.
                    int position = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (AUDIO_SVC_NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action))
            {
                String text = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while stopped with a status message, that message
                // is kept in place of the new text.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // We're stopped and have a status message to keep displaying.
                    text = statusText;
                }

                setTrackTitleText(text);
            }
            else if (!AUDIO_SVC_TRACK_CHANGED_BROADCAST.equals(action) && AUDIO_SVC_ERROR_BROADCAST.equals(action))
            {
                // The service's error message replaces the title.
                String text = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitleText(text);
            }
        }
    }

    /**
     * Brings the cache service's item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Audio374138 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a worker thread, reconciling each cache record with the files on disk and
            // with the player.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage and auto-download settings are read once per pass.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another list is playing, each row is compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only URIs the cache service reports ready are reconciled.
                        if (activity.audioCacheService.isReady(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag.
                                if (!(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag is confirmed when the file
                                // exists, or reset to NONE otherwise.
                                if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded now when auto-download is on and the
                            // item is cacheable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadAndCache(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
                            {
                                // A row marked playing or streaming that is not the service's
                                // current item is marked STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused; any other state leaves the row as it is.
                        if (playingThisList && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled, as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isReady(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    continue;
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
