/*
 * Builds one playlist from resource arrays when the screen is created and shows it in a
 * RecyclerView through PlaylistAdapter, which reports taps and context-menu requests back to this
 * screen. Playback goes through AudioService, which is bound in onStart and unbound in onStop. A
 * tap sets the playlist's index, hands the playlist to the service and sends a play intent. Track
 * info takes two steps: the context menu stores pendingItem and opens the progress dialog, whose
 * onPrepareDialog starts a lookup for that item. The lookup's result then fills the trackInfo
 * fields and opens the info dialog, which copies those fields into its views.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen without player controls: its list comes straight from its resource arrays, a
 * tap plays the track through AudioService and the context menu shows the track's info.
 */
public class Audio extends AndromoActivity implements PlaylistAdapter.ActivityClassesProvider,
        PlaylistAdapter.ItemClickListener {
    /**
     * These are ids for the managed-dialog calls showDialog and removeDialog, and both
     * onCreateDialog and onPrepareDialog switch on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    protected RecyclerView recyclerView;

    private Playlist playlist;
    /**
     * audioService is set only after the binding connects, so playTrack sends nothing before that.
     */
    private AudioService audioService;
    /**
     * This flag guards bindService in onStart and unbindService in onStop, so each runs once per
     * start and stop.
     */
    private boolean serviceBound = false;

    private final Handler handler = new Handler();

    /**
     * These fields hold the info dialog's content. Each handler must set them before calling
     * showDialog(TRACK_INFO_DIALOG), because onPrepareDialog reads them into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item the progress dialog looks up. infoTask is its running lookup, kept
     * so that cancelling the progress dialog or destroying the screen can cancel it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value is not looked up again. The field is volatile, so a
     * write from another thread is seen by onPrepareDialog.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * This flag is set when info is ready and cleared by both OK and cancel. onPrepareDialog fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;

    // Connection to the audio playback service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to reach the service object itself, so playTrack can call
            // setPlaylist and set retryCount directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // The three steps the track-info listeners take: the task is done, the dialog opens at the top,
    // and the progress dialog no longer works for an item.
    void clearInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * The task and pending item are cleared at once on the calling thread, and the view work is
     * left to the posted runnable.
     */
    void onStreamInfo(AudioItem item, DownloadResult result) {
        clearInfoTask();
        clearPendingItem();
        showStreamInfo(item, result);
    }

    private void showStreamInfo(final AudioItem item, final DownloadResult result) {
        // Posted, because the listener may be called off the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog dismisses the progress dialog and also drops it from the screen's
                // managed dialogs, so it is not brought back with saved state.
                removeDialog(PROGRESS_DIALOG);
                String shoutcast = "";
                // An empty result shows only the item's own title and description.
                if (result != null && result != DownloadResult.empty()) {
                    String eol = System.getProperty("line.separator");
                    // For example, item title "Radio" and song title "Song" give "Radio", a blank
                    // line, then "Song". An empty song title leaves just "Radio".
                    trackInfoTitle = result.getSongTitle().length() > 0
                            ? item.title + eol + eol + result.getSongTitle() : item.title;
                    // This builds five lines (status, current and unique listeners, peak, max,
                    // bitrate) joined by the line separator. A streamStatus of 0 reads as offline,
                    // and any other value reads as online.
                    shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // A stream lookup gives no tags, so artist, album and year are emptied, and
                // showTrackInfoRow hides their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentLayout, so R.id.recycler can be found right after it.
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes do not
        // re-measure it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Load playlist resources into the adapter
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio";
        // addTracks returns a builder, and it is that returned builder which gets the source and
        // owner and builds the list.
        Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio_track_files,
                R.array.Audio_track_titles, R.array.Audio_track_descriptions, R.array.Audio_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        // The list is built once per screen creation; later starts reuse it.
        refreshTrackList();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in a field so that onPrepareDialog and showTrackInfoRow
            // can refill it each time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case PROGRESS_DIALOG:
            // The dialog is indeterminate because the lookup reports no progress, only its end.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and forgets the item, so its result never
                    // opens the info dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // The views are filled only while info is pending display and the view exists;
            // otherwise the dialog keeps whatever text it already has.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);
                // This applies the saved offset, which each new lookup resets to 0.
                trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
            }
            break;
        case PROGRESS_DIALOG:
            // onPrepareDialog runs on each showDialog, so every opening of the progress dialog
            // starts a new lookup for pendingItem. The lookup is chosen by the item's kind: live
            // stream, asset, or any other uri.
            final AudioItem item = pendingItem;
            if (item == null) {
                // Nothing to look up, for example after a restore whose lookup was lost.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // An address recorded as a failed page is not requested again.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoListener(this, item));
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    handler.post(new TrackInfoEmptyRunnable(this, item));
                }
            } else if (item.isAsset()) {
                // Asset tracks are opened inside the playlist folder.
                AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                infoTask = assetTask;
                try {
                    // The descriptor is opened here on the main thread and handed to the task,
                    // which closes it.
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the asset cannot be opened, no task runs, so the task and item are
                    // cleared here and the error is posted instead.
                    infoTask = null;
                    pendingItem = null;
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            } else {
                ItemInfoTask itemTask = new ItemInfoTask(new TrackInfoLoadedCallback(this, item));
                infoTask = itemTask;
                // Any other item is looked up by its uri string.
                itemTask.execute(item.uri);
            }
            break;
        }
    }

    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text views together, so only rows with
        // content appear.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.START", null, this,
                    AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action rides
            // along on the bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(serviceConnection);
            // The flag is cleared here because onServiceDisconnected is not called on a normal
            // unbind.
            serviceBound = false;
        }

    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, and the item and service references are dropped before
        // the screen goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.createOptionsMenu(getMenuInflater(), menu);
    }

    private void refreshTrackList() {
        // The adapter is created on the first call; later calls only swap its playlist, so the
        // RecyclerView keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio373660));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set first, so the service receives the list pointing at the track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter, a null item or an unbound service ends the call with nothing sent,
        // although the index set above stays set.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Update the service playlist to have the new track index
            audioService.setPlaylist(playlist);
            // The service's retry counter starts again at 0 for the newly chosen track.
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent carries the track index as an extra, alongside the list already
            // given through setPlaylist.
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // All rows are rebound after the new index is set.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackNumber) {
        // An invalid index or a null item adds nothing, so the menu stays empty for that row.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is track info; the item id is the track number.
        if (item.getGroupId() == 6 && playlist != null) {
            // A null item opens no dialog, but the selection is still reported as handled.
            pendingItem = playlist.getItem(item.getItemId());
            if (pendingItem != null) {
                showDialog(PROGRESS_DIALOG);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final String[] getActivityClasses() {
        // AndromoActivity.createOptionsMenu reads this array to list the other screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio_activity_title);
    }

    @Override
    public final void onItemClick(final int position) {
        // Positions below 0, such as RecyclerView.NO_POSITION, start nothing.
        if (position >= 0) {
            playTrack(position);
        }
    }

}
