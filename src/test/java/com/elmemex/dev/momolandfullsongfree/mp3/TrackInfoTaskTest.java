/*
 * Runs StreamInfoTask against a local HttpServer and AssetInfoTask against packaged asset files,
 * and records what their callbacks receive. serve starts one server per case and returns a
 * stream-style URI. The task must fetch /7.html from it, the only path that server answers. finish
 * blocks on the task and then idles the main looper so the callbacks run. The listener appends to
 * events in call order, so tests check both which callbacks ran and their order. stopServer frees
 * the port after each test.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds the last server serve started; the second test stops each one itself and clears this
     * field before its unreachable case.
     */
    private HttpServer server;

    /** What a screen's stream listener is told, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback overwrites these, so a test reads what the latest task delivered.
     */
    private DownloadResult result;
    private TrackInfo info;

    private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
        @Override
        public void onStreamInfo(DownloadResult r) {
            result = r;
            events.add("info");
        }

        @Override
        public void onError(String uri, int code) {
            events.add("error " + code + " " + uri);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server on a free localhost port answering /7.html with the status and page given. */
    private String serve(int status, String page) throws Exception {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Passing the body length sets Content-Length, so the client reads exactly the page.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URI ends in "/;" like a stream address, not in /7.html, so the task has to derive
        // the status address itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
    }

    /** Waits for a task a screen started and lets its result reach the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends, and the result callback, posted to the main
        // looper, runs only on the idle.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoTaskReadsTheStatusLine() throws Exception {
        // Seven fields, but the title keeps its own comma: 3 current, 1 status, 5 peak, 32 max, 2
        // unique, 32 kbps, then "Tone A, again" from everything after the sixth comma.
        String uri = serve(200, "<html><head><title>Status</title></head><body>3,1,5,32,2,32,Tone A, again</body></html>");
        finish(new StreamInfoTask(listener).execute(uri));

        assertEquals(List.of("info"), events);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(32, result.bitrate);
        assertEquals("Tone A, again", result.getSongTitle());
    }

    @Test
    public void streamInfoTaskReportsPagesThatAreNoStatusPageBeforeTheEmptyResult() throws Exception {
        String uri = serve(404, "<html><body>Not found</body></html>");
        finish(new StreamInfoTask(listener).execute(uri));
        // A 404 status gives onError with -3 first, then onStreamInfo with the shared empty
        // result.
        assertEquals(List.of("error -3 " + uri, "info"), events);
        assertSame(DownloadResult.empty(), result);
        server.stop(0);

        events.clear();
        // A 200 page without a comma-separated status line gives -1 instead.
        uri = serve(200, "<html><body>It works!</body></html>");
        finish(new StreamInfoTask(listener).execute(uri));
        assertEquals(List.of("error -1 " + uri, "info"), events);
        assertSame(DownloadResult.empty(), result);
        // The empty result's title is the empty string, not null.
        assertEquals("", result.getSongTitle());
        server.stop(0);
        server = null;

        // A server that cannot be reached is no bad page: the screens keep only -1 and -3.
        events.clear();
        int port;
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        uri = "http://127.0.0.1:" + port + "/";
        finish(new StreamInfoTask(listener).execute(uri));
        // Code -2 marks the unreachable server, again followed by the empty result.
        assertEquals(List.of("error -2 " + uri, "info"), events);
        assertSame(DownloadResult.empty(), result);
    }

    @Test
    public void assetInfoTaskReadsTheTagsAndClosesTheFile() throws Exception {
        String folder = "Audio374138/playlist_842025_750743_374138/";
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "tone_a.mp3");
        // The metadata must be registered for this exact descriptor, offset and length, or the
        // shadow retriever finds no tags for the task's source.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // The lambda stores whatever the task delivers, null included.
        finish(new AssetInfoTask(i -> info = i).execute(fd));

        assertEquals("Tone A", info.title);
        assertEquals("Placeholder", info.artist);
        assertEquals("Placeholder tones", info.album);
        assertEquals("2026", info.year);
        // An invalid descriptor shows the task closed the file after reading it.
        assertFalse(fd.getFileDescriptor().valid());

        // A file with no tags gives null.
        finish(new AssetInfoTask(i -> info = i).execute(RuntimeEnvironment.getApplication().getAssets().openFd(folder + "tone_b.mp3")));
        assertNull(info);
    }
}
