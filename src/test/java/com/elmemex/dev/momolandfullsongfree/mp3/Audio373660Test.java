/*
 * Each test opens Audio373660 on top of an AppHost, which creates the real services and delivers
 * their start intents. Waiting then goes through runUntil instead of plain looper idling. Helpers
 * read state in three ways: from the screen's views, from AudioService through host.service, and
 * from the playlist-manager actions that host.started records in order. After any recreate or
 * reopen, screen must be taken again from controller before views are read, because the old
 * activity's views are gone.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio373660's jobs, driven through the screen with the real services behind it (AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio373660Test {
    /**
     * Prefix of the playlist manager's intent actions; actions() keeps only intents whose action
     * starts with it.
     */
    private static final String M = AppHost.P + "Audio373660.PlaylistManager.action.";
    /**
     * Titles expected in adapter order. openScreen waits for exactly this many items.
     */
    private static final List<String> ROWS =
            Arrays.asList("Tone A", "Tone B", "Local stream", "Tone B again", "Tone A again");

    private AppHost host;
    private ActivityController<Audio373660> controller;
    private Audio373660 screen;

    @Before
    public void open() {
        host = new AppHost();
        openScreen();
    }

    @After
    public void close() {
        // The activity is torn down before host.close, so it unbinds from the services before they
        // are destroyed and the broadcast manager is reset.
        controller.pause().stop().destroy();
        host.close();
    }

    private void openScreen() {
        controller = Robolectric.buildActivity(Audio373660.class).setup();
        screen = controller.get();
        // The wait needs three things: the adapter exists, it holds all five items, and at least
        // three row views are laid out, because tests click and read rows up to index 2 by child
        // position.
        host.runUntil(() -> adapter() != null && adapter().getItemCount() == ROWS.size() && list().getChildCount() > 2);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads a laid-out row view, so child i is item i only while the list is unscrolled; rows()
     * reads the adapter instead and does not depend on layout.
     */
    private String row(int i) {
        return ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            rows.add(adapter().getItem(i).title);
        }
        return rows;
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

    private void play(int row) {
        list().getChildAt(row).performClick();
        // Both conditions are needed. The service can report playing before the list has redrawn
        // the row with its playing-marker prefix.
        host.runUntil(() -> audio().isPlaying() && row(row).startsWith("\u25B6"));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started) {
            if (intent.getAction() != null && intent.getAction().startsWith(M)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private Menu optionsMenu() {
        // The menu is built apart from any toolbar: the screen fills it and then prepares it, so
        // checked states reflect the modes current at this call.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        // A condition that is already true still delivers pending start intents and idles the main
        // looper once, so the selection's effects run before the caller asserts.
        host.runUntil(() -> true);
    }

    /** The row's own context menu (through PlaylistAdapter's listener), then its item of group. */
    private void contextItem(int row, int group) {
        // The row's own listener fills the menu. The group ids used by the tests are 6 for track
        // info, 2 and 3 for the sound types, and 4 for sharing.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    private Dialog dialogShowing(String titleText) {
        // Older dialogs are ignored: only the latest one counts, and only once it is showing and
        // its title view holds exactly titleText.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()
                        .toString().equals(titleText));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listOpensByExpandingThenFromTheSavedFile() {
        assertEquals(ROWS, rows());
        // A first open has no saved list, so LOAD must come first and EXPAND second.
        assertEquals(Arrays.asList(M + "LOAD", M + "EXPAND"), actions().subList(0, 2));

        controller.pause().stop().destroy();
        // The saved playlist file appears asynchronously after the screen closes. started is
        // cleared only after that, so the reopen's actions are checked alone.
        host.runUntil(() -> screen.getFileStreamPath("Audio373660_playlist.json").exists());
        host.started.clear();
        openScreen();
        assertEquals(ROWS, rows());
        assertTrue(actions().contains(M + "LOAD"));
        assertTrue(!actions().contains(M + "EXPAND"));
    }

    @Test
    public void tapPlaysTheTrack() {
        play(1);
        assertEquals("Tone B", audio().getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        // AppHost's shadow reports every source as 2000 ms long. That is 2 seconds, shown as
        // "0:02", and the seek bar max is the duration in ms.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("Tone A", row(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPausePreviousNext() {
        play(0);
        click(R.id.pause);
        host.runUntil(() -> audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A paused track's row switches to the paused marker.
        assertTrue(row(0).startsWith("\u275A\u275A"));
        click(R.id.play);
        host.runUntil(() -> audio().isPlaying());
        click(R.id.next);
        host.runUntil(() -> "Tone B".equals(text(R.id.track_title)) && row(1).startsWith("\u25B6"));
        click(R.id.prev);
        host.runUntil(() -> "Tone A".equals(text(R.id.track_title)) && audio().isPlaying());
    }

    @Test
    public void seekMovesPlayback() {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The change listener is called directly with fromUser true. The label updates at once
        // (1500 ms is 1 s, so "0:01"), while the service's position catches up later.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        assertEquals("0:01", text(R.id.time_current));
        host.runUntil(() -> audio().getCurrentPosition() >= 1500);
    }

    @Test
    public void shuffleAndRepeatShowToastAndIconAndStayAfterRestart() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView playIcon = screen.findViewById(R.id.play);
        // The icon tint stands for the mode: shuffle starts with a different colour filter from
        // the play icon and takes the same one once it is on.
        assertNotEquals(playIcon.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(playIcon.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // After a full restart both modes come back, from the service or stored state. A further
        // repeat tap then moves from one track to all tracks.
        controller.pause().stop().destroy();
        openScreen();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageView repeatIcon = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndSetsModes() {
        play(0);
        Menu menu = optionsMenu();
        select(menu, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " followed by the playing title.
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        select(menu, R.id.stop);
        host.runUntil(() -> audio().isStopped());
        select(menu, R.id.goto_current_track);
        // After stop, going to the current track finds nothing and only toasts.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        select(menu, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        select(menu, R.id.shuffle_mode_on);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // Clearing first makes index 0 the refresh's first action, which is EXPAND rather than
        // LOAD.
        host.started.clear();
        select(menu, R.id.refresh);
        assertEquals(M + "EXPAND", actions().get(0));
    }

    @Test
    public void everyOtherScreenIsReachableFromTheMenu() {
        Menu menu = optionsMenu();
        List<String> reached = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only menu items carrying an intent lead to other screens. They are collected as
            // title=short class name, in menu order.
            if (item.getIntent() != null) {
                screen.onOptionsItemSelected(item);
                reached.add(item.getTitle() + "=" + shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
            }
        }
        assertEquals(Arrays.asList("Playlist 2=.Audio374134", "Playlist 3=.Audio374135", "Playlist 4=.Audio374136",
                "Playlist 5=.Audio374138", "Playlist 6=.Audio"), reached);
    }

    @Test
    public void contextMenuTrackInfoOfAnAsset() {
        contextItem(0, 6);
        Dialog dialog = dialogShowing("Tone A");
        assertEquals("A short generated tone.", text(dialog, R.id.description_text));
        // An asset has no stream status, so the stream text view stays gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuTrackInfoOfALiveStreamReadsItsStatusPage() throws Exception {
        // Status fields in order are current 3, status 1, peak 7, max 100, unique 5, bitrate 128
        // and title "Song X". The dialog title joins the row title and the song, and the body lays
        // out the numbers as asserted below.
        HttpServer server = AppHost.statusPage("3,1,7,100,5,128,Song X");
        try {
            // The list's live stream, at this test's server
            adapter().getItem(2).uri = "http://localhost:" + server.getAddress().getPort() + "/";
            contextItem(2, 6);
            Dialog dialog = dialogShowing("Local stream\n\nSong X");
            assertEquals("Stream is online\nListeners: 3 current, 5 unique\nPeak listeners: 7\n"
                    + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void contextMenuSetsASoundThroughTheTwoPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, asking for a sound starts with the system-settings
        // step.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 2);
        // 1: allow changing system settings
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping positive opens the manage-write-settings screen for a result. The op is then
        // allowed before the result comes back, so the screen moves on to step two.
        host.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // 2: storage permission
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 is the storage step. Granting it lets the screen start
        // SetRingtoneService.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> !host.started.isEmpty());
        Intent set = host.started.get(host.started.size() - 1);
        assertEquals("Tone B", ((AudioItem) set.getParcelableExtra(AppHost.P + "SetRingtoneService.AUDIO_ITEM")).title);
        // Group 2 asks for type 2, RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, set.getIntExtra(AppHost.P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // A live stream is refused once both permissions are there
        contextItem(2, 3);
        // With both permissions held, group 3 on a stream row only toasts and starts nothing.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheRow() {
        contextItem(2, 4);
        // The stream row's default uri is localhost:8000, appended after its title.
        assertEquals("Listening to Local stream http://localhost:8000/",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsPositionPlaylistAndPlayback() {
        play(1);
        controller.recreate();
        screen = controller.get();
        host.runUntil(() -> list().getChildCount() > 2 && row(1).startsWith("\u25B6"));
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The position survives recreation in the activity preferences: the playing row is 1 and
        // the list index is 0.
        assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
        assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackSelected() {
        play(1);
        Playlist before = audio().getPlaylist();
        select(optionsMenu(), R.id.refresh);
        // Refresh swaps in a new Playlist object. The wait is on that identity change, and also on
        // the same row still being marked as playing.
        host.runUntil(() -> audio().getPlaylist() != before && row(1).startsWith("\u25B6"));
        assertEquals("Tone B", audio().getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theServicesErrorStaysOnTheControls() throws Exception {
        // The stream's data source makes the shadow player throw. A second idle afterwards checks
        // that no later update overwrites the error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("down"));
        list().getChildAt(2).performClick();
        host.runUntil(() -> "Unable to play Local stream".equals(text(R.id.track_title)));
        host.runUntil(() -> true);
        assertEquals("Unable to play Local stream", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        // Taken before recreation, because the adapter is rebuilt with the new screen.
        AudioItem first = adapter().getItem(0);
        contextItem(1, 6);
        dialogShowing("Tone B");
        controller.recreate();
        screen = controller.get();
        assertEquals("Another short generated tone.", text(dialogShowing("Tone B"), R.id.description_text));

        // An asset's lookup restored before the list loads, as the framework shows its saved dialog
        screen.pendingItem = first;
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
    }
}
