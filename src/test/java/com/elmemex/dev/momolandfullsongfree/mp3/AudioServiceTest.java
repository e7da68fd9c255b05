/*
 * Runs AudioService under Robolectric with a fake media player whose every source reports a
 * one-second length. It drives the service with the same Intents a screen sends, then checks its
 * state, its getters and the local broadcasts it emits. setUp records each data source given to
 * the player, each shadow player created and each broadcast of five watched actions into lists the
 * tests read afterwards. The service is created with a START intent, reached through its binder,
 * and given a three-track list of two asset files and one stream. Each command is followed by
 * idling the main looper, so callbacks already due have run before any assertion.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the screens do: bind, hand it the list, send it actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix from which every action, extra and broadcast name in these tests is built by
     * concatenation, e.g. P + "broadcast.ERROR".
     */
    private static final String P = "com.elmemex.dev.momolandfullsongfree.mp3.";
    /**
     * Used only as a stream entry: because it starts with "http", playlist() gives it the type
     * "stream".
     */
    private static final String STREAM = "http://localhost:8000/";

    /**
     * Filled in arrival order by the receiver registered in setUp; received() and the last-element
     * checks read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every data source handed to a shadow player, appended by the media-info provider below.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Each shadow player in creation order; the error test fires errors on the newest one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's part: every data source is a one-second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A duration of 1000 ms, which getDuration is expected to return and which the 1100 ms
            // idles in the completion test run past.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; any other broadcast the service sends
        // never reaches the list.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Bound with the START intent, as a screen's onStart does
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() only runs onCreate; onBind is then called directly, and the test works on the
        // instance the binder's serviceRef holds.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        // Indexes 0 and 1 are asset files and index 2 is the stream, which the stream and repeat
        // tests rely on.
        playlist = playlist("tone_a.mp3", "tone_b.mp3", STREAM);
        service.setPlaylist(playlist);
        // Reset so that the error test can expect exactly 2 after three player errors.
        service.retryCount = 0;
        service.setAutoStart(false);
    }

    /**
     * Builds a list owned by the Audio373660 screen, using each name as uri, title and
     * description. A name starting with "http" gets type "stream" and any other gets "file", so
     * ("a.mp3", STREAM) yields {file, stream}.
     */
    private Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio373660/playlist_842025_750743_373660";
        builder.ownerClassName = P + "Audio373660";
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].startsWith("http") ? "stream" : "file";
        }
        return builder.addTracks(files, files, files, types).build();
    }

    /** The screen's playTrack: PLAY with TRACK_INDEX. */
    private void play(int index) {
        // Uses the service's own play action and class, so the intent reaches onStartCommand just
        // as a screen's would.
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        send(intent);
    }

    private void send(String action) {
        send(new Intent(action, null, context, service.getClass()));
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1; the looper is idled afterwards so that posted
        // work already due has run before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /**
     * Runs only the tasks that are due now on the paused main looper. It never reaches the end of
     * a one-second track, which is why the completion test uses idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in arrival order, the named string extra from each recorded broadcast with the
     * action P + "broadcast." + name. A broadcast without that extra adds null, so size() still
     * counts it, as the TRACK_CHANGED checks need.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void playPauseResumeStopAsTheScreenSendsThem() {
        // Index 1 is tone_b.mp3; the expected broadcasts are Preparing then Playing for the state,
        // and exactly one TRACK_CHANGED.
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("tone_b.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("tone_b.mp3", service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(List.of("tone_b.mp3"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, received("TRACK_CHANGED", "STATE").size());

        // The now-playing notification keeps the service in the foreground and opens the owner screen
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("tone_b.mp3", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio373660", open.getComponent().getClassName());

        // seekTo is called directly rather than through an Intent; after idling, the last recorded
        // broadcast must carry SEEK_POSITION 400.
        service.seekTo(400);
        idle();
        assertEquals(400, service.getCurrentPosition());
        assertEquals(400, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground, so the notification is checked while it
        // is still playing.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // PLAY on the paused track resumes it where it was, without a new track
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());
        // TRACK_CHANGED is still counted once, because resuming the same index is not a new track.
        assertEquals(1, received("TRACK_CHANGED", "STATE").size());

        // After STOP the service holds no current item, reports position -1 and shows the no_track
        // text.
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                received("STATE_CHANGED", "STATE"));
    }

    /**
     * Both lists hold tone_a.mp3 at index 0, yet PLAY after setPlaylist with the other screen's
     * list must give a second TRACK_CHANGED. A new list's track therefore starts even when its uri
     * matches the one already playing.
     */
    @Test
    public void theSameFileNameInAnotherScreensListStartsThatFile() {
        play(0);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio374134/playlist_842025_750743_374134";
        builder.ownerClassName = P + "Audio374134";
        service.setPlaylist(builder.addTracks(new String[] {"tone_a.mp3"}, new String[] {"A"},
                new String[] {""}, new String[] {"file"}).build());
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(2, received("TRACK_CHANGED", "STATE").size());
    }

    @Test
    public void liveStreamPlaysFromItsUri() {
        // Index 2 is the stream entry; the last recorded data source must equal the stream URI, so
        // that URI reaches the player exactly as given.
        play(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(STREAM), sources.get(sources.size() - 1));
    }

    @Test
    public void nextAtTheEndOfTheListFollowsTheRepeatMode() {
        // Each mode starts again from play(2), the last index. Under OFF, NEXT stops at index 2;
        // under any other mode it wraps to index 0 and plays tone_a.mp3.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            play(2);
            send(service.getNextAction());
            if (mode == Playlist.RepeatMode.OFF) {
                assertTrue(service.isStopped());
                assertEquals(2, playlist.getCurrentIndex());
            } else {
                // a manual NEXT leaves the track even when it repeats
                assertTrue(mode.name(), service.isPlaying());
                assertEquals(0, playlist.getCurrentIndex());
                assertEquals("tone_a.mp3", service.getCurrentItem().uri);
            }
        }
        // PREVIOUS under the last mode the loop tried is expected to land on the stream at index
        // 2.
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(STREAM, service.getCurrentItem().uri);
    }

    @Test
    public void aCompletedTrackMovesOnPerRepeatMode() {
        play(0);
        // 1100 ms passes the 1000 ms track length, so tone_a.mp3 completes and, under the list's
        // initial repeat mode, playback moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays index 1 on completion; TRACK_CHANGED stays at 2, one for play(0) and
        // one for the move to index 1, so a replay does not count as a change.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, received("TRACK_CHANGED", "STATE").size());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF at the last index, completion stops playback instead of wrapping.
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedSendsError() {
        // An asset that is not there: no retry, the screens get Stopped then ERROR
        service.setPlaylist(playlist("missing.mp3", "tone_a.mp3"));
        play(0);
        assertTrue(service.isStopped());
        List<String> errors = received("ERROR", "ERROR_MESSAGE");
        // The message is unable_to_play_track formatted with the missing uri, and the first state
        // broadcast is Stopped, with no Preparing before it.
        assertEquals(List.of(context.getString(R.string.unable_to_play_track, "missing.mp3")), errors);
        assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(0));

        // A player error is retried twice, then reported
        play(1);
        // Playing is checked before each error, so after each of the first two errors idle()
        // leaves the service playing again. After the third error it stops with retryCount 2,
        // adding one ERROR to the earlier one.
        for (int i = 0; i < 3; i++) {
            assertTrue(service.isPlaying());
            players.get(players.size() - 1).invokeErrorListener(1, 0);
            idle();
        }
        assertTrue(service.isStopped());
        assertEquals(2, service.retryCount);
        assertEquals(2, received("ERROR", "ERROR_MESSAGE").size());
    }
}
