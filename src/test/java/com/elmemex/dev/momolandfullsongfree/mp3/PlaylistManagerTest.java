/*
 * Starts each screen's playlist manager service under Robolectric and checks its LOAD, EXPAND,
 * SAVE and CANCEL commands against the broadcasts it sends back. start() registers a receiver for
 * the manager's five result actions, whose names carry the screen's class name, and then creates
 * the service. send() delivers an Intent through onStartCommand, and await() polls the main looper
 * until the named broadcast appears, so work finished off the main thread is waited for. Each
 * manager's playlist is handed over and read back through its static setter and getter. Every test
 * shares one file name in the app's files directory.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Starts the playlist managers with the Intents the screens send and checks what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.elmemex.dev.momolandfullsongfree.mp3.";
    /**
     * Manager extras share one prefix for every screen, unlike the action and broadcast names
     * built from prefix.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Every manager uses this same file name, so check() deletes it before each manager's first
     * LOAD.
     */
    private static final String FILE = "Audio373660_playlist.json";
    /**
     * Uris in order that each expanded list must have; the entry at index 2 is the only live
     * stream.
     */
    private static final String[] EXPANDED_URIS = {"tone_a.mp3", "tone_b.mp3", "http://localhost:8000/", "tone_b.mp3", "tone_a.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Typed as any Service so that one set of helpers can drive every screen's manager class.
     */
    private ServiceController<? extends Service> manager;
    /**
     * Set by start(): the screen-specific base for action and broadcast names, e.g. P +
     * "Audio373660.PlaylistManager.".
     */
    private String prefix;
    private int startId;
    /**
     * Kept so that stopAudio can destroy it after the test, or before playing() builds another.
     */
    private ServiceController<AudioService> audio;

    @After
    public void stopAudio() {
        if (audio != null) {
            audio.destroy();
        }
    }

    /** An AudioService holding list, as one a screen plays from does. */
    private AudioService playing(Playlist list) {
        // Destroys any earlier instance first, so each check() call ends the previous manager's
        // AudioService before making its own.
        stopAudio();
        audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(list);
        return audio.get();
    }

    /** LOAD of a file that is not a playlist. */
    private String loadUnreadable() throws Exception {
        // Max age 0 keeps the age check out of the way, so the status reflects only the unparsable
        // content.
        Files.write(new File(context.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        return send(load(0), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS");
    }

    private void start(Class<? extends Service> cls, String screen) {
        prefix = P + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // Only these five results under the current screen's prefix are recorded; all recorded
        // broadcasts go into the shared received list.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(cls).create();
    }

    /** Sends intent through onStartCommand, as startService does, and waits for the broadcast. */
    private Intent send(Intent intent, String broadcast) throws InterruptedException {
        // ++startId gives every command a new start id.
        manager.withIntent(intent).startCommand(0, ++startId);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to 10 seconds, sleeping 5 ms between passes. Each pass idles the main
        // looper so that posted broadcasts reach the receiver, then takes the first matching
        // intent off the list, so a later await for the same action needs a new broadcast.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if ((prefix + "broadcast." + broadcast).equals(i.getAction())) {
                    // The return right after the removal means the for-each iterator is never
                    // advanced past a change to the list.
                    received.remove(i);
                    return i;
                }
            }
        }
        // After the deadline the message lists what did arrive, showing which broadcasts came
        // instead.
        throw new AssertionError("no " + broadcast + " broadcast; got " + received);
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, context, manager.get().getClass());
    }

    /** The LOAD of a screen's onCreate. */
    private Intent load(long maxAgeMillis) {
        Intent intent = action("LOAD");
        intent.putExtra(X + "FILENAME", FILE);
        // In milliseconds: 86400000 (one day) accepts a freshly saved file, and 0 accepts any age,
        // as the stale test shows.
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** A screen's expandPlaylist(): an empty shell in the manager and the arrays to fill it from. */
    private Intent expand(String screen, Consumer<Playlist> setCurrent) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // substring(5) drops the five letters of "Audio", so "Audio374134" gives a name ending in
        // 374134.
        builder.name = screen + "/playlist_842025_750743_" + screen.substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = P + screen;
        // The shell, with only name, AUTOMATIC source and owner set, is placed in the manager
        // before EXPAND is sent; EXPAND is expected to fill it from the resource arrays.
        setCurrent.accept(builder.build());
        Intent intent = action("EXPAND");
        intent.putExtra(X + "FILES_RES_ID", arrayOf(screen, "files"));
        intent.putExtra(X + "TITLES_RES_ID", arrayOf(screen, "titles"));
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", arrayOf(screen, "descriptions"));
        intent.putExtra(X + "TRACK_TYPES_RES_ID", arrayOf(screen, "types"));
        intent.putExtra(X + "FILENAME", FILE);
        // With saving on, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, and the tests await both.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The screen's own array, or Audio373660's (same tracks) while that screen's are not written. */
    private int arrayOf(String screen, String kind) {
        // getIdentifier returns 0 when no array of that name exists, and only then are
        // Audio373660's arrays used.
        int id = context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier("Audio373660_track_" + kind, "array", context.getPackageName());
    }

    private static void assertUris(Playlist playlist, String... uris) {
        // The size is checked first, so a list with extra or missing tracks fails before any index
        // is read.
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getItem(i).uri);
        }
    }

    @Test
    public void expandSavesAndLoadReadsItBackFresh() throws Exception {
        start(Audio373660_PlaylistManager.class, "Audio373660");
        Intent expand = expand("Audio373660", Audio373660_PlaylistManager::setCurrentPlaylist);
        // The service gets the shell before EXPAND runs; afterwards the service's list must be the
        // very object the manager returns.
        AudioService service = playing(Audio373660_PlaylistManager.getCurrentPlaylist());
        send(expand, "PLAYLIST_EXPANDED");
        Playlist expanded = Audio373660_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        assertUris(expanded, EXPANDED_URIS);
        assertEquals("Tone B again", expanded.getItem(3).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Audio373660/playlist_842025_750743_373660", expanded.folder);
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));

        // With the current list cleared, the getter can only return what LOAD produces.
        Audio373660_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(load(86400000L), "PLAYLIST_LOADED");
        Playlist playlist = Audio373660_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(playlist.isSame(expanded) && playlist.hasSameOrder(expanded));
        assertEquals("A short generated tone.", playlist.getItem(0).description);
        assertEquals(expanded.folder, playlist.folder);

        // SAVE of the list the screen changed, then LOAD gives the changed list
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(action("SAVE").putExtra(X + "FILENAME", FILE), "PLAYLIST_SAVED");
        Audio373660_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent takes no max age; the stale test shows it still loads a file older than
        // one day.
        send(Audio373660_PlaylistManager.createLoadIntent(context, FILE), "PLAYLIST_LOADED");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio373660_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        start(Audio373660_PlaylistManager.class, "Audio373660");
        // There is no file yet, so the status is NOT_FOUND.
        assertEquals("NOT_FOUND", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        send(expand("Audio373660", Audio373660_PlaylistManager::setCurrentPlaylist), "PLAYLIST_SAVED");
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the timestamp by 90000000 ms (25 hours), past the 86400000 ms (24 hours)
        // limit of the next LOAD, which must report STALE and leave the current list null.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio373660_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("STALE", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(null, Audio373660_PlaylistManager.getCurrentPlaylist());
        // max age 0 turns the check off
        send(Audio373660_PlaylistManager.createLoadIntent(context, FILE), "PLAYLIST_LOADED");
        assertUris(Audio373660_PlaylistManager.getCurrentPlaylist(), EXPANDED_URIS);

        assertEquals("ERROR_LOADING", loadUnreadable());
        // After the failed load the loading flag must be clear.
        assertFalse(Audio373660_PlaylistManager.isLoading((ContextWrapper) context));
    }

    @Test
    public void cancelReportsTheJobsCancelled() throws Exception {
        start(Audio373660_PlaylistManager.class, "Audio373660");
        Intent expand = expand("Audio373660", Audio373660_PlaylistManager::setCurrentPlaylist);
        Playlist shell = Audio373660_PlaylistManager.getCurrentPlaylist();
        // CANCEL is sent without waiting for a broadcast. The LOAD and EXPAND after it must each
        // be answered with ERROR and a CANCELLED status, and the shell stays the manager's current
        // object.
        manager.withIntent(action("CANCEL")).startCommand(0, ++startId);
        assertEquals("CANCELLED_LOADING", send(load(0), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", send(expand, "ERROR").getStringExtra(X + "STATUS"));
        assertSame(shell, Audio373660_PlaylistManager.getCurrentPlaylist());
    }

    /** The other managers' own load, expand and save code, each with its mended names. */
    @Test
    public void otherManagersExpandSaveAndLoad() throws Exception {
        // Audio374136's manager has setLoadedPlaylist and getLoadedPlaylist; the method references
        // let one check() run against either naming.
        check(Audio374134_PlaylistManager.class, "Audio374134", Audio374134_PlaylistManager::setCurrentPlaylist, Audio374134_PlaylistManager::getCurrentPlaylist);
        check(Audio374135_PlaylistManager.class, "Audio374135", Audio374135_PlaylistManager::setCurrentPlaylist, Audio374135_PlaylistManager::getCurrentPlaylist);
        check(Audio374136_PlaylistManager.class, "Audio374136", Audio374136_PlaylistManager::setLoadedPlaylist, Audio374136_PlaylistManager::getLoadedPlaylist);
        check(Audio374138_PlaylistManager.class, "Audio374138", Audio374138_PlaylistManager::setCurrentPlaylist, Audio374138_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Runs the same sequence for each manager: LOAD of a missing file, EXPAND into a shell that
     * AudioService holds, the save, then LOAD back and LOAD of an unreadable file. The screen name
     * is each assertion's message, so a failure names its manager.
     */
    private void check(Class<? extends Service> cls, String screen, Consumer<Playlist> set, Supplier<Playlist> get) throws Exception {
        start(cls, screen);
        // The file saved by the previous manager would otherwise be found by this one's first
        // LOAD.
        new File(context.getFilesDir(), FILE).delete();
        assertEquals(screen, "NOT_FOUND", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        Intent expand = expand(screen, set);
        AudioService service = playing(get.get());
        send(expand, "PLAYLIST_EXPANDED");
        Playlist expanded = get.get();
        assertSame(screen, expanded, service.getPlaylist());
        await("PLAYLIST_SAVED");
        set.accept(null);
        assertEquals(screen, expanded.id, send(load(86400000L), "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertNotNull(screen, get.get());
        assertUris(get.get(), EXPANDED_URIS);
        assertEquals(screen + "/playlist_842025_750743_" + screen.substring(5), get.get().folder);
        assertEquals(screen, "ERROR_LOADING", loadUnreadable());
    }
}
