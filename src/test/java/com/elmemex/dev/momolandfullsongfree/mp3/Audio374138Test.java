/*
 * Robolectric tests for Audio374138's playlist manager and its track-info dialog. The manager's
 * broadcasts are caught by a local receiver registered before the screen opens. The track-info
 * dialog is reached by a long press and the first item of the row dialog. Stream status comes from
 * an in-test HttpServer that counts its requests and answers with a status code the test can
 * change, so a test can see whether a failed page is asked for again. Asset tags come from
 * ShadowMediaMetadataRetriever, keyed by a data source built from the asset's descriptor.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio374138's own paths: its playlist manager, and track info through its Audio374138_* listeners. */
@RunWith(RobolectricTestRunner.class)
public class Audio374138Test {
    /**
     * The receiver strips this prefix, so managerBroadcasts holds short names such as
     * "PLAYLIST_LOADED".
     */
    private static final String MANAGER = AppHost.P + "Audio374138.PlaylistManager.broadcast.";

    private final List<String> managerBroadcasts = new ArrayList<>();
    /**
     * Counts hits on the status page; it is atomic because the HttpServer handler runs on the
     * server's own threads.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private AppHost host;
    private ActivityController<Audio374138> controller;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler threads, hence volatile.
     */
    private volatile int status = 200;

    @Before
    public void openScreen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER + b);
        }
        // An intent filter matches only if it has every category the intent carries, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before open() so the broadcasts sent while the first screen loads are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        open();
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
        host.close();
        // Only serveStream creates a server, so tests that never call it leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio374138.class).setup();
        // Every open in these tests waits for the same five rows.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses a row and picks "track info" from its context menu, then waits for a dialog. */
    private void trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        controller.get().removeDialog(Audio374138.DIALOG_TRACK_INFO);
        // The long press shows a platform AlertDialog of choices, and the first one is picked.
        list().getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        // The choice list is a platform AlertDialog, so the wait ends only once a support-library
        // AlertDialog, the track-info dialog, is the latest shown.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    /** The track-info dialog's text of a field, or null when the field is hidden. */
    private String field(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog fails here instead of giving the text it had before.
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Points the list's stream at an in-test status server answering with the current status. */
    private String serveStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, under the base uri this method returns; by the first screen's
        // test the 128 is the bitrate and the last field the song.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = "<html><body>4,1,6,32,3,128,Tone A</body></html>".getBytes(StandardCharsets.UTF_8);
            // The same body is sent whatever the status, so only the code tells a good page from a
            // bad one.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server was bound to port 0, so the port the system chose is read back.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void theListIsExpandedByItsManagerSavedOnStopAndLoadedOnTheNextOpen() {
        // A first open finds nothing to load and expands the list.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), managerBroadcasts);
        assertEquals("Tone A again", item(4).title);
        controller.pause().stop().destroy();
        host.runUntil(() -> true);
        managerBroadcasts.clear();

        open();
        // The next open loads the saved list and does not expand it, yet keeps the row added by
        // the first expansion.
        assertEquals(List.of("PLAYLIST_LOADED"), managerBroadcasts);
        assertEquals("Tone A again", item(4).title);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheItemsDescription() throws Exception {
        String folder = "Audio374138/playlist_842025_750743_374138/";
        // The screen opens its own descriptor of the asset: tags are keyed by the asset's place.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "tone_a.mp3");
        // Built from the same descriptor offset as the screen's own descriptor, so the tags added
        // below sit under the key the screen's retriever looks up.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        fd.close();

        trackInfo(0);
        assertEquals("Tone A", field(R.id.title_text));
        assertEquals("Placeholder", field(R.id.artist_text));
        assertEquals("2026", field(R.id.year_text));
        // An asset has no stream status, so that field is hidden.
        assertEquals(null, field(R.id.shoutcast_text));
        assertEquals(item(0).description, field(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemAlone() {
        // A uri that names no asset cannot be opened, so the dialog falls back to the row's own
        // title and description.
        item(1).uri = "missing.mp3";
        trackInfo(1);
        assertEquals("Tone B", field(R.id.title_text));
        assertEquals(null, field(R.id.artist_text));
        assertEquals(item(1).description, field(R.id.description_text));
    }

    @Test
    public void aStreamsStatusIsShownAndAFailedStatusPageIsNotAskedAgainAfterARotation() throws Exception {
        String uri = serveStream();
        // A server that cannot be reached is no bad page: it will be asked again.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed at the end of this block, so its free port refuses the screen's
            // connection.
            item(2).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        trackInfo(2);
        // An unreachable server is not recorded as a bad page.
        assertEquals(null, controller.get().lastBadHtml);

        item(2).uri = uri;
        trackInfo(2);
        assertEquals("Local stream\n\nTone A", field(R.id.title_text));
        assertTrue(field(R.id.shoutcast_text).contains("128"));
        // One request, because the unreachable address never reached this server.
        assertEquals(1, statusRequests.get());

        status = 404;
        trackInfo(2);
        // The 404 page is still fetched once, and its status field is then hidden.
        assertEquals(2, statusRequests.get());
        assertEquals(null, field(R.id.shoutcast_text));

        controller.recreate();
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        // The recreated screen reloads its list, so the row's uri is pointed at the server again.
        item(2).uri = uri;
        trackInfo(2);
        // No new request after the rotation: the failed page is still remembered, and the title
        // shows no song.
        assertEquals(2, statusRequests.get());
        assertEquals("Local stream", field(R.id.title_text));
    }

    @Test
    public void anAssetsLookupRestoredByARotationBeforeTheListLoadsShowsTheItem() {
        // Set on the old instance, so the lookup can reach the new one only through what is saved
        // across the recreate.
        controller.get().trackInfoItem = item(0);
        controller.recreate();
        // The framework shows the saved progress dialog again (Robolectric's showDialog saves none)
        controller.get().showDialog(Audio374138.DIALOG_TRACK_INFO_PROGRESS);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Tone A", field(R.id.title_text));
    }

    @Test
    public void aProgressDialogWithNoLookupLeftShowsTheMessage() {
        // So the progress dialog comes back after a rotation when its lookup ended just before.
        controller.get().showDialog(Audio374138.DIALOG_TRACK_INFO_PROGRESS);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        // With no lookup item to restore, the progress dialog ends in the "unable to get track
        // info" toast.
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
