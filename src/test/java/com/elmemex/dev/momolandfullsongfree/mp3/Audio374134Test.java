/*
 * Robolectric tests that open the Audio374134 screen and wait through AppHost until its list shows
 * the expected rows. They then drive the screen through its options menu, its row context menus,
 * its dialogs and its lifecycle. Playlist-manager work is seen only through the intents AppHost
 * records as started, filtered by the manager's action prefix. Each test starts with a five-row
 * screen from open(), and close() destroys whichever controller is current. Tests that destroy the
 * screen themselves must therefore reopen it through openScreen.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio374134's paths that Audio373660Test does not take: its manager receiver (which saves after a
 * load), the refresh spinner, its track-info listeners, its ringtone check, the cache sync on start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio374134Test {
    /**
     * Prefix of the playlist manager's actions; actions() keeps only started intents whose action
     * begins with it, and expected lists are built as M plus the short action name.
     */
    private static final String M = AppHost.P + "Audio374134.PlaylistManager.action.";

    private AppHost host;
    /**
     * Replaced on every openScreen call, together with screen, so the helpers always read the
     * activity that is currently open.
     */
    private ActivityController<Audio374134> controller;
    private Audio374134 screen;

    @Before
    public void open() {
        // The host must exist before openScreen, because openScreen waits through it.
        host = new AppHost();
        openScreen(5);
    }

    @After
    public void close() {
        // The activity is torn down before the host is closed.
        controller.pause().stop().destroy();
        host.close();
    }

    private void openScreen(int rows) {
        // setup() takes the activity through create, start and resume before the list is polled.
        controller = Robolectric.buildActivity(Audio374134.class).setup();
        screen = controller.get();
        // Waits for laid-out children as well as the item count, because contextMenu and the click
        // tests reach rows through getChildAt, which is empty before layout.
        host.runUntil(() -> list().getChildCount() > 0 && list().getAdapter().getItemCount() == rows);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String title(int i) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(i).title;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // host.started keeps growing across screens, so tests that compare whole lists clear it
        // before reopening; intents with no action are skipped.
        for (Intent intent : host.started) {
            if (intent.getAction() != null && intent.getAction().startsWith(M)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private ContextMenu contextMenu(int row) {
        // A real menu builder lets the row's own context-menu listener fill the menu, as a long
        // press would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void contextItem(int row, int group) {
        ContextMenu menu = contextMenu(row);
        // The first item of the wanted group is passed to the activity as if the user had picked
        // it; in these tests group 6 leads to track info and group 1 to the ringtone.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Failing here keeps a missing menu entry from passing silently; the telephony check
        // instead scans every item itself.
        throw new AssertionError("no context item of group " + group);
    }

    private Dialog trackInfo(String title) {
        // A hidden title reads as null, and title.equals(null) is false, so the wait goes on until
        // the dialog shows exactly this visible title.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field gives null and a visible empty one gives "", so assertEquals(null, ...)
        // checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listIsExpandedByItsManagerThenLoadedAndSavedBack() {
        assertEquals(Arrays.asList(M + "LOAD", M + "EXPAND"), actions());
        assertEquals("Tone A again", title(4));

        controller.pause().stop().destroy();
        // The SAVE caused by the destroy is awaited before the list is cleared, so it cannot leak
        // into the second open's actions.
        host.runUntil(() -> actions().contains(M + "SAVE"));
        host.started.clear();
        openScreen(5);
        // Loaded, not expanded, and written back at once with the stored modes
        host.runUntil(() -> actions().contains(M + "SAVE"));
        assertEquals(Arrays.asList(M + "LOAD", M + "SAVE"), actions());
        // The row added by the first expansion is still there after a load alone, so it was saved
        // and then loaded back.
        assertEquals("Tone A again", title(4));
    }

    /** An item of the action bar's own menu, which (unlike a bare Menu) can show an action view. */
    private MenuItem actionBarItem(int id) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    @Test
    public void refreshSpinsUntilExpandedAndShareWithoutATrackNamesTheSource() {
        MenuItem refresh = actionBarItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Right after it is selected, the refresh item shows its action view; the wait below ends
        // only when that view collapses again.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        // The last action is checked because actions() still holds LOAD and EXPAND from opening
        // the screen.
        assertEquals(M + "EXPAND", actions().get(actions().size() - 1));

        // Nothing plays or is selected: the source's name is shared
        screen.onOptionsItemSelected(actionBarItem(R.id.share));
        assertEquals("Listening to Music", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        contextItem(0, 6);
        Dialog dialog = trackInfo("Tone A");
        // The asset row shows its description, and its stream-status field stays hidden.
        assertEquals("A short generated tone.", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        // Traced against the expected text below, the fields give 3 current listeners, 7 peak, 100
        // max, 5 unique, a bitrate of 128 and the song "Song X".
        HttpServer server = AppHost.statusPage("3,1,7,100,5,128,Song X");
        try {
            ((PlaylistAdapter) list().getAdapter()).getItem(2).uri =
                    "http://localhost:" + server.getAddress().getPort() + "/";
            contextItem(2, 6);
            // The title is the row's own title, a blank line, then the song from the status page.
            dialog = trackInfo("Local stream\n\nSong X");
            assertEquals("Stream is online\nListeners: 3 current, 5 unique\nPeak listeners: 7\n"
                    + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anAssetsLookupRestoredByARotationBeforeTheListLoadsShowsTheItem() {
        screen.pendingItem = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        controller.recreate();
        // recreate() replaces the activity instance, so the field must be read again from the
        // controller.
        screen = controller.get();
        // The framework shows the saved progress dialog again (Robolectric's showDialog saves none)
        screen.showDialog(3);
        assertEquals("A short generated tone.", text(trackInfo("Tone A"), R.id.description_text));
    }

    @Test
    public void ringtoneIsSetOnAPhoneAndNotOfferedWithoutTelephony() {
        // External storage is mounted and both permissions are granted before the ringtone item is
        // picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, 1);
        // Other intents can be started before the ringtone request, so the wait looks at the last
        // one and requires the ringtone-type extra.
        host.runUntil(() -> !host.started.isEmpty()
                && host.started.get(host.started.size() - 1).hasExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE"));
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(AppHost.P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The extra is read with a default of 0, so a missing extra fails here instead of
        // matching.
        assertEquals(1, set.getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getGroupId() == 1);
        }
    }

    @Test
    public void eachStartSyncsTheCacheServiceWithThePlayingTrack() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Clicking the first row starts playback of Tone A.
        list().getChildAt(0).performClick();
        host.runUntil(() -> audio().isPlaying());
        // A stop then start is what makes the screen report the playing track to the cache
        // service.
        controller.stop().start();
        host.runUntil(() -> cache.getCacheItem("tone_a.mp3").state == CacheItem.CacheState.PLAYING);

        click(R.id.next);
        host.runUntil(() -> "Tone B".equals(text(R.id.track_title)) && audio().isPlaying());
        controller.stop().start();
        // Both states are awaited in one condition: the new track must be PLAYING and the one
        // before it STOPPED.
        host.runUntil(() -> cache.getCacheItem("tone_b.mp3").state == CacheItem.CacheState.PLAYING
                && cache.getCacheItem("tone_a.mp3").state == CacheItem.CacheState.STOPPED);
    }
}
