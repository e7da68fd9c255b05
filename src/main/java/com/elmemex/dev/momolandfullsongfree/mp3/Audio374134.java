package com.elmemex.dev.momolandfullsongfree.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every transport control and serves the playlist adapter
 * as both its source of activity classes and its row-click handler; rows report positions that
 * index directly into currentPlaylist.
 */
public class Audio374134 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ActivityClassesProvider,
               PlaylistAdapter.ItemClickListener
{
	private static boolean initialized = true;

	/**
	 * Static, so one gate object is shared by every instance of this activity and survives
	 * activity re-creation; checkAdGate asks it with the key "none".
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	// Content view of the track info dialog.
	private View trackInfoView;

	/*** STATE                                                                                                        ***/

	int defaultTitleRes = -1;

	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm) and list position held across the
	 * rationale dialog, the system permission prompt and the write-settings screen, since each of
	 * those answers in a separate callback. Both go back to -1 when a request finishes or is
	 * cancelled, and onActivityResult resumes only when neither is -1.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast instance is reused by showToast, so a new message replaces the text of the one
	 * already on screen instead of creating another toast.
	 */
	private Toast toast = null;

	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask keeps white's RGB and lowers alpha to 0xDF (223 of
	 * 255); this slightly translucent white stays the primary color when applyTheme finds no
	 * toolbar theme.
	 */
	private int primaryColor = Color.WHITE & 0xDFFFFFFF;
	private int secondaryColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Background color of the music controls bar, set by onThemeColorsResolved.
     */
    private int layoutColor;

	/**
	 * serviceBinding marks that bindService has been called and serviceBound that the connection
	 * arrived; onStart binds only when both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and are checked again in
	 * onContextItemSelected before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on every blink tick; the current-time label is shown when it is true and hidden when
     * it is false.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
	/**
	 * Saved and restored under the key "LastBad7Html" and compared against stream URLs by
	 * isChangedHtml.
	 */
	volatile String lastHtml;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared against the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

    // Recyclerview needs this
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * The playlist this activity shows; it is replaced wholesale when the playlist manager
	 * broadcasts a loaded or expanded list, and may become the very same object the service plays.
	 */
	private Playlist currentPlaylist;
	/**
	 * When set, track 0 is played once both the service and the playlist exist; it is cleared
	 * after use in onServiceConnected or refreshList.
	 */
	private boolean pendingAutoPlay;
    /**
     * True when the track arrays describe a playlist that the playlist manager must load or
     * expand, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
	/**
	 * refreshSpinning records a spinner request made before the menu existed, so
	 * onCreateOptionsMenu can start the spinner once refreshItem is found.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept; it is removed from the options menu when false.
	 */
	private boolean needRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
	/**
	 * True while the track info dialog (id 2) is open; onPrepareDialog fills that dialog only when
	 * it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
	 * the dialog's text is laid out.
	 */
	int scrollY;
	/**
	 * Text shown by the track info dialog; each empty or null value hides its row in
	 * onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is shown; saved as
	 * "GettingTrackInfo" so the fetch restarts after re-creation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is played
     * once the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

	/**
	 * View references looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are fetched again later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/*** SERVICE AND TASKS                                                                                            ***/

	private AudioService audioService;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null value means not registered.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set only while the cache connection is bound; cleared in onStop and checked before each
	 * direct call.
	 */
	private AudioCacheService cacheService;
	private CacheHelper cacheHelper;

    /**
     * Ringtone results and playlist manager broadcasts arrive through these receivers, all
     * registered on localBroadcast.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding was
     * accepted, before cacheService is available.
     */
    private boolean cacheBound;
	/**
	 * Background reconciliation started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/*** LISTENERS                                                                                                    ***/

	// Defines callbacks for service binding
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder is a ServiceBinder whose serviceRef yields the service object. After binding,
		// the activity either gives an empty service its own playlist or adopts the service's
		// playlist when both describe the same list, so both sides then share one object; a
		// pending autoplay request is served last.
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Called before any playlist handover, so the controls first reflect whatever the
			// service is already doing; if it plays another playlist, they reset to the no-track
			// state.
			updateControls();

			// A paused service playing this playlist makes the current time blink, matching the
			// Paused branch of AudioServiceReceiver.
			if (audioService != null && isCurrentPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (currentPlaylist != null && audioService != null)
			{
				// If there is an active playlist, then pick up changes
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist without starting playback;
                // autostart stays off so the handover alone plays nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
                    audioService.setAutoStart(false);
				}
				else if (currentPlaylist.isSame(servicePlaylist))
				{
                    // Adopting the service's instance makes index changes and playback state
                    // visible on both sides, and the adapter is pointed at that same object so
                    // list highlighting follows the service.
                    currentPlaylist = servicePlaylist;
					audioService.retryCount = 0;
                    audioService.setAutoStart(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit autoplay track wins over pendingAutoPlay; e.g. autoPlayTrack 3 calls
				// playTrack(3) and clears both requests, so a later refreshList does not replay
				// it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

            // The icons are refreshed from the stored preferences once the service is known, since
            // getShuffleMode and getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its old reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	// Defines callbacks for service binding
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			// Picks "audio_cache.dat" as the shared cache file and preloads this activity's own
			// cache file, then starts a CacheSyncTask that reconciles the playlist with the cache;
			// the task does nothing if currentPlaylist is still null.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audio374134_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task is a static-style inner class that reaches fields through this reference,
			// so it must be set before execute().
			cacheSyncTask.activity = Audio374134.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// cacheBound and cacheHelper are cleared here, while cacheService itself is cleared in
			// onStop after unbinding.
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; the timer is started
	 * when playback of this playlist is paused and stopped through stopBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Builds the share text for an item. A titled item gives the title followed by any of artist,
     * album and year in parentheses, then the URL when it is shareable; an untitled item gives
     * just its URI. E.g. title "T", album "B", year "Y", no artist gives "T (B, Y)", and with a
     * shareable URI "u" it gives "T (B, Y) u". A null item yields an empty description. The result
     * is always wrapped in the listening_to string resource.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                // Title is empty.
                String url = item.uri;
                // An untitled item falls back to its raw URI, with no tags and without the
                // hasShareableUri check used for titled items.
                if (url != null && url.length() > 0)
                {
                    desc = item.uri;
                }
            }
            else
            {
                // If there are artist/album/year, include them in the description.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasTag = (hasArtist || hasAlbum || hasYear);
                // Tags are joined with ", " in the order artist, album, year, skipping the empty
                // ones; e.g. artist "A" and year "Y" without album gives " (A, Y)".
                if (hasTag)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Only shareable URIs are appended, separated from the title by one space.
                if (item.hasShareableUri())
                {
                    // Append the item's URL to the title.
                    String url = item.uri;

                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += url;
                }
                desc = title;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Called by the info task callbacks and by onPrepareDialog. The task and pending item are
     * cleared at once, so a later cancel or state save no longer sees them; the dialog work is
     * posted to the UI thread, where the progress dialog (id 3) is removed, the track* fields are
     * filled and the info dialog (id 2) is shown and filled by onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";
					// Stream details are built only for a result other than null and other than
					// the DownloadResult.empty() value passed by the non-stream paths; otherwise
					// the title alone is shown.
					if (result != null && result != DownloadResult.empty())
					{
						String newline = System.getProperty("line.separator");

                        // A non-empty song title reported by the stream is appended after a blank
                        // line, e.g. "Radio" and "Song" become "Radio", empty line, "Song".
                        trackTitle = (result.getSongTitle().length() > 0)
								? item.title + newline + newline + result.getSongTitle()
								: item.title;

						// Any nonzero streamStatus counts as online.
						String status =
								(result.streamStatus != 0)
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);

						shoutcast =
								status + newline
										+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
										+ newline
										+ getString(R.string.metadata_peak_listeners, result.peakListeners)
										+ newline
										+ getString(R.string.metadata_max_listeners, result.maxListeners)
										+ newline
										+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackTitle = item.title;
					}

					// Shoutcast info
					trackShoutcast = shoutcast;

					// Only ID3 info
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";

					// Artist, album and year are always blank after this runnable, so
					// onPrepareDialog hides those three rows and only title, stream details and
					// description can appear.
					trackDescription = item.description;

					// scrollY is reset so the new dialog opens at the top, and showingTrackInfo
					// must be true before showDialog(2), otherwise onPrepareDialog leaves the view
					// unfilled.
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isChangedHtml(item.uri);
				}
			});
		}
    }

	/**
	 * SHUFFLE is drawn in the primary color over the current drawable; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and draw it in the secondary color. A missing button makes
	 * the call a no-op.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton button =
                findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color = secondaryColor;

			switch (shuffleMode)
			{
				case SHUFFLE:
					color = primaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

    /**
     * Applies the mode to the activity's playlist (shuffling it for SHUFFLE), then to the
     * service's playlist, updates the icon, stores the mode under PLAYLIST_MODE and shows msg if
     * non-empty. Menu paths pass null so they stay silent, while the shuffle button passes a
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            // The service playlist gets the mode even when it is a different list from the one
            // this activity shows.
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist unless it has the same order as the current playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    !(currentPlaylist != null && servicePlaylist.hasSameOrder(currentPlaylist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        // commit() writes synchronously, so getShuffleMode called right after (e.g. in
        // onPrepareOptionsMenu) reads the new value.
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

	/**
	 * ALL_TRACKS and ONE_TRACK are drawn in the primary color, with ONE_TRACK using the repeat-one
	 * drawable; OFF and any other mode use the plain repeat drawable in the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
        ImageView view =
                findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color = secondaryColor;

			switch (repeatMode)
			{
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

    /**
     * The service is told first so its next track decision uses the new mode, then the activity's
     * playlist, icon and REPEAT_MODE preference follow; the message is shown only when non-empty,
     * as with shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument; back
	 * or outside touches go to cancelListener instead, so callers must clear their pending state
	 * in both places.
	 */
	private void showConfirmDialog(String msg, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(msg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause while this activity's playlist is playing,
	 * play otherwise, so a service playing another playlist shows the play button here.
	 */
	private void updatePlaybackButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isCurrentPlaylistActive());

		if (playButton == null)
		{
			playButton = this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the URL is non-null and differs from lastHtml; while lastHtml is null every
	 * non-null URL counts as changed, and a null URL never does.
	 */
	private boolean isChangedHtml(String lastPlayingUrl)
	{
		return lastPlayingUrl != null && !lastPlayingUrl.equals(lastHtml);
	}

	/**
	 * Records the request, then acts only once storage write permission exists. If it is already
	 * granted, setRingtone runs at once with the type from requestCode and the pending state is
	 * cleared here. Otherwise the platform prompt is shown, optionally after the rationale dialog,
	 * and onRequestPermissionsResult finishes the job using pendingTrack.
	 */
	private void setWithPermission(int requestCode, final int track)
	{
		pendingRequest = requestCode;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Only ask for these permissions if not already granted.

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation first; the permission is requested if the user agrees.

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// The listener reads the pendingRequest field rather than
									// requestCode, so the code sent is whatever is pending when
									// the user taps OK.
									case DialogInterface.BUTTON_POSITIVE:
										// User clicked OK button
										ActivityCompat.requestPermissions(Audio374134.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and any other button drop the pending request, so the
									// later permission result can no longer act on it.
									default:
										// User clicked Cancel button
										pendingRequest =
												-1;
										pendingTrack = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequest = -1;
								pendingTrack = -1;
							}
						};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// No explanation is needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Request codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
				// TYPE_ALARM, matching the context menu groups and onRequestPermissionsResult;
				// other codes do nothing.
				case 1:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Only this immediate path clears the pending state here; the prompt paths clear it in
			// the dialog listeners or in onRequestPermissionsResult.
			pendingRequest =
					-1;
			pendingTrack = -1;
		}
	}

	/**
	 * Lines a newly loaded playlist up with what the service is doing, then makes the service play
	 * from it. When the service holds a different list, the method returns without handing
	 * anything over. Otherwise the new playlist's current index is set to the service's current
	 * item and it takes the service's player state; a null service playlist skips straight to the
	 * handover.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				// syncState runs before isEqualTo; if the service playlist already equals the current
				// one, the index is left as it is and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(currentPlaylist))
				{
					// A service busy with an unrelated playlist is left untouched, including its
					// retry count.
					if (!servicePlaylist.isSame(playlist))
					{
						return;
					}

					// Prefer the service's current index if it still points at the service's current item,
					// otherwise look the service's current item up in the new playlist.
					int matchingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item the service
					// is playing; e.g. index 4 holding the playing item gives 4. Otherwise the
					// item is searched in the new playlist by identity, then by URI, and -1 means
					// not found.
					if (matchingIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(matchingIndex),
									audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							matchingIndex = playlist.indexOf(serviceItem);
							if (matchingIndex == -1)
							{
								matchingIndex = playlist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							matchingIndex = -1;
						}
					}

					// Guard against bad index.
					if (playlist.isValidIndex(matchingIndex))
					{
						playlist.setCurrentIndex(matchingIndex);
					}
				}

				playlist.playerState = audioService.getState();
			}

			// retryCount is reset so the service starts counting failures afresh on this playlist.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String msg)
	{
		// Null or empty messages show nothing.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Shows a confirm dialog; on OK the system write-settings screen for this package opens with
	 * request code 50, and onActivityResult picks up from there. Cancel or back clears the pending
	 * request.
	 */
	private void requestWriteSettings(int requestCode, final int track)
	{
		pendingRequest = requestCode;
		pendingTrack = track;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// User clicked OK button
								Intent intent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open at this app's own
								// entry; it has to name the installed package for that to work.
								intent.setData(Uri.parse("package:com.elmemex.dev.momolandfullsongfree.mp3"));
								Audio374134.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User clicked Cancel button
								pendingRequest =
										-1;
								pendingTrack = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingTrack = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * The view is looked up once and cached; until it exists in the layout, calls do nothing.
	 */
	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

    /**
     * Works out the primary and secondary control colors and applies them. -1 means no color was
     * given, so the primary comes from the toolbar theme's foreground color, keeping its previous
     * value when there is no toolbar theme. Note -1 is also the int of opaque Color.WHITE. The
     * secondary color is derived from the primary through the same theme and tints only the
     * shuffle and repeat indicators; every other control uses the primary.
     */
    private void applyTheme(int newColor)
    {
        if (newColor == -1)
        {
            // No color supplied, so derive it from the toolbar theme.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            this.primaryColor = newColor;
        }

        // The secondary color defaults to the primary color and is adjusted to the toolbar theme.
        this.secondaryColor = this.primaryColor;
        // The theme is resolved again because the secondary color needs it on both branches; with
        // no theme the secondary color equals the primary.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
        }

        ImageView v = findViewById(R.id.play);

        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv
                = findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        tv
                = findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }

        v = findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These indicators get the secondary color here, but updateShuffleIcon and
        // updateRepeatIcon later repaint them in the primary color when their mode is on.
        v = findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv
                = findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * Setting a sound needs mounted external storage and a valid track in currentPlaylist. Live
     * streams are refused for every type, and a ringtone is refused on devices without telephony;
     * otherwise the work goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each refusal is reported in a long toast naming the sound type.
     */
    private void setRingtone(int position, int type)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            AudioItem item = null;
            if (this.currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(position))
                {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along because assets in a subfolder are stored under it,
                        // as in the asset path built in onPrepareDialog.
                        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup as in setTotalTime; the same cached view is the one the blink timer toggles.
     */
    private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets the playlist's index, then takes the item from the adapter at the same position; with
	 * no adapter or no item nothing plays. The playlist is handed to the service and a play intent
	 * with TRACK_INDEX is started. If the service is not bound yet it is bound with the same
	 * intent; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int position)
	{
		if (this.currentPlaylist != null)
		{
			this.currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
				(adapter != null) ? adapter.getItem(position) : null;

		if (item != null)
		{
			// Before the service connects, playTrack only moves the playlist index; nothing starts
			// playing.
			if (this.audioService != null)
			{
                audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Clearing the cached title view makes updateControls treat the title as unset and
                // take the service's now-playing text for the new track.
                this.trackTitleView = null;
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
			}
		}
	}

    /**
     * statusText is recorded even when the view is missing, so saved state and the no_track checks
     * in the receivers still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType)
	{
		int res;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res =
						R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res =
						R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res =
						R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(res);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Asks the playlist manager to rebuild the playlist from the resource arrays.
	private void expandPlaylist()
	{
        // Rebuilds the playlist from the resource arrays in the playlist manager service. The
        // manager is first given a named playlist carrying the stored modes and this class as
        // owner; the builder gets no addTracks call, unlike the one in onCreate. The four array
        // ids, the file name and the save flag travel in the EXPAND intent. The spinner starts
        // here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
                Audio374134_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio374134/playlist_842025_750743_374134";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // ownerClassName records this activity's class as the playlist's owner.
        builder.ownerClassName = getClass().getName();

        Audio374134_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio374134_track_files);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio374134_track_titles);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio374134_track_descriptions);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio374134_track_types);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME", "Audio374134_playlist.json");
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.startRefresh();
	}

	/**
	 * Binds currentPlaylist to the list, creating the adapter the first time, then restores the
	 * scroll position saved by savePosition and serves any autoplay request. Autoplay fires only
	 * when the service is stopped, or paused on another playlist, so it never interrupts playback
	 * of this one. E.g. autoPlayTrack 3 with a stopped service calls playTrack(3). The request is
	 * cleared either way.
	 */
	private void refreshList()
	{
        // onCreate sets recyclerView before any path reaches here, so a null view means the
        // activity has no list and nothing is done.
        if (this.recyclerView == null)
        {
            return;
        }

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, this.currentPlaylist, R.layout.audio_list_row_audio374134));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.currentPlaylist);
			}
		}

		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a service, the autoplay request stays pending for onServiceConnected.
		if (this.currentPlaylist != null && audioService != null)
		{
            if (autoPlayTrack >= 0)
            {
                boolean isActive = currentPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActive))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean isActive = currentPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isActive))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
		}
	}

    /**
     * A fixed file name, so any activity reading this same file sees the same shuffle and repeat
     * choices.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elmemex.dev.momolandfullsongfree.mp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that matches no constant and never returns null, so the playlist, service and OFF
     * fallbacks run only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf and fallback behavior
     * as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

	/**
	 * Stores the first fully visible row so refreshList can scroll back to it; NO_POSITION (-1,
	 * e.g. when no row is fully visible) is stored as 0. The playlist's player state and current
	 * index are saved alongside. Without a layout manager nothing is written.
	 */
	private void savePosition()
	{
		// Save list position
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (currentPlaylist != null)
					{
						editor.putString("playerState",
								currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

    /**
     * The check most UI paths use: true only while the service plays a playlist that isSame as the
     * one shown here. Broadcasts, the seek bar, previous and next all branch on it.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) apps can always write system settings, so only newer devices need the
     * settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean b = true;

        // Android Version 6.0 (M) Check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            b = Settings.System.canWrite(this);
        }

        return b;
    }

    /**
     * A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tMgr == null ||
                tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * If the menu already exists the refresh item's action view is expanded at once; otherwise the
	 * request is stored in refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			// refreshSpinning is cleared once the spinner runs, so it means only a start that is
			// still waiting for the menu.
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the waiting flag, even when there is no menu item to collapse.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up on every call, and a
	 * layout without one leaves every control untouched. When the service is absent or plays
	 * another playlist, everything is reset to 0:00 and no_track and the list redraws. Otherwise
	 * the bar is enabled and, once the media is prepared, filled from the service's duration and
	 * position, with a one-second progress loop started while playing.
	 */
	private void updateControls()
	{
		seekBar =
				this.findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistActive())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlaybackButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is taken only when the title is unset or
                    // still says no_track, so an error message or saved title is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

					// Restore play position.
					int position = audioService.getCurrentPosition();
					String s = "0:00";
					// -1 means the service cannot report a position yet, so the bar stays at 0 and
					// the label at 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(s);

					// Restore track duration
					int duration = audioService.getDuration();
					s = "0:00";
					if (duration != -1)
					{
						s = TimeFormatter.format(duration);
					}
					setTotalTime(s);

					if (audioService.isPlaying())
					{
						// progressRunnable reposts itself every 1000 ms while the service plays,
						// so one post starts a polling loop.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Not initialized.
					seekBar.setProgress(0);
				}

				// A fresh listener is installed on each call; only changes made by the user seek,
				// and only while this playlist is active, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar,
							int position, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(position);
							}

							setCurrentTime(TimeFormatter.format(position));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

                updatePlaybackButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service once a second to move the seek bar and time label. It stops when the
	 * service stops playing, when audioService is null or when seekBar was cleared in onStop.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		public void run()
		{
			if (audioService != null)
			{
				// If media is not initialized, progress will be -1
				if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
			}

		}
	};

	/**
	 * The manager saves whichever playlist it was last given, so currentPlaylist is published just
	 * before the SAVE intent is started.
	 */
	private void requestSave()
	{
		Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.SAVE",
				null,
				this,
                Audio374134_PlaylistManager.class);

        intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME",
                "Audio374134_playlist.json");
        Audio374134_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		this.startService(intent);
	}

	// Stops blinking and leaves the current time visible.
	private void stopBlink()
	{
		// Forcing VISIBLE matters because the blink may have stopped with the label hidden.
		if (this.blinkTimer != null &&
				this.currentTimeView != null)
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * -1 for the background means no color, and the controls bar keeps its layout color; the
     * foreground is passed to applyTheme, where -1 likewise means derive from the theme.
     */
    @Override
    protected final void onThemeColorsResolved(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            // Use the new color to color the controls background.
            this.layoutColor = backgroundColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(layoutColor);
            }
        }
        applyTheme(foregroundColor);
    }

	/**
	 * Each entry uses its group id for the action and its item id for the list position, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (phones only), 2
	 * notification, 3 alarm and 4 share. E.g. a long press on row 5 of a phone with all options
	 * enabled adds (6,5), (1,5), (2,5), (3,5) and (4,5).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item still gets the ringtone, notification, alarm and share entries, but
				// no track info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio374134_activity_title);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		eventName();
		getString(R.string.Audio374134_activity_title);
	}

	@Override
	protected final boolean checkAdGate()
	{
		// "none" is the key passed to the shared ad gate.
		return adGate.isBlocked(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAdLayout()
	{
		super.refreshAdLayout();
		findViewById(R.id.contentAdLayout);
		AdManager.getInstance();
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettings. Permission is
		// re-checked because the screen returns no grant result; on success the pending request
		// continues into the storage permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// recheck to see if the permission was granted
				if (this.pendingRequest != -1 &&
						this.pendingTrack != -1)
				{
					this.setWithPermission(pendingRequest, pendingTrack);
				}
			}
			else
			{
                // Permission not granted.  Erase the pending info.
                pendingRequest =
                        -1;
                pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Play hands the playlist to the service and plays its current index (0 without a playlist);
	 * pause and stop send the service's own actions. Previous and next go through the service only
	 * while this playlist is active; otherwise they just move the playlist's index and redraw the
	 * list, starting nothing. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

            if (id == R.id.play)
			{
				// Until the service connects, taps on play do nothing.
				if (this.audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX",
							(currentPlaylist != null)
									? currentPlaylist.getCurrentIndex() : 0);
					// PLAYER_TYPE 0 is the same value sent by onStart and the cache-then-play
					// path.
					intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventName();
					getString(R.string.Audio374134_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// prev and next require a bound service playing this playlist; the local fallback
				// only changes which row is marked current.
				if (this.isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.currentPlaylist != null)
					{
						this.currentPlaylist.previous();

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (this.isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.currentPlaylist != null)
					{
						this.currentPlaylist.next(
								Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The stored preference, not the playlist, decides the toggle, so the button stays
				// consistent after a playlist reload.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
                else
				{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
                Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	// Handles the actions of the list item context menu.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position and the group id the action, as set up in
		// onCreateItemContextMenu. Groups 1 to 3 pass through write-settings and storage
		// permission before setRingtone; 4 shares; 6 opens track info; 11 downloads and then
		// plays; 12 only downloads; 13 cancels a download; 14 and 15 play; 16, 17 and 18 pause,
		// stop or rewind the current track; 19 deletes the cached file. Any other group goes to
		// super.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group)
		{
			case 1:
				// The enable flag is checked again because the flags could have changed since the
				// menu was built.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setWithPermission(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setWithPermission(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setWithPermission(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					if (this.currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							String listeningTo = describeItem(audioItem);

							// describeItem always wraps its text in listening_to, so the
							// source-name fallback applies only when that wrapping produces an
							// empty string.
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,
										NowPlayingFormatter.getSourceName(this, defaultTitleRes));
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									listeningTo);
							startActivity(intent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;

			case 6:
				if (this.currentPlaylist != null)
				{
					// Supply track info for item.
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null)
					{
						// The item is stored as pendingItem and showDialog(3) triggers
						// onPrepareDialog, which picks the info task by item type.
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
                        // PendingIntents that differ only in extras count as equal, so each gets a
                        // fresh request code; with flags 0, reusing a code would return an
                        // existing PendingIntent carrying its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = currentPlaylist;
                        String title = audioItem.title;
                        Intent i = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TRACK_INDEX",
                                position);
                        i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
                        if (p != null)
                        {
                            i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_ID", p.id);
                        }
                        i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374134_PlaylistManager.getActionPrefix());
                        if (title != null &&
                                !title.isEmpty())
                        {
                            i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the service reload this activity's saved
                        // playlist file when it starts from the download, for example when this
                        // activity is gone.
                        Intent loadPlaylist = Audio374134_PlaylistManager.createLoadIntent(this,
                                "Audio374134_playlist.json");
                        i.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                        // The menu event still counts as handled, so no other handler sees it.
                        if (pi == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                        // attached.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri,
                                    false, true, pi);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT",
                                    pi);
                            startService(intent);
                        }

                        eventName();
                        getString(R.string.Audio374134_activity_title);
                    }
				}
				break;

			case 12:
				if (this.currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
                        // Downloads for later listening: the fallback intent sets AUTOPLAY false
                        // and carries no play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.downloadAndCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; there is no intent fallback here.
				if (this.currentPlaylist != null && cacheService != null)
				{
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
				}
				break;
			case 14:
            case 15:
				playTrack(position);
				eventName();
				getString(R.string.Audio374134_activity_title);
				break;
			case 16:
				// Pause, like stop below, applies only when this playlist is active and the chosen
				// row is its current track; other rows are ignored.
				if (this.audioService != null && this.currentPlaylist != null)
				{
					boolean isActive = currentPlaylist.isSame(audioService.getPlaylist());
					if (isActive &&
							currentPlaylist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if (this.audioService != null && this.currentPlaylist != null)
				{
					boolean isActive = currentPlaylist.isSame(audioService.getPlaylist());
					if (isActive &&
							currentPlaylist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 18:
				if (this.audioService != null && this.currentPlaylist != null)
				{
					// The current track of the active playlist is rewound to 0 without stopping;
					// for any other row the list is merely redrawn, and only when the cache
					// service is bound.
					boolean reset = false;
					boolean isActive = currentPlaylist.isSame(audioService.getPlaylist());
					if (isActive && currentPlaylist.isCurrentIndex(position))
					{
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
						reset = true;
					}
					else if (cacheService != null)
					{
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
                if (this.currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletion goes through the bound service when available, otherwise
                        // through a DELETE intent carrying the same URI.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
        }

		return true;
	}

	/**
	 * Inflates the controls, wires the click listeners and list, then restores the track info and
	 * menu state saved by onSaveInstanceState and reads the autoplay request. The playlist is then
	 * set up one of three ways: requested from the playlist manager as a LOAD, built directly from
	 * the arrays, or left to a manager already at work, whose broadcast later delivers it. Volume
	 * keys are tied to music, and the theme colors are applied last, after all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Audio374134_activity_title);

        // The stub's inflated id is set to NO_ID, so the inflated controls keep their own id,
        // which in music_controls.xml is R.id.music_controls as well.
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub must be inflated before the findViewById calls below, because the play, pause
        // and other controls live in the inflated layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // check if inflated correctly
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
		{
			playButton = this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = this.findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = this.findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

        btn = this.findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

        btn = this.findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

        // recycler is assumed present; every layout this activity uses must contain it, or the
        // next line throws NullPointerException.
        recyclerView =
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default source name is resolved once and later used as the share text fallback.
        if (this.defaultTitleRes == -1)
		{
			this.defaultTitleRes = NowPlayingFormatter.getDefaultSourceId(this);
		}

        // Set when the dialog was showing or info was being fetched, either of which makes the
        // playlist load ignore cached copies.
        boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            this.lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                // Restoring the title through setTrackTitle puts it on screen and also keeps
                // updateControls from replacing it while it differs from no_track.
                this.setTrackTitle(this.statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 when the intent carries no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is sent.
		if (!Audio374134_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio374134_track_types,
					R.array.Audio374134_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// Reload immediately while track info is involved, otherwise accept a cached playlist up to a day old.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000;

                // maxAge is 0 while track info is involved, or 24 * 60 * 60 * 1000 = 86,400,000 ms
                // otherwise. The reply comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist.
                Intent intent2 = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio374134_PlaylistManager.class);
				intent2.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.FILENAME",
						"Audio374134_playlist.json");
				intent2.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);

				this.startService(intent2);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four arrays with the
				// stored modes, so the list is shown at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio374134/playlist_842025_750743_374134";
				builder.addTracks(this, R.array.Audio374134_track_files,
						R.array.Audio374134_track_titles,
						R.array.Audio374134_track_descriptions,
						R.array.Audio374134_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                currentPlaylist = builder.build();
				this.refreshList();
			}
		}
		else
		{
			// After re-creation the saved bundle already holds playlistExpandable and needRefresh,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio374134_track_types,
						R.array.Audio374134_track_files);
				needRefresh = playlistExpandable;
			}

			// The spinner is resumed only for an expansion in progress, not for a load.
			if (Audio374134_PlaylistManager.isExpanding(this))
			{
				this.startRefresh();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.getInstance();

        // Remember the current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface.ROTATION_* constants.
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colors from the toolbar theme; onThemeColorsResolved may
        // apply them again later.
        this.applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog; it is created once, reused and refilled by
	 * onPrepareDialog each time it is shown. Dialog 3 is an indeterminate progress dialog shown
	 * while an info task runs; cancelling it cancels the task. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog result;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(android.content.DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so onSaveInstanceState stops
								// recording the dialog as open.
								Audio374134.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
						{
							public void onCancel(android.content.DialogInterface dialog)
							{
								Audio374134.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancel action stops the task if it is running.
				dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(android.content.DialogInterface dialog)
					{
						// Without a running task the progress dialog is only dismissed, not
						// removed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * The share item is pinned to the action bar or removed; the refresh item is kept only when
	 * needRefresh is set, and a spinner request stored before the menu existed starts here. The
	 * base class's createOptionsMenu finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
		{
			refreshItem = menu.findItem(
					R.id.refresh);
			if (refreshSpinning)
			{
				this.startRefresh();
			}
		}
		else
		{
			// Nulling refreshItem makes startRefresh record requests rather than act on a removed
			// item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the info task keeps its callback from showing a dialog on a destroyed
		// activity; audioService is dropped only here, not on disconnect.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Repeat items need a playlist; the shuffle items always act. Share
	 * uses the service's now-playing text and shareable URI when media is prepared, otherwise
	 * describes the playlist's current item, and falls back to the default source name. Stop sends
	 * the service's stop action. Anything not marked handled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = false;
		// The goto item only reports that there is no current track.
		if (id == R.id.goto_current_track)
		{
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
		}
		else if (id == R.id.refresh)
		{
            // The list position is saved first so refreshList can scroll back to it after the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();
            eventName();
            getString(R.string.Audio374134_activity_title);
            handled = true;
		}
		else if (id == R.id.repeat_mode_off)
        {
            if (this.currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
		else if (id == R.id.repeat_mode_all)
        {
            if (this.currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
		else if (id == R.id.repeat_mode_single)
        {
            if (this.currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
		else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
		else if (id == R.id.shuffle_mode_on)
			{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
		else if (id == R.id.share)
		{
			String listeningTo = "";

			// A prepared service is described even when it plays another playlist, since this
			// branch does not check isCurrentPlaylistActive.
			if (this.audioService != null && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					listeningTo = getString(R.string.listening_to, title);
				}

                AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}

					listeningTo += currentItem.uri;
				}
			}
			else
			{
				if (this.currentPlaylist != null)
				{
					int currentTrackIndex = this.currentPlaylist.getCurrentIndex();
                    // -1 means no current track, and the share falls through to the default source
                    // name.
                    if (currentTrackIndex != -1)
                    {
                        AudioItem currentItem = this.currentPlaylist.getCurrentItem();

                        listeningTo = describeItem(currentItem);
                    }
				}
			}

			if (listeningTo.length() == 0)
			{
				listeningTo =
						getString(R.string.listening_to, NowPlayingFormatter.getSourceName(this, defaultTitleRes));
			}

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            this.startActivity(intent);
            handled = true;
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
			}

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the restored scroll position and track state current even if
		// the process is killed later.
		this.savePosition();
		this.retaining = false;
	}

	/**
	 * For dialog 2, each optional row (artist, album, year, stream details, description) shows its
	 * heading, divider and text when its value is non-empty and hides all three otherwise; the
	 * title falls back to track_has_no_title. For dialog 3 an info task is started according to
	 * the item type, and a missing pendingItem just removes the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// After re-creation the dialog can be prepared before trackInfoView exists or
				// after the flag was cleared; it is then left as is.
				if (!this.showingTrackInfo || trackInfoView == null)
				{
					return;
				}

				TextView tv
						= trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String title = (trackTitle != null && trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}

                View tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                View tvLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null &&
                        trackArtist.length() > 0)
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.VISIBLE);}
                    if (tvLine != null) {tvLine.setVisibility(View.VISIBLE);}
                    if (tv != null)
                    {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.GONE);}
                    if (tvLine != null) {tvLine.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }

                tvHeading = trackInfoView.findViewById(R.id.album_heading);
                tvLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null &&
                        trackAlbum.length() > 0)
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.VISIBLE);}
                    if (tvLine != null) {tvLine.setVisibility(View.VISIBLE);}
                    if (tv != null)
                    {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.GONE);}
                    if (tvLine != null) {tvLine.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }

                tvHeading = trackInfoView.findViewById(R.id.year_heading);
                tvLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null &&
                        trackYear.length() > 0)
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.VISIBLE);}
                    if (tvLine != null) {tvLine.setVisibility(View.VISIBLE);}
                    if (tv != null)
                    {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.GONE);}
                    if (tvLine != null) {tvLine.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }

                tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null &&
                        trackShoutcast.length() > 0)
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.VISIBLE);}
                    if (tvLine != null) {tvLine.setVisibility(View.VISIBLE);}
                    if (tv != null)
                    {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.GONE);}
                    if (tvLine != null) {tvLine.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }

				tvHeading = trackInfoView.findViewById(R.id.description_heading);
                tvLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null &&
                        trackDescription.length() > 0)
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.VISIBLE);}
                    if (tvLine != null) {tvLine.setVisibility(View.VISIBLE);}
                    if (tv != null)
                    {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out; done
                            // at once it would scroll the old content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                scrollView.scrollTo(0, scrollY);
                                }
                                });
                        }
                    }
                }
                else
                {
                    if (tvHeading != null) {tvHeading.setVisibility(View.GONE);}
                    if (tvLine != null) {tvLine.setVisibility(View.GONE);}
                    if (tv != null) {tv.setVisibility(View.GONE);}
                }

				break;
			}
			case 3:
			{
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					// Live streams ask the stream for listener details; everything else reads tags
					// through TrackInfoCallback.
					if (item.type.isLiveStream())
					{
						// Only query the stream again if its URL differs from the last one.
                        String lastPlayingUrl = item.uri;
						// When the URL is unchanged, the dialog opens at once with an empty
						// result, showing only title and description.
						if (!this.isChangedHtml(lastPlayingUrl))
						{
							showTrackInfo(item, DownloadResult.empty());
							return;
						}

						this.pendingItem = item;
						StreamInfoTask.Listener listener =
								new StreamInfoTask.Listener()
								{
									@Override
									public void onStreamInfo(DownloadResult result)
									{
										showTrackInfo(item, result);
									}
								};
						// The task is stored before execute so the progress dialog's cancel can
						// stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(lastPlayingUrl);
					}
					else
					{
						this.pendingItem = item;
						TrackInfoCallback listener =
								new TrackInfoCallback()
								{
									@Override
									public void onTrackInfo(TrackInfo info)
									{
										// The dialog is filled from the item and an empty result,
										// so only title and description appear.
										showTrackInfo(item, DownloadResult.empty());
									}
								};
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							this.trackInfoTask = task;
                            AssetFileDescriptor afd = null;
							try
							{
                                // Get any subfolders from saved playlist.
                                String path = item.uri;
                                // Assets in a subfolder are opened under the playlist's folder,
                                // e.g. folder "a" and url "b.mp3" give "a/b.mp3". A dialog restored
                                // before the playlist loads has no folder, and the open fails.
                                String subdir = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                                if (subdir != null && !"".equals(subdir))
                                {
                                    path = subdir + "/" + path;
                                }

                                // openFd throws IOException when the path does not exist or the
                                // asset is stored compressed; the catch below then removes the
                                // progress dialog and shows the basic info instead.
                                afd = this.getAssets().openFd(path);
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// The task never started, so the task and pending item are cleared
								// before the fallback dialog is posted.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
											showTrackInfo(item,
													DownloadResult.empty());
										}
									});
								}
							}
						}
						else
						{
							ItemInfoTask task = new ItemInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item means nothing to fetch, so the progress dialog is removed on
					// the UI thread.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries matching the stored preferences each time the
	 * menu is shown; a repeat mode outside the three cases leaves repeat_mode_off checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle the result
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the storage permission requests from setWithPermission; a grant
		// completes the saved track's ringtone, notification or alarm, and a denial or an empty
		// result (the prompt was dismissed) does nothing. The pending state is cleared for every
		// code, including those passed to super.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequest = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// AdManager.resume runs only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.resume();
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here are the ones onCreate reads back. The dialog's scroll offset is
		// taken from the live view only while the dialog is open, otherwise the last scrollY is
		// kept out of the bundle.
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				scrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

	/**
	 * Called at the start of the visible lifetime.
	 */
	@Override
	protected void onStart()
	{
		// Reads the player type, binds the audio service with a START intent (PLAYER_TYPE 0)
		// unless a binding exists or is in progress, binds the cache service, and registers the
		// three receivers on the local broadcast manager. The final updateControls usually runs
		// before the service connects and so shows the reset state until onServiceConnected
		// refreshes it.
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service, if necessary, and bind to it.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
            Intent intent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it only when cacheBound is
		// true.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		/**
		 * Register for broadcasts.
		 */
		if (audioReceiver == null)
		{
			// Create the filter.
			IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Hook up the receiver.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
                // LocalBroadcastManager delivers only broadcasts sent through it inside this
                // process.
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
		}

        if (ringtoneReceiver == null)
        {
            // Create the filter.
            IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Hook up the receiver.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Create the filter.
            IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Hook up the receiver.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
	}

	/**
	 * Called at the end of the visible lifetime.
	 */
	@Override
	protected void onStop()
	{
		// Saves the playlist when it is expandable and the manager is idle, cancels the cache
		// sync, unbinds both services, unregisters the receivers and clears the cached views.
		// Clearing seekBar also ends the one-second progress loop. onStart repeats the bind and
		// register steps.
		super.onStop();
		if (playlistExpandable &&
                !Audio374134_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is saving or expanding, so a save is not queued behind
			// work that will write the file anyway.
			requestSave();
		}

		// Kill any unfinished sync.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind from the audio service.
		if (this.serviceBound || this.serviceBinding)
		{
			// serviceBinding counts here because bindService was already called, and the
			// connection has to be released even if it never connected.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unsubscribe from UI broadcasts.
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		trackTitleView = null;
		seekBar = null;

		this.stopRefresh();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*** BROADCAST RECEIVERS                                                                                          ***/

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both SetRingtoneService outcomes are received and left without handling.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace currentPlaylist with the manager's playlist,
     * reapply the stored modes, sync it with the service and redraw; LOADED also saves the list,
     * refreshes the controls and resumes blinking when paused. PLAYLIST_NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced, so it compares the service's list
                // with the old playlist; a service with no playlist also gets the new one.
                boolean needsUpdateService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio374134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // The stored preferences win over whatever modes the loaded file carried.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // syncServicePlaylist lines the new list up with the service's current track
                    // before refreshList and the explicit handover below.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back at once, so the file holds the modes and index
                    // that were just applied.
                    Audio374134.this.requestSave();

                    if (needsUpdateService)
                    {
                        Audio374134.this.audioService.setPlaylist(currentPlaylist);
                        Audio374134.this.audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null &&
                            isCurrentPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist automatically if there's nothing to load.
                expandPlaylist();
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist: decided against the old currentPlaylist
                // before it is replaced.
                boolean needsUpdateService = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio374134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsUpdateService)
                    {
                        Audio374134.this.audioService.setPlaylist(currentPlaylist);
                        Audio374134.this.audioService.retryCount = 0;
                    }
                }

                // Stop the refresh spinner.
                stopRefresh();
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.Audio374134.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.PlaylistManager.extra.STATUS");
                if (errString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus err = PlaylistStatus.valueOf(errString);
                    switch (err)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        // Only expansion errors affect the UI, by stopping the spinner; load and
                        // save errors are ignored.
                        case ERROR_EXPANDING:
                        {
                            stopRefresh();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Receives nothing; this receiver is never registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 * STATE_CHANGED sets buttons, blink, seek bar and title for Preparing, Stopped, Playing and
	 * Paused, then redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
	 * sets the title, with no_track for empty text; ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this activity's playlist.
            if (!Audio374134.this.isCurrentPlaylistActive())
            {
                return;
            }

            if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.STATE");
                intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException when the state string names no
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar is looked up again because onStop may have cleared it.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = Audio374134.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);
                        stopBlink();
                        // A stop blanks a real title but leaves the no_track text in place.
                        if (Audio374134.this.statusText != null &&
                                !Audio374134.this.statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateControls re-reads duration and position from the service and starts
                    // the progress loop.
                    case Playing:
                    {
                        Audio374134.this.updateControls();
                        updatePlaybackButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused starts blinking the time label instead of stopping the seek bar.
                    case Paused:
                    {
                        updatePlaybackButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing extras read as position 0.
                    int position = intent.getIntExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a non-empty text does not replace a title that was set after
                    // the stop; e.g. once a stop sets the title to "", a later text "Song" keeps
                    // "" on screen.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio374134.this.statusText != null &&
                            !Audio374134.this.statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = Audio374134.this.statusText;
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes are not handled here.
            }
            else if ("com.elmemex.dev.momolandfullsongfree.mp3.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
		}
	}

	/**
	 * Reconciles the cache service's per-track state with the files on disk and with the service's
	 * playback, off the UI thread. Downloaded flags are cleared when storage, file name or file is
	 * missing and restored when a DOWNLOADED entry's file exists. The service's current track is
	 * marked PLAYING, STREAMING or PAUSED, stale playing marks become STOPPED, and queued
	 * downloads start when auto-download is on. The returned flag tells onPostExecute whether to
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it from a background thread.
         */
        Audio374134 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.currentPlaylist;
			boolean needsNotify = false;

			// Without a playlist or a cache service the task reports no change.
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, serviceItem is AudioItem.empty() and
                    // isCurrentPlaylist is false, so no item is treated as current.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int totalTrackCount = activity.currentPlaylist.size();
					for (int i = 0; i < totalTrackCount; ++i)
					{
						// Cancellation from onStop is checked before each track, so a cancelled
						// task stops between items.
						if (isCancelled())
						{
							break;
						}

                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            // Ignore bogus audio items
                            continue;
                        }

						String cacheUrl = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(serviceItem);
						// Only entries the cache service reports as ready are checked against the
						// disk.
						boolean isReady = activity.cacheService.isReady(cacheUrl);
						if (isReady)
						{
							// Sanity check file vs. cache state
							CacheItem ci = activity.cacheService.getCacheItem(cacheUrl);
							if (ci.downloaded)
							{
								// A file counts as cached only when storage is available, a
								// file name is recorded and the file exists; otherwise the
								// downloaded flag is cleared.
								boolean isCachedNow = (storageAvailable &&
										activity.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0 &&
										new File(activity.cacheService
												.getCachedPath(cacheUrl)).exists());
								// A stale downloaded flag is cleared so the list stops offering
								// the missing file.
								if (!isCachedNow)
								{
									activity.cacheService.setDownloaded(cacheUrl, false);
									needsNotify = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry without the flag is upgraded when its file
								// exists, or reset to NONE when it does not; either way the row
								// changes.
								boolean isCachedNow = (storageAvailable &&
										activity.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0 &&
										new File(activity.cacheService
												.getCachedPath(cacheUrl)).exists());
								if (isCachedNow)
								{
									activity.cacheService.setDownloaded(cacheUrl, true);
								}
								else
								{
									activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.NONE);
								}
								needsNotify = true;
							}

							// ci is the cache map's own item, so this is the state after the fixes
							// above were applied.
							CacheItem.CacheState newCacheState = ci.state;

							// Start queued downloads only if enabled.
							if (autoDownloadEnabled &&
									newCacheState == CacheItem.CacheState.QUEUED)
							{
								// Queued items are downloaded only when cacheable and not live
								// streams, the same rule as the context menu's download actions.
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
								{
                                    activity.cacheService.downloadAndCache(audioItem.uri);
                                }
                            }
							else if ((newCacheState == CacheItem.CacheState.PLAYING ||
									newCacheState == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
							{
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one of this playlist is stale and becomes
                                // STOPPED.
                                activity.cacheService.setStatus(cacheUrl,
                                        CacheItem.CacheState.STOPPED);
                                needsNotify = true;
                            }
						}

						// The current track of the active playlist is marked from the service's
						// live state, after the checks above, so this mark wins.
						if (isCurrentPlaylist && isCurrentItem)
						{
                            CacheItem.CacheState playingState;
							if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playingState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            }
							else if (activity.audioService.isPaused())
                            {
                                // Paused is checked only when not playing; any other service state
                                // skips the track without changing its mark.
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // Ignore other playing states.
                                continue;
                            }

                            activity.cacheService.setStatus(cacheUrl, playingState);
							needsNotify = true;
						}
					}
				}
				else
				{
					// Without an audio service only the disk checks run; no playback marks are
					// changed and no downloads start.
					int totalTrackCount = activity.currentPlaylist.size();
					for (int i = 0; i < totalTrackCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}

                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            // Ignore bogus audio items
                            continue;
                        }

                        String cacheUrl = audioItem.uri;
						boolean isReady = activity.cacheService.isReady(cacheUrl);
						if (isReady)
						{
							// Sanity check file vs. cache state
							CacheItem ci = activity.cacheService.getCacheItem(cacheUrl);
							if (ci.downloaded)
							{
								boolean isCachedNow = (storageAvailable &&
										activity.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0 &&
										new File(activity.cacheService
												.getCachedPath(cacheUrl)).exists());
								if (!isCachedNow)
								{
									activity.cacheService.setDownloaded(cacheUrl, false);
									needsNotify = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isCachedNow = (storageAvailable &&
										activity.cacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0 &&
										new File(activity.cacheService
												.getCachedPath(cacheUrl)).exists());
								if (isCachedNow)
								{
									activity.cacheService.setDownloaded(cacheUrl, true);
								}
								else
								{
									activity.cacheService.setStatus(cacheUrl, CacheItem.CacheState.NONE);
								}
								needsNotify = true;
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

            // The Boolean reaches onPostExecute, which runs on the UI thread.
            return new Boolean(needsNotify);
        }

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed= (Boolean)result;
			// A task cancelled in onStop skips the redraw even if it had found changes.
			if (!isCancelled() &&
					changed &&
					activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
