/*
 * Shows a playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, seek, previous, next, shuffle and repeat controls and a long-press menu of
 * per-track actions. The playlist is either built from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded and expanded by Audio373660_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a merge with the
 * service's copy and a list refresh. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop undoes each of these, so the two methods must stay
 * paired. The activity and the service can hold the same Playlist object, and
 * isServicePlayingPlaylist decides whether service state is reflected in the controls at all.
 * Setting a track as ringtone, notification or alarm sound first passes a write-settings check and
 * a storage-permission check, and only then starts SetRingtoneService.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.Manifest;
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
 * Besides its own buttons, the activity answers PlaylistAdapter's callbacks: it supplies the
 * activity class names, plays the track of a clicked row, and fills and handles the long-press
 * menu for a row, whose items carry the track number as their item id.
 */
public class Audio373660 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ActivityClassesProvider,
        PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the managed dialogs shown with showDialog and dropped with removeDialog;
     * onCreateDialog and onPrepareDialog switch on these two values, and the progress dialog is
     * where a track-info fetch is actually started.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * -1 means no source chosen yet; onCreate then takes NowPlayingFormatter's default, and the
     * value is used only to name the source in the generic share text when no track text is
     * available.
     */
    int sourceId = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when this is true, and the flag is saved and
     * restored with the instance state so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is set, and removes it otherwise.
     */
    private boolean needRefresh;
    /**
     * Background pass that reconciles cache entries with the playlist; it is created each time the
     * cache service connects and is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A ringtone request waiting on a permission step: type 1 is ringtone, 2 notification, 3
     * alarm, and -1 means none. The type also serves as the permission request code, which is how
     * onRequestPermissionsResult maps an answer back to a sound type.
     */
    private int pendingRequestType = -1;
    /**
     * Track index for the waiting ringtone request, or -1; every path that ends the request,
     * granted or refused, resets both fields to -1.
     */
    private int pendingRequestTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Shared by every instance of this activity; checkAdGate asks it whether the screen is
     * blocked.
     */
    private static AdGate adGate = new AdGate();
    private static boolean firstRun = true;

    /**
     * True when the track resource arrays need expanding through the playlist manager; it decides
     * whether the playlist is loaded by the manager service, whether it is saved to file in
     * onStop, and whether ads resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set at the moment the service connects or the track list is refreshed, track 0 starts
     * playing; it is cleared after use so this happens once.
     */
    private boolean pendingAutoScroll;

    /**
     * The playlist shown in the list; after the service connects it may be the very object the
     * service holds, so index and mode changes made here are seen by the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper cacheObserver;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between the cache service connecting and onStop or a disconnect.
     */
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirror of the text in the track title view; setTrackTitle writes it even when the view is
     * missing, and it is saved so the title survives recreation.
     */
    private String statusText;
    /**
     * Background colour from the theme, applied to the music controls bar when one is resolved.
     */
    private int bgColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * Starting tint for the main controls; applyThemeColor replaces it with the theme's foreground
     * colour.
     */
    private int accentColor = -536870913;
    /**
     * Starting tint for the shuffle and repeat indicators; applyThemeColor derives it from
     * accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set when the connection arrives; bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is still pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the long-press menu entries and their handlers; an entry is offered and acted
     * on only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Visibility the blink tick applies next to the current-time view; each tick flips it.
     */
    private boolean timeVisible = false;
    private TextView titleView;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here touch views and dialogs safely from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index passed in the launching intent under "AutoPlayTrack", -1 for none;
     * refreshTrackList or the service connection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Scroll offset of the track-info dialog's ScrollView; captured in onSaveInstanceState only
     * while the dialog is showing, restored in onCreate, and reset to 0 whenever fresh info is
     * loaded.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog's sections; filled by fillTrackInfo, saved and restored
     * across recreation, and read by onPrepareDialog, which hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value tells onPrepareDialog for the progress
     * dialog to start a fetch, and it is saved so a fetch in progress is restarted after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; kept so the progress dialog's cancel and onDestroy can cancel it,
     * and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Address compared by isNewHtml: a live stream whose address equals this value gets no
     * stream-info fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; the dialog's OK button and cancel clear it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    // Connection to the audio playback service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService; audioService
            // is null-checked below rather than assumed present.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls with the service's current state before the playlist
            // hand-over below; a playlist the service does not hold yet shows as no track.
            updatePlayerUi();
            // Make sure the time blinks if the player is paused
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Check to see if the service holds an updated copy of this playlist and if so use it
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSame reports as ours,
                // its object replaces ours so both sides share one instance and its current index.
                // If it holds a different non-empty playlist, nothing is handed over and the
                // service keeps playing its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class resets the retry counter and
                        // turns auto start off, so a newly connected activity does not begin
                        // playback by itself.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours is handed over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over pendingAutoScroll; both
                // are cleared so playback is started at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoScroll = false;
                } else if (pendingAutoScroll) {
                    playTrack(0);
                    pendingAutoScroll = false;
                }
            }

            // Icons follow the stored preferences, read through getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the last service object.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service selects and preloads its data files before the sync task starts, because
            // the task reads activity.cacheService and queries cache entries on a background
            // thread.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio373660_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task holds the activity explicitly and reads its playlist, services and list
            // through that field.
            cacheSyncTask.activity = Audio373660.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Cleared along with cacheBound when the cache service goes away.
            cacheObserver = null;
        }
    };

    /**
     * Builds the share text for an item. Example: title "Intro", album "Live", artist "Band" gives
     * "Intro (Live, Band)"; with album empty it gives "Intro (Band)"; with no album, artist or
     * year it is just "Intro". A shareable item has its uri appended after a space. With no title
     * the uri alone is used, and a null item gives an empty string; the result always passes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        // Display song name and album information if available
        String songDisplay = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumNonEmpty = album != null && album.length() > 0;
                boolean artistNonEmpty = artist != null && artist.length() > 0;
                boolean yearNonEmpty = year != null && year.length() > 0;
                if (albumNonEmpty || artistNonEmpty || yearNonEmpty) {
                    songDisplay = title + " (";
                    if (albumNonEmpty) {
                        songDisplay += album;
                        if (artistNonEmpty) {
                            songDisplay += ", " + artist;
                        }
                        if (yearNonEmpty) {
                            songDisplay += ", " + year;
                        }
                    } else {
                        if (artistNonEmpty) {
                            songDisplay += artist;
                            if (yearNonEmpty) {
                                songDisplay += ", " + year;
                            }
                        } else if (yearNonEmpty) {
                            songDisplay += year;
                        }
                    }
                    songDisplay += ")";
                } else {
                    songDisplay = title;
                }
                if (item.hasShareableUri()) {
                    if (songDisplay.length() > 0) {
                        songDisplay += " ";
                    }
                    songDisplay += item.uri;
                }
            } else {
                String itemName = item.uri;
                if (itemName != null && itemName.length() > 0) {
                    songDisplay = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songDisplay);
    }

    /**
     * Fills the dialog fields from an item and an optional stream result. The empty result is
     * recognised by reference to DownloadResult.empty(), and in that case only the item's title
     * and description are used. Artist, album and year are always cleared here.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast = "";
        if (result != null && result != DownloadResult.empty()) {
            String eol = System.getProperty ("line.separator");
            // The stream's current song title goes below the track title after two line
            // separators; an empty song title leaves the track title alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus is shown as online, zero as offline, followed by listener
            // counts, peak, maximum and bitrate on separate lines.
            if (result.streamStatus != 0) {
                shoutcast = getString(R.string.metadata_status_online) + eol;
            } else {
                shoutcast = getString(R.string.metadata_status_offline) + eol;
            }
            shoutcast += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + eol
                       + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                       + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                       + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks that may run off the main thread, so the task fields are cleared
     * at once and all dialog work is posted to the handler.
     */
    private void onTrackInfoLoaded(final AudioItem item, final DownloadResult result)
    {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates and prepares it again for a new fetch.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, result);
                    // Fresh info always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary colour; SHUFFLE keeps the current
     * drawable and tints it with the accent colour; any other value gets the secondary tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is shuffled when shuffle is turned on. The service's list is reshuffled only if
     * its order differs from ours, so a list the service shares with us is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (playlist != null) {
                    same = servicePlaylist.hasSameOrder(playlist);
                } else {
                    same = false;
                }
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The mode is stored as its enum name under "PLAYLIST_MODE", which getShuffleMode reads
        // back; commit writes it synchronously before the toast shows.
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary colour, ONE_TRACK the repeat-one
     * drawable in the accent colour, and ALL_TRACKS the plain drawable in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its setter, the local playlist field is set directly, and the
     * choice is stored as its enum name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside touches, where no button is reported.
     */
    private void showConfirmDialog(String mainMessage,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(mainMessage)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Remembers the request, then asks the user to allow changing system settings. OK opens the
     * system write-settings screen with request code 50, and onActivityResult continues from
     * there; any other answer or a cancel drops the pending request.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // permission toggle.
                            intent.setData(Uri.parse("package:com.elmemex.dev.momolandfullsongfree.mp3"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Second step of a ringtone request. With storage permission already granted, setSound runs at
     * once and the request is cleared. Otherwise the system permission request is made with
     * requestType as its request code, after an explanation dialog when the platform says a
     * rationale should be shown.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestType, which holds the
                                    // requestType set on entry, as the request code.
                                    ActivityCompat.requestPermissions(Audio373660.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other value sets nothing.
            switch (requestType) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used in requestStoragePermission. grantResults can
     * be empty when the request is interrupted, hence the length check before reading the first
     * result. The pending request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is not relied on; the
     * permission is read again, and if granted the stored request moves on to the
     * storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play and pause are shown as alternatives. The flag is ANDed with isServicePlayingPlaylist,
     * so while the service plays some other playlist this screen shows Play. The buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tick action for blinking the current time while paused; it is started on a Paused state and
     * stopped by stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips visibility, so a paused time readout blinks. stopTimeBlink
                // stops it and leaves the readout visible.
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then reposts itself after 1000 ms only
     * while the service is playing. The loop ends when playback stops, when audioService is null,
     * or when seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows the time as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                }   // seekBar != null
            }   // audioService != null
        }   // run()
    };   // progressUpdater

    /**
     * Hook through which the base activity sets this screen's layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no background colour was resolved, so the controls bar keeps its layout background;
     * the foreground colour goes through applyThemeColor either way.
     */
    @Override
    protected final void onThemeColorsResolved(int backgroundThemeColor, int foregroundThemeColor) {
        if (backgroundThemeColor != -1) {
            bgColor = backgroundThemeColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(bgColor);
            }
        }
        applyThemeColor(foregroundThemeColor);
    }

    /**
     * With -1 the accent colour comes from the toolbar theme's foreground, if that theme attribute
     * resolves; otherwise the given colour is used. The secondary colour starts equal to the
     * accent and is replaced by the toolbar theme's secondary colour for that accent when the
     * theme exists. Play, pause, prev, next, title and time views take the accent colour; the
     * shuffle and repeat indicators take the secondary colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    accentColor);
        }

        ImageView temp;
        temp = findViewById(R.id.play);
        if (temp != null) {
            temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        temp = findViewById(R.id.pause);
        if (temp != null) {
            temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tempTV = findViewById(R.id.track_title);
        if (tempTV != null) {
            tempTV.setTextColor(accentColor);
        }
        tempTV = findViewById(R.id.time_current);
        if (tempTV != null) {
            tempTV.setTextColor(accentColor);
        }
        temp = findViewById(R.id.prev);
        if (temp != null) {
            temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        temp = findViewById(R.id.next);
        if (temp != null) {
            temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        temp = findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        temp = findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tempTV = findViewById(R.id.time_total);
        if (tempTV != null) {
            tempTV.setTextColor(accentColor);
        }
    }

    @Override
    public final void refreshAdLayout() {
        super.refreshAdLayout();
        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
    }

    /**
     * Order here: controls are inflated and wired, the list is set up, saved state is restored,
     * then the playlist is either built from resources, requested from the manager service, or
     * left to a load already in progress. Playback itself waits for the service binding made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry all updates from the audio service, the ringtone service and the
        // playlist manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio373660_activity_title);

        // The stub is swapped for the music controls layout; with the inflated id set to NO_ID the
        // inflated view keeps the id from its own layout.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Use bottom button bar for playback
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the RecyclerView and set up its layout manager
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes don't trigger a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = NowPlayingFormatter.getDefaultSourceId(this);
        }

        boolean trackInfoPending;
        // A saved progress item also counts as pending track info even when the dialog was not
        // showing yet, because the fetch will be restarted.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Consumed once, either by refreshTrackList or by onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }   // intent != null
        pendingAutoScroll = false;

        // When the manager service is not already loading, the activity decides how to get its
        // playlist.
        if (!Audio373660_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373660_track_types,
                    R.array.Audio373660_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs;
                // Normally a saved playlist file up to 24 hours old is accepted: 60 * 60 * 1000 *
                // 24 = 86,400,000 ms, which fits in an int. While track info is showing or
                // pending, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    // 24 hours
                    maxAgeMillisecs = 60 * 60 * 1000 * 24;
                } else {
                    maxAgeMillisecs = 0;
                }
                Intent transmitIntent = new Intent(
                        "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio373660_PlaylistManager.class);
                transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME",
                        "Audio373660_playlist.json");
                transmitIntent.putExtra(
                        "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                // The manager answers later with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, handled by PlaylistManagerReceiver once onStart has registered it.
                startService(transmitIntent);
            } else {
                // Load playlist resources into the adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio373660/playlist_842025_750743_373660";
                builder.addTracks(this,
                          R.array.Audio373660_track_files,
                          R.array.Audio373660_track_titles,
                          R.array.Audio373660_track_descriptions,
                          R.array.Audio373660_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Attaches the adapter; the service is usually not bound yet, so any auto play
                // waits for onServiceConnected.
                refreshTrackList();
            }
        } else {
            // Playlist is being loaded or expanded, just update the menu
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373660_track_types,
                        R.array.Audio373660_track_files);
            }
            if (Audio373660_PlaylistManager.isExpanding(this)) {
                // The refresh animation is deferred until the menu exists, through
                // startProgressWhenReady.
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();

        // Keep a record of the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Takes colours from the toolbar theme; onThemeColorsResolved may replace them once the
        // theme colours are known.
        applyThemeColor(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates a view kept in trackInfoView and clears showingTrackInfo on OK or
     * cancel. PROGRESS_DIALOG is an indeterminate spinner whose cancel stops the running fetch.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
        case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner also cancels the fetch and clears pendingItem, so
                        // the result never opens the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. TRACK_INFO_DIALOG is filled from the trackInfo fields.
     * PROGRESS_DIALOG starts the fetch for pendingItem, picking a stream, asset or item task by
     * the track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // The view is filled only when the dialog is meant to be showing.
            if (showingTrackInfo && trackInfoView != null) {
                String value;
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    tv.setText(value);
                }
                // Each section has a heading, a divider line and a text view; all three are shown
                // together only when the text is non-empty and hidden together otherwise. The
                // album, year, stream and description sections below repeat this rule.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case PROGRESS_DIALOG:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried only when isNewHtml accepts the address; otherwise the
                // dialog opens at once with the empty result, which shows just the item's own
                // title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final DownloadResult result)
                            {
                                Audio373660.this.onTrackInfoLoaded(item, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback passes DownloadResult.empty() rather than the received info, so
                    // for non-live tracks the dialog shows the item's own title and description.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            Audio373660.this.onTrackInfoLoaded(item, DownloadResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Asset names are relative to the playlist's folder when it has one.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // folder leaves "a.mp3".
                            String assetFileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        ItemInfoTask itemTask = new ItemInfoTask(listener);
                        infoTask = itemTask;
                        itemTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Keys match those read in onCreate; the dialog scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads the saved bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read afresh on each start, so a changed preference takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with its START action and player type 0; bindRequested keeps a
        // second start from binding again before the first connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service connects, showing the no-track state until
        // onServiceConnected refreshes the controls.
        updatePlayerUi();
    }   // onStart

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's player state and current track so the
        // next launch can restore them.
        savePosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for the expandable-playlist layout.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters the three receivers, drops cached
     * views so they are looked up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only save if manager is not already saving
        if (playlistExpandable && !Audio373660_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop, which stops reposting once it finds
        // no seek bar.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels any info fetch so its callback does not touch a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when sharing is off it is
        // removed.
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a refresh requested earlier
        // starts animating now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items that set handled return true; any other item, including the shuffle entries after
     * their mode is applied, returns what the base class answers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.share:
            {
                // Share text comes from the service's now-playing text when it is prepared,
                // skipping the no_track text, plus the current item's uri when it is shareable.
                // With the service not prepared, the playlist's selected track is used; with
                // nothing at all, a generic message naming the source.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songDisplay = audioService.getNowPlayingText();
                    if (songDisplay != null && songDisplay.length() > 0 &&
                            !songDisplay.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songDisplay);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += track.uri;
                        }
                    }
                } else {
                    // If audio is stopped, but the user has selected a song previously, use that song
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Generate a generic string if nothing is selected
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            NowPlayingFormatter.getSourceName(this, sourceId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            }
            break;
        // This screen always answers that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Saves the list position before the playlist is replaced by the expansion.
            savePosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio373660_activity_title);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat choices apply only when a playlist exists; without one they fall through to the
        // base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes, so the menu reflects
     * the preference rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                menuItem = shuffleMenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;
                }
                menuItem = repeatMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Named preferences shared by any activity that opens the same file; the modes live here,
     * while the list position goes to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elmemex.dev.momolandfullsongfree.mp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.
                    ShuffleMode.valueOf(preferences.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.
                    RepeatMode.valueOf(preferences.
                    getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cached path; the cache sync task calls it from its background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Null never counts as new.
     */
    private boolean isNewHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. When the service holds no playlist, the new one is simply handed over.
     * Callers assign the new playlist to the playlist field before calling, so the isEqualTo
     * comparison is made against it.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.syncState();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // The service holds a different playlist, so it is left alone and nothing is
                    // handed over.
                    if (!oldPlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when its item is the one the service is on; otherwise
                    // the service's item is looked up in the new playlist, first as an item and
                    // then by uri. Example: the service is on an item that sits at index 5 of the
                    // new list while the old index no longer matches, so index 5 becomes current.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        trackIndex = -1;

                        // Find the track the audio service is using in the new playlist
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is carried over so the new playlist reports the service's
                // real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Registers a skeleton playlist (name, modes, owner) as the manager's current playlist and
     * sends the resource-array ids for it to fill. The manager also saves the result because
     * SAVE_AFTER_EXPANDING is true, and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio373660_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio373660/playlist_842025_750743_373660";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio373660_PlaylistManager.setCurrentPlaylist(builder.build());

        // Send the resource IDs for the playlist entries
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio373660_track_files);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio373660_track_titles);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio373660_track_descriptions);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio373660_track_types);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME",
                "Audio373660_playlist.json");
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PlaylistManagerReceiver sees the expansion end or fail.
        startRefreshing();
    }

    /**
     * Attaches the adapter or gives it the current playlist, scrolls to the position saved by
     * savePosition (0 when none), then handles auto play. Example: autoPlayTrack is 2 and the
     * service is paused on another playlist, so track 2 plays; if the service is already playing,
     * nothing starts but autoPlayTrack is still cleared.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio373660));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position from the last run
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                // Start playing if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto play request the method stops here, leaving pendingAutoScroll as it
                // was.
                if (!pendingAutoScroll) {
                    return;
                }
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                // Start playing if the service is stopped, or paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            pendingAutoScroll = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current track index.
     */
    private void savePosition() {
        // Record the current index into the list so we can restore it on create
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current slot rather than from the intent, so
     * the slot is set before the SAVE request is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.action.SAVE",
                null, this, Audio373660_PlaylistManager.class);
        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME",
                "Audio373660_playlist.json");
        Audio373660_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time and title setters look their views up lazily; onStop drops titleView so the next
     * call finds the view again.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is remembered even when the view cannot be found, so onSaveInstanceState still
        // saves it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends its play
     * action with the index. The item comes from the adapter, so nothing happens until the list
     * has an adapter and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Update the service playlist to have the new track index
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            titleView = null;

            // Not bound yet: binding with the play intent and returning leaves the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshing() {
        // Start progress animation for refresh menu item, or defer it until the item exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a start still waiting for the menu.
     */
    private void stopRefreshing() {
        // Stop progress animation if it's running, or make sure it
        // doesn't start when it becomes ready
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service's playlist isSame ours; playback state is not consulted, so a stopped
     * service holding this playlist also counts.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null) &&
               playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Two states. When the service is absent or on another playlist, the controls reset to no
     * track with the seek bar disabled. Otherwise the seek bar is enabled and sized to the
     * duration, the title, times and play/pause buttons follow the service, and progress updates
     * start if it is playing. The seek bar is looked up on each call.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // current text is empty or no_track, so an error message or other text set by
                    // a broadcast stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // Position or duration -1 shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }   // fromUser && audioService != null
                    }   // onProgressChanged

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }   // onStartTrackingTouch

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }   // onStopTrackingTouch
                });

                // Show the pause button if music is playing
                updatePlayPauseButtons(audioService.isPlaying());
            }   // audioService != null
        }   // seekBar != null
    }

    /**
     * Turns service broadcasts into control updates, ignoring all of them while the service holds
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // AudioService status update received
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }   // no playlist

            if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.STATE");
                intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);

                // The STATE extra is a PlaybackState name. Stopped resets position and buttons and
                // blanks a real title; Paused shows Play and starts the blink; Playing refreshes
                // everything; Preparing shows the coming title with the pause button and a zero
                // position.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // A stopped player blanks the title only when it is not already showing
                    // no_track.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }   // switch on play state

                // Rows display playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int seekValue = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    setCurrentTime(TimeFormatter.format(seekValue));
                }
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A stopped player keeps the status text that is
                // showing, unless it is "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = statusText;
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are shown through the other broadcasts
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorText = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones the device has telephony. The first failing
     * check shows a toast; passing all starts SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Can't set sounds from live streams
                    if (!item.type.isLiveStream()) {
                        boolean canSetRingtone = true;
                        // ... and can't set ringtones on devices without telephony
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            if (!hasTelephony()) {
                                canSetRingtone = false;
                            }
                        }

                        if (canSetRingtone) {
                            // Start the ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent); // async
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The toast is created once with empty text and retargeted for each message, so messages
     * replace each other.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blink and leaves
     * the readout visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }

    }   // SetRingtoneReceiver

    /**
     * Menu group ids select the action and item ids carry the track number: 6 is track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Ringtone is offered only on devices with
     * telephony, and an invalid index gives no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Can't set ringtones on devices without telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }   // playlist != null
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track number as their item id, and -1 means there is no track.
        // The group id selects the action, matching the groups added in onCreateItemContextMenu.
        if (item.getItemId() != -1) {
            int trackNumber = item.getItemId();
            AudioItem audioItem;

            switch (item.getGroupId()) {
            // Sound requests pass the write-settings check first; the storage-permission step and
            // setSound follow once that is granted.
            case 1:     // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackNumber);
                    } else {
                        requestWriteSettings(1, trackNumber);
                    }
                }
                break;
            case 2:     // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackNumber);
                    } else {
                        requestWriteSettings(2, trackNumber);
                    }
                }
                break;
            case 3:     // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackNumber);
                    } else {
                        requestWriteSettings(3, trackNumber);
                    }
                }
                break;
            // Shares the track's text, falling back to a generic message naming the source when
            // the built text is empty.
            case 4:     // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // Put out a generic share message
                                nowPlayingText = getString(R.string.listening_to,
                                        NowPlayingFormatter.getSourceName(this, sourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:     // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog matters: onPrepareDialog reads it
                        // to start the fetch.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and then plays it. The play request is wrapped
            // in a PendingIntent that the cache service fires after the download, and carries a
            // second PendingIntent that reloads the playlist file. Each gets its own IdGenerator
            // request code, so two downloads do not share one PendingIntent and overwrite each
            // other's extras.
            case 11:    // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String address = audioItem.uri;
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent transmitIntent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                        transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX",
                                trackNumber);
                        transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        transmitIntent.putExtra(
                                "com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373660_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio373660_PlaylistManager.
                                createLoadIntent(this, "Audio373660_playlist.json");
                        transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        intentId,
                                        transmitIntent,
                                        0); // flags
                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download is requested through a DOWNLOAD intent with AUTOPLAY
                            // true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(address, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                        );
                                downloadIntent.putExtra(
                                        "com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", address);
                                downloadIntent.putExtra(
                                        "com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio373660_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound service caches it directly, or a DOWNLOAD intent is sent
            // with AUTOPLAY false.
            case 12:    // download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAndCache(audioItem.uri);
                        } else {
                            Intent transmitIntent = new Intent(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                    );
                            transmitIntent.putExtra(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", audioItem.uri);
                            transmitIntent.putExtra(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", false);
                            startService(transmitIntent);
                        }
                    }
                }
                break;
            case 13:    // cancel download
                if (playlist != null &&
                    cacheService != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:    // play
            case 15:
                playTrack(trackNumber);
                getEventName();
                getString(R.string.Audio373660_activity_title);
                break;
            // Pause, stop and reset act only when the service plays this playlist and the chosen
            // track is its current one.
            case 16:    // pause
                if (audioService != null &&
                    playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // stop
                if (audioService != null &&
                    playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:    // reset
                if (audioService != null &&
                    playlist != null) {
                    boolean makeDirty = false;
                    if (playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        // Reset seeks the current track back to the start, then the list is
                        // redrawn.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                        }
                        makeDirty = true;
                    } else if (cacheService != null) {
                        makeDirty = true;
                    }
                    if (makeDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound service or through a DELETE
            // intent.
            case 19:    // delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent transmitIntent = new Intent(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            transmitIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI",
                                                    audioItem.uri);
                            startService(transmitIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }   // switch on group item ID
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A missing telephony manager counts as having telephony; PHONE_TYPE_NONE means the device has
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int textId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            textId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            textId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            textId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textId);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true.
     */
    private boolean canWriteSettings () {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Previous and next go through the service when it plays this playlist;
     * otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio373660_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }   // switch view
        }   // view != null
    }   // onClick

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio373660_activity_title);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio373660_activity_title);
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, merge it into the service, refresh the list and icons; LOADED also
     * writes the file back. NOT_LOADED starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one that isSame the old one, in which case the new playlist is
                // handed to it after the merge.
                boolean isPlaying = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio373660_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences win over any modes saved in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // Make sure the time blinks if the player is paused
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }   // loadedPlaylist != null
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio373660_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here: the expansion request already asked the manager to save
                    // afterwards.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }   // expandedPlaylist != null
                stopRefreshing();
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio373660.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra is a PlaylistStatus name; only an expansion error changes
                    // anything here.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }   // PlaylistManagerReceiver

    @Override
    protected final boolean checkAdGate() {
        // Asks the shared gate whether the screen is blocked, passing "none".
        return adGate.isBlocked(this, "none");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback, on a background thread, and
     * redraws the list afterwards only if something changed. A downloaded entry loses its flag
     * when storage is unavailable or its file is missing; a DOWNLOADED state becomes the
     * downloaded flag or NONE; with the service present, queued downloads restart and playback
     * states are matched to the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio373660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                        activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // isCurrentTrack is only acted on together with isPlayingPlaylist.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each track, so onStop's cancel ends the pass
                    // between entries.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String address = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isReady(address)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads && activity.hasCachedFile(address))) {
                                        activity.cacheService.setDownloaded(address, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.hasCachedFile(address)) {
                                        activity.cacheService.setDownloaded(address, true);
                                    } else {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state is read from the live cache entry, after the setStatus
                                // calls above. So a DOWNLOADED entry just reset to NONE is not
                                // treated as queued or playing here.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads restart only when auto download is on and the
                                // item is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads of cacheable, non-live items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadAndCache(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(address, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Sync the state of the track that is currently playing
                            if (isPlayingPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playingState;
                                // The current track gets STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left alone in any other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(address, playingState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.cacheService.isReady(address)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(address);
                                if (cacheItem.downloaded) {
                                    if (keepDownloads && activity.hasCachedFile(address)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(address, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.hasCachedFile(address)) {
                                        activity.cacheService.setDownloaded(address, true);
                                    } else {
                                        activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result reports whether any entry changed, which onPostExecute uses to decide on
            // a redraw.
            return new Boolean(result);
        }   // doInBackground()

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }  // CacheSyncTask
}
