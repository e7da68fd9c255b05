package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it: asset files from the playlist's folder,
 * remote files and live streams. Screens bind to it, send it the actions below and follow it
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Names are broadcast and read back with valueOf, so their case matters. */
    public enum PlaybackState { Stopped, Paused, Playing, Preparing }

    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /** A track whose player fails is tried again this many times before ERROR is sent. */
    private static final int MAX_RETRIES = 2;

    /** The live service, for the static hooks the playlist managers call from their threads. */
    private static volatile AudioService instance;

    /** Retries spent on the current track; the screens reset it before each user action. */
    public int retryCount;

    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    /** The folder of the list currentItem came from: a uri alone names a file only within its list. */
    private String currentFolder;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Kept from the last intent that carried it, and echoed in every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 means no index. play falls back to the current or the first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    // PREVIOUS always rebuilds the player through startTrack, even on the same
                    // track.
                    startCurrent();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    advance();
                }
            }
            // START only binds; nothing to do
        }
        // If the system kills the service, it is not restarted until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's list; it starts playback only when auto-start is on and nothing plays. */
    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped service with a valid current index auto-starts. A list set while playing
        // or paused does not interrupt playback.
        if (autoStart && playlist != null && state == PlaybackState.Stopped
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public synchronized void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public synchronized Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public synchronized Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or the no-track text when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.track_has_no_title);
        }
        return currentItem.title;
    }

    /** Milliseconds into the track, -1 when none is prepared. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears prepared
        // before dropping the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** A manager loaded p (may be null): adopt it when the service holds a list with its id. */
    static void onPlaylistLoaded(Playlist p) {
        // The volatile is read once, so an onDestroy in between cannot null it after the check.
        AudioService service = instance;
        if (service != null && p != null) {
            synchronized (service) {
                Playlist held = service.playlist;
                // Only a list with the held list's identity replaces it. A load for another list
                // is dropped.
                if (p.isSame(held)) {
                    AudioItem item = held.getCurrentItem();
                    if (item != null) {
                        // The current index follows the playing item's uri into the new list.
                        p.setCurrentIndex(p.indexOfUri(item.uri));
                    }
                    // The adopted list takes over the playback state that setState kept on the old
                    // one.
                    p.playerState = service.state;
                    service.playlist = p;
                }
            }
        }
    }

    /** A manager expanded a list into expanded: adopted as a loaded one is. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Plays the track at index (or the current one, or the first); resumes it when paused. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with a valid current index 3 plays 3. With no valid current index it
            // plays 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resumes only the same track from the same folder. Anything else rebuilds the player.
        if (player != null && AudioItem.areSame(item, currentItem) && TextUtils.equals(playlist.folder, currentFolder)) {
            // When already playing or preparing, PLAY on the same track does nothing.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused before preparing finished. Going back to Preparing lets onPrepared
                    // start it.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared will not start it
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Starts the playlist's current track, or stops when there is none. */
    private void startCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startTrack(item);
        } else {
            stop();
        }
    }

    private void startTrack(AudioItem item) {
        // Released before currentItem changes, so prepared is false while the new player is set
        // up.
        releasePlayer();
        currentItem = item;
        currentFolder = playlist.folder;
        // Sent before the player is built, so screens see the new track even when setup fails.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the list's folder, e.g. folder "rock" and uri "a.mp3"
                // open assets/rock/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    // The descriptor may point inside a larger file. Offset and length pick out
                    // the track, and it may be closed once this call returns.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Prepares in the background. onPrepared or onError follows.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation left the state Paused, so the track stays prepared but
        // unstarted.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK replays in place, with no new player and no TRACK_CHANGED broadcast.
            mp.seekTo(0);
            mp.start();
        } else {
            advance();
        }
    }

    /** On to the next track; with repeat OFF the list ends after its last track. */
    private void advance() {
        int last = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // An index that did not move under repeat OFF is taken as the end of the list. A one-track
        // list stops here.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == last) {
            stop();
        } else {
            startCurrent();
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        // retryCount is not reset per track, so retries add up across tracks until a screen resets
        // it. A track gets at most three attempts.
        if (retryCount < MAX_RETRIES && currentItem != null && playlist != null) {
            retryCount++;
            startTrack(currentItem);
        } else {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Gives up on the current track: stops, then tells the screens why. */
    private void fail() {
        // The title is read before stop() clears currentItem.
        String title = currentItem != null ? currentItem.title : null;
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // Cleared first, so getCurrentPosition and getDuration never reach a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list mirrors the state, so whoever holds the list can read it.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Foreground with a now-playing notification while playing, a plain one while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused);
        // A screen's list has the id ownerClassName + "/" + name (PlaylistBuilder); loading and
        // expanding keep the id, so it names the screen that owns the list
        int slash = playlist != null && playlist.id != null ? playlist.id.indexOf('/') : -1;
        // Needs an owner part before the slash, e.g. id "a.B/main" opens activity a.B. An id
        // starting with "/" gets no content intent.
        if (slash > 0) {
            Intent open = new Intent().setClassName(this, playlist.id.substring(0, slash))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT makes each update replace the one pending
            // intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, which notify then updates.
            stopForeground(false);
            manager.notify(R.id.audio_playback_notification, notification);
        } else {
            // Called again while in the foreground, this just replaces the notification under the
            // same id.
            startForeground(R.id.audio_playback_notification, notification);
        }
    }
}
