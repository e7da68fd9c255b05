/*
 * Checks Playlist and its builder without the services: index movement under each repeat mode,
 * out-of-range lookups, shuffling, in-place expansion of playlist entries and cancelling a build.
 * Lists come from builder() with a fixed id and folder. The two network cases start a local HTTP
 * server on a free port that serves an M3U body, so remote playlist entries are really fetched and
 * expanded where they stood.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FOLDER = "Audio373660/playlist_842025_750743_373660";

    private static Playlist.PlaylistBuilder builder() {
        new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        return new Playlist.PlaylistBuilder("id", FOLDER);
    }

    /**
     * Every track is of type "file", with its name as uri, title and description.
     */
    private static Playlist tracks(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "file");
        return builder().addTracks(files, files, files, types).build();
    }

    private static void assertUris(Playlist playlist, String... uris) {
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getItem(i).uri);
        }
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeating() {
        Playlist playlist = tracks("a", "b", "c");
        // A first MANUAL next is expected to leave the list on index 0.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            boolean wraps = mode != Playlist.RepeatMode.OFF;
            // For three tracks, next from 2 wraps to 0 unless the mode is OFF, where it stays at
            // 2. Previous from 0 goes to 2 and then 1 when wrapping, and stays at 0 under OFF.
            playlist.setCurrentIndex(2);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
            playlist.previous();
            assertEquals(mode.name(), wraps ? 1 : 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void indexRules() {
        Playlist playlist = tracks("a", "b", "c", "d", "e", "f", "g", "h");
        // Indexes outside 0..size-1 give null instead of throwing; -1 and 8 are the two edges of
        // an eight-track list.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(8));
        assertFalse(playlist.isSame(null));
        // Two empty items do not count as the same item.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        Playlist before = tracks("a", "b", "c", "d", "e", "f", "g", "h");
        // Each of ten shuffles must keep the same current item object; afterwards the order must
        // differ from an unshuffled list of the same names.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        assertFalse(playlist.hasSameOrder(before));
        assertEquals(8, playlist.size());
    }

    @Test
    public void playlistEntriesAreExpandedInPlace() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:1/live\n"
                    + "#EXTINF:3,Far\nfar.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String remote = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
            // Four entries become six. The asset more_tones.m3u yields tone_b.mp3 and tone_a.mp3
            // ("Tone A again", still an asset), the remote list yields the live stream and
            // far.mp3, and each lands where its entry stood.
            Playlist playlist = builder().addTracks(
                    new String[]{"tone_a.mp3", "more_tones.m3u", remote, "http://localhost:8000/"},
                    new String[]{"Tone A", "More", "Remote", "Stream"},
                    new String[]{"", "", "", ""},
                    new String[]{"file", "playlist", "playlist", "stream"}).build();
            assertUris(playlist, "tone_a.mp3", "tone_b.mp3", "tone_a.mp3", "http://localhost:1/live",
                    "http://localhost:" + server.getAddress().getPort() + "/far.mp3", "http://localhost:8000/");
            assertEquals("Tone A again", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).isAsset());
            assertTrue(playlist.getItem(3).type.isLiveStream());
            assertTrue(playlist.getItem(4).isCacheable());
            // Audio373660's type and file arrays are expected to count as expandable.
            assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                    R.array.Audio373660_track_types, R.array.Audio373660_track_files));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelFromAnotherThreadStopsTheBuilder() throws Exception {
        Playlist.PlaylistBuilder builder = builder();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The handler cancels the builder on the server's thread while the remote entry is
            // being fetched. The build must then keep only tone_a.mp3, dropping the fetched tracks
            // and the later tone_b.mp3.
            builder.cancel();
            byte[] body = "#EXTM3U\n#EXTINF:3,Far\nfar.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String remote = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
            Playlist playlist = builder.addTracks(new String[]{"tone_a.mp3", remote, "tone_b.mp3"},
                    new String[3], new String[3], new String[]{"file", "playlist", "file"}).build();
            assertTrue(builder.isCancelled());
            assertUris(playlist, "tone_a.mp3");
        } finally {
            server.stop(0);
        }
    }
}
