/*
 * Opens each of three screens as a user would: the launcher Audio373660 is set up, its options
 * menu is built and the item whose intent names the screen is selected. The screen is then built
 * from the intent the launcher started, and the runner repeats every test once per screen class.
 * AppHost supplies the host's side, and its runUntil waits for conditions such as the row count.
 * The tests check the title and row titles, that a tap starts playback in AudioService, and the
 * Track info dialog for an asset, a stream's status page and a lookup that fails.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The three screens without controls, each opened from the launcher's options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio374135.class}, {Audio374136.class}, {Audio.class}});
    }

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<Audio373660> launcher;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void openFromLauncher() {
        // The host's part (AppHost); lookups run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        launcher = Robolectric.buildActivity(Audio373660.class).setup();
        RecyclerView launcherList = launcher.get().findViewById(R.id.recycler);
        // The launcher's own list must show its five rows before its menu is used.
        host.runUntil(() -> launcherList.getAdapter() != null && launcherList.getAdapter().getItemCount() == 5);
        MenuBuilder menu = new MenuBuilder(launcher.get());
        launcher.get().onCreateOptionsMenu(menu);
        // Every menu item is scanned; only the one whose intent targets this screen is selected,
        // and the launcher records the activity it starts.
        for (int i = 0; i < menu.size(); i++) {
            Intent intent = menu.getItem(i).getIntent();
            if (intent != null && screen.getName().equals(intent.getComponent().getClassName())) {
                launcher.get().onOptionsItemSelected(menu.getItem(i));
            }
        }
        // Built from the Intent the launcher started, so the screen gets the extras that a real
        // launch carries.
        controller = Robolectric.buildActivity(screen, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The managers' screens replace "More tones" with the two entries of more_tones.m3u.
        host.runUntil(() -> list.getChildCount() == (screen == Audio.class ? 3 : 5));
    }

    @After
    public void close() {
        // The screen is torn down before the launcher, each through pause, stop and destroy, and
        // then the host is closed.
        controller.pause().stop().destroy();
        launcher.pause().stop().destroy();
        host.close();
    }

    private String rowTitle(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row, picks "Track info" and returns the dialog that ends up on screen. */
    private Dialog trackInfo(int position) {
        // Builds the row's own context menu; its first item must be Track info. Idling after the
        // selection lets the lookup finish so the dialog can appear.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromLauncherAndShowsItsList() {
        // The expected title is the string resource named <simple class name>_activity_title,
        // looked up by name at run time.
        assertEquals(activity.getTitle().toString(), activity.getString(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", activity.getPackageName())));
        // The expected titles are cut to the number of rows shown, so a three-row screen is
        // compared with the first three.
        List<String> expected = Arrays.asList("Tone A", "Tone B", "Local stream", "Tone B again", "Tone A again")
                .subList(0, list.getChildCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(rowTitle(i));
        }
        assertEquals(expected, shown);
    }

    @Test
    public void tapPlaysTheTrack() {
        list.getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        host.runUntil(service::isPlaying);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // The tapped row is marked as the current one.
        assertTrue(rowTitle(1).endsWith(" Tone B"));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // Robolectric's retriever cannot read files: it is told the tags that tone_a.mp3 holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform names every file descriptor "asset", so the tags added under that key are
        // what the retriever returns for the track.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Placeholder tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Placeholder", text(dialog, R.id.artist_text));
        assertEquals("Placeholder tones", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals("A short generated tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        // The assertions below place these fields: 3 and 2 in the current-listeners line, 7 as
        // peak, 100 as max, 128 as bitrate, and Tone A after the row title.
        HttpServer server = AppHost.statusPage("3,1,7,100,2,128,Tone A");
        try {
            ((PlaylistAdapter) list.getAdapter()).getItem(2).uri =
                    "http://localhost:" + server.getAddress().getPort() + "/";
            Dialog dialog = trackInfo(2);
            // The dialog joins its lines with the platform line separator.
            String eol = System.getProperty("line.separator");
            assertEquals("Local stream" + eol + eol + "Tone A", text(dialog, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + eol
                    + activity.getString(R.string.metadata_current_listeners, 3, 2) + eol
                    + activity.getString(R.string.metadata_peak_listeners, 7) + eol
                    + activity.getString(R.string.metadata_max_listeners, 100) + eol
                    + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedLookupShowsTheMessage() {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.mp3";
        trackInfo(0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
