/*
 * Robolectric tests that send AudioCacheService its own action intents through a
 * ServiceController. A local HttpServer is the download source, and a local receiver collects the
 * service's broadcasts. Robolectric does not run the services the cache service starts, so
 * runStarted takes the next started-service intent and builds that service itself. await then
 * idles the main looper until a named broadcast arrives. The server answers .mp3 paths with TONE
 * as audio/mpeg and anything else with an HTML page, with status 404 for paths under /missing.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioCacheService with its own intents, running the services it starts as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are built as P + "AudioCache.action.", broadcasts as P + "AudioCache.broadcast." and
     * extras as P + "extra.".
     */
    private static final String P = "com.elmemex.dev.momolandfullsongfree.mp3.";
    /**
     * Filled in setUp with each index cast to a byte, so the content repeats 0..127, -128..-1 and
     * a shifted or cut copy fails the byte comparison.
     */
    private static final byte[] TONE = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * One entry per request, holding its first Accept header or null, so its size also counts the
     * downloads.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Increased on every send, so each command gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // For example "missing.mp3" gets the tone body as audio/mpeg with status 404, while
            // "page.html" gets the HTML page with status 200.
            byte[] body = path.endsWith(".mp3") ? TONE : "<html>error</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Added because a filter must hold every category an intent carries to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        // Each command carries one string extra under the P + "extra." prefix and starts with
        // flags 0.
        cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, ++startId);
    }

    /** Runs the next start of the service the app asks for, as the system would; other starts are dropped. */
    private void runStarted(Class<? extends Service> service) throws InterruptedException {
        // At most 1000 passes with 10 ms sleeps, about ten seconds, because the start can come
        // from work finishing on another thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
            } else if (service.getName().equals(intent.getComponent().getClassName())) {
                // The service is created and started once with the app's own intent, as the system
                // would.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(service.getName() + " not started");
    }

    /** Idles the main looper until the cache service broadcasts the action; returns that broadcast. */
    private Intent await(String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                    // Removed so a later await for the same name needs a new broadcast; returning
                    // at once keeps the removal from breaking the loop.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " broadcast; got " + received);
    }

    private ServiceController<AudioCacheService> downloaded(String uri) throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        // The finished download must name the source uri and the exact path the service reports as
        // that uri's cached path.
        Intent done = await("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(cache.get().getCachedPath(uri), done.getStringExtra(P + "extra.TO_PATH"));
        return cache;
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnce() throws Exception {
        String uri = base + "tone.mp3";
        ServiceController<AudioCacheService> cache = downloaded(uri);
        File file = new File(cache.get().getCachedPath(uri));
        // The file holds the whole tone, byte for byte, under external storage.
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(cache.get().isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getCacheItem(uri).state);
        assertEquals("[audio/*]", acceptHeaders.toString());

        send(cache, "DOWNLOAD", "FROM_URI", uri);
        // A second request for a cached uri starts no downloader, makes no request and answers
        // with the same path.
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        // After answering from the cache, the service has stopped its foreground state.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // The first file selected takes over what was recorded before it
        cache.get().selectFile("fresh.dat");
        assertTrue(cache.get().isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "tone.mp3";
        ServiceController<AudioCacheService> cache = downloaded(uri);
        File file = new File(cache.get().getCachedPath(uri));

        send(cache, "DELETE", "FROM_URI", uri);
        assertEquals(uri, await("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.get().getCacheItem(uri).state);
    }

    @Test
    public void savedCacheFileLoadsIntoAnotherService() throws Exception {
        String uri = base + "tone.mp3";
        ServiceController<AudioCacheService> cache = downloaded(uri);
        String path = cache.get().getCachedPath(uri);
        send(cache, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        // Saving runs in AudioCacheSaver, which writes the named file into the app's files
        // directory.
        runStarted(AudioCacheSaver.class);
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // A new process: nothing registered, a fresh service loads the file, then a screen selects it.
        AudioCacheService.registerCache("test_cache.dat", null);
        ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        send(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        // The loader registers the cache under its file name without a broadcast the test waits
        // for, so the registry is polled for up to about ten seconds.
        for (int i = 0; i < 1000 && AudioCacheService.getCache("test_cache.dat") == null; i++) {
            Thread.sleep(10);
        }
        other.get().selectFile("test_cache.dat");
        assertTrue(other.get().isCached(uri));
        // The loaded cache gives the same path the first service wrote.
        assertEquals(path, other.get().getCachedPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.get().getCacheItem(uri).state);
    }

    @Test
    public void downloadForAFileNoLongerSelectedIsRecordedInIt() throws Exception {
        String uri = base + "tone.mp3";
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        cache.get().selectFile("a.dat");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        // The selection changes while the download is still pending, before the downloader runs.
        cache.get().selectFile("b.dat");
        runStarted(FileDownloader.class);
        // The updater is run after the downloader, and the file selected when the download began
        // must show the result.
        runStarted(AudioCacheUpdater.class);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        assertTrue(new File(path).exists());
        // The file now selected does not count the uri as cached.
        assertFalse(cache.get().isCached(uri));
        assertTrue(AudioCacheService.getCache("a.dat").isDownloaded(uri));
        // The record reaches a.dat on disk as well as the registered cache, with the same path the
        // broadcast gave.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("a.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getPath(uri));
    }

    @Test
    public void errorPageOrWrongTypeLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = base + name;
            send(cache, "DOWNLOAD", "FROM_URI", uri);
            runStarted(FileDownloader.class);
            String message = await("ERROR").getStringExtra(P + "extra.FILE");
            // page.html comes back with status 200 but as text/html, so its error names the type;
            // missing.mp3 comes back as 404, so its error names that code.
            assertTrue(message, message.contains(name.equals("page.html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(uri).state);
            assertFalse(cache.get().isCached(uri));
            // Neither failure leaves a file at the path the uri would have used.
            assertFalse(new File(cache.get().getCachedPath(uri)).exists());
        }
    }
}
