/*
 * Keeps one active map from download URIs to cached audio entries and drives the background
 * components that load, save and update such maps and download files. Public methods and
 * onStartCommand start work by sending intents; four inner receivers hear the results on the local
 * broadcast manager, update the live map and pending-download bookkeeping, and re-announce
 * outcomes as AudioCache broadcasts. The receivers and methods share currentFile, loadingFile,
 * savingFile, nextFile, pendingDownloads and activeDownloads, and a public static registry holds
 * maps by file name. onCreate must run before any broadcast, because it creates broadcaster and
 * registers the receivers. lastAccessTime and lastSaveTime decide whether a save is needed.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a bound or started service on the main thread's callbacks; the receivers and the public
 * methods read and write the same fields without locking.
 */
public class AudioCacheService extends Service implements CacheHelper {
	/**
	 * Handles loader results of two kinds: preloads sent by preloadFile with MERGE_AND_DELETE set,
	 * which never touch loadingFile, and normal loads started by startLoader, which set
	 * loadingFile and must clear it here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				// A LOADED result with a null or empty name is ignored entirely, so loadingFile
				// stays set.
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.MERGE_AND_DELETE", false);
					boolean doMergeAndDelete = false;
					if (mergeAndDelete) {
						// A preload of the file that is already current is skipped, because the
						// steps below would delete that file's own stored data.
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							// Only a map already present in the static registry under the
							// preloaded name is used; if there is none, nothing is merged, deleted
							// or broadcast, and doMergeAndDelete stays false.
							AudioCacheMap cache = AudioCacheService.getCache(filename);
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = cacheEventListener;
									cache.statusListener = statusListener;
									// The preloaded map absorbs the live instance's entries and
									// then replaces it, so the active map now holds both sets; it
									// is registered under currentFile, not under the preloaded
									// name.
									if (cache != cacheMapInstance && cacheMapInstance != null) {
										cache.merge(cacheMapInstance);
									}
									cacheMapInstance = cache;
									registerCache(currentFile, cacheMapInstance);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs asynchronously and its result
								// is ignored by the empty callback.
								File file = getFileStreamPath(filename);
								String rawFilePath = file.getAbsolutePath();
								if (file.exists()) {
									DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileCallback() {
										@Override
										public final void onComplete(boolean result) {
										}
									});
									deleteFile.execute(rawFilePath);
								}

								// Recording the name as not found makes later preloadFile calls
								// for it skip the loader, since its data now lives under
								// currentFile.
								markNotFound(AudioCacheService.this, filename);

								// Drops the registry entry for the old name; the merged map stays
								// reachable under currentFile.
								if (filename.length() > 0 && cacheMap != null) {
									cacheMap.remove(filename);
								}

								doMergeAndDelete = true;
							}
						}
					}

					// Stamping lastAccessTime makes isDirty true until a later save, so
					// saveIfChanged will write the merged or freshly loaded map.
					if (doMergeAndDelete) {
						lastAccessTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					} else if (!mergeAndDelete) {
						// Only a result for the file that is still current is applied; a load for
						// a file the user has since switched away from is not applied, though
						// loadingFile is still cleared.
						if (filename.equals(currentFile)) {
							// With merging on, entries added to the live instance during the load
							// are folded into the registered map when it differs from the live
							// one, and that map becomes active.
							setCurrentFile(filename, true);
							if (filename.equals(nextFile)) {
								nextFile = "";
							}
							lastAccessTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

						// Cleared for every normal LOADED, so startLoader will accept the same
						// name again later.
						loadingFile = "";
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");

				// Only the load this service is waiting for is relayed; preloadFile never sets
				// loadingFile.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.MERGE_AND_DELETE", false);
				// For a preload, a missing file is remembered so preloadFile will not request it
				// again; for a normal load it becomes a generic error broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.MERGE_AND_DELETE", false);

				// Errors from preloads are dropped without any broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles saver results. Each of the three outcomes applies only to the name in savingFile,
	 * clears it, then starts loading nextFile if one was queued and clears that too.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// lastSaveTime is stamped only on success, so after a cancel or error isDirty
					// stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();

					broadcastSave(filename);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to a cache file other than the current one. Results are keyed by the KEY extra
	 * rather than FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.KEY");
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is fired before any bookkeeping; if it has been
					// cancelled the exception is swallowed and processing continues.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only keys this service tracked as pending lower activeDownloads; an unknown
					// key is still announced as downloaded but leaves the counter alone.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								// The set is dropped to null once empty; addPending recreates it
								// and isPending treats null as not pending.
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, filePath);

						activeDownloads--;
						// Clamping at zero means an extra end event cannot drive the counter
						// negative. When it reaches zero, a dirty map is saved and the foreground
						// notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader events. sourceFile is the cache file that was current when downloadFile
	 * or cancelDownload sent the request; isCurrent tells whether it still is. Events for another
	 * file reach the live map only if that map already has the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sourceFile = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = sourceFile != null && sourceFile.equals(currentFile);
			if ("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (isCurrent || cacheMapInstance.hasItem(uriString)) {
						String filePath = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH");

						// DOWNLOADING also marks the URI pending; downloadFile has usually added
						// it already, and the set ignores the duplicate.
						cacheMapInstance.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
						addPending(uriString);

						broadcastDownloading(uriString, filePath);
					}
				}
			}

			if ("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (isCurrent || cacheMapInstance.hasItem(uriString)) {
						String filePath = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH");

						cacheMapInstance.setDownloaded(uriString, true);
						cacheMapInstance.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// isPending must be read before the removal below, or it would always be
						// false. For the current file the counter is always lowered; for another
						// file, only when this service had the URI pending.
						boolean updateDownloads = isCurrent;
						if (!isCurrent) {
							updateDownloads = isPending(uriString);
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uriString, filePath);
						if (updateDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs whether or not the block above applied the event to the live map, so
					// another file's record is updated even when the live map holds the same URI.
					if (!isCurrent) {
						String filePath = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH");

						// Download belongs to another cache file: let the updater record it there.
						if (sourceFile != null && sourceFile.length() > 0 && uriString != null && uriString.length() > 0 && filePath != null && filePath.length() > 0) {
							// All original extras, the autoplay ones included, are copied first;
							// the three keys written after them take precedence.
							Intent updaterIntent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUDIO_CACHE_FILENAME", sourceFile);
							updaterIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.KEY", uriString);
							updaterIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");

				if (uriString != null && uriString.length() > 0) {
					if (!isCurrent) {
						if (!cacheMapInstance.hasItem(uriString)) {
							return;
						}
					}

					long progressBytes = intent.getLongExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH");
					// Takes the text after the last '/' or, if none, after the last '\\'. For
					// example, "/data/cache/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3" and
					// "c.mp3" stays "c.mp3"; slashIndex++ skips the separator itself.
					String shortName = "";
					if (filePath != null) {
						int slashIndex = filePath.lastIndexOf('/');
						if (slashIndex < 0) {
							slashIndex = filePath.lastIndexOf('\\');
						}
						if (slashIndex >= 0) {
							slashIndex++;
							shortName = filePath.substring(slashIndex);
						} else {
							shortName = filePath;
						}
					}

					// Reuses the single shared builder and the same id that startForeground uses,
					// so each update replaces the text and progress on one notification.
					Notification notification = getNotificationBuilder()
							.setContentText(shortName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");

				if (uriString != null && uriString.length() > 0) {
					if (!isCurrent) {
						if (!cacheMapInstance.hasItem(uriString)) {
							return;
						}
					}

					// The CANCELLED status is set for any URI that got past the filter, even when
					// the counter is not touched.
					cacheMapInstance.setStatus(uriString, CacheItem.CacheState.CANCELLED);

					boolean updateDownloads = isCurrent;
					if (!isCurrent) {
						updateDownloads = isPending(uriString);
					}
					if (updateDownloads) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");

				if (uriString != null && uriString.length() > 0) {
					if (!isCurrent) {
						if (!cacheMapInstance.hasItem(uriString)) {
							return;
						}
					}

					cacheMapInstance.setStatus(uriString, CacheItem.CacheState.ERROR);
					String error = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ERROR_MESSAGE");
					// A downloader message is sent in the FILE extra of the AudioCache ERROR
					// broadcast; without one, broadcastError sends the same action with an empty
					// FILE.
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILE", error);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean updateDownloads = isCurrent;
					if (!isCurrent) {
						updateDownloads = isPending(uriString);
					}
					if (updateDownloads) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Static registry of maps by cache file name, shared by all instances. It stays null until the
	 * first registerCache call, and getCache returns null until then.
	 */
	static private Map<String, AudioCacheMap> cacheMap;
	LocalBroadcastManager broadcaster;
	private CacheHelper.CacheStatusListener listener;

	/**
	 * Name of the active cache file; "" means none has been chosen yet, which selectFile treats as
	 * the first selection.
	 */
	private String currentFile = "";
	/**
	 * Name with a normal load in flight, or "" when none; onCreate sets it to "" once the loader
	 * receiver is registered.
	 */
	private String loadingFile;
	/**
	 * Name queued to load after the current save finishes; the saver receiver and startLoader
	 * clear it once it is started.
	 */
	private String nextFile = "";
	/**
	 * Name with a save in flight, or "" when none; startSaver refuses a second save of the same
	 * name while it is set.
	 */
	private String savingFile;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs this service started or saw reported as DOWNLOADING; null whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads keeping the service in the foreground; the service leaves the foreground
	 * when it drops to zero.
	 */
	private int activeDownloads;

	/**
	 * Turns map deletions into DELETED broadcasts, or into an ERROR broadcast carrying the
	 * unable_to_delete_file text with the path.
	 */
	private AudioCacheMap.CacheDeleteListener cacheEventListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built by the field initializer, before onCreate runs, so public methods always find a map;
	 * onCreate attaches statusListener to it.
	 */
	AudioCacheMap cacheMapInstance = new AudioCacheMap(cacheEventListener);
	/**
	 * Both hold epoch milliseconds and start at 0; isDirty compares them.
	 */
	private long lastSaveTime;
	private long lastAccessTime;

	/**
	 * A null cache removes the name's entry; a null or empty name is ignored. For example,
	 * registerCache("a", null) removes "a" if present.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap == null) {
				cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMap != null) {
				if (cache != null) {
					cacheMap.put(filename, cache);
				} else {
					cacheMap.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name that is not registered, or before anything
	 * has been registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			cache = cacheMap.get(filename);
		}
		return cache;
	}

	/**
	 * Saves under currentFile; startSaver ignores the call when currentFile is empty or already
	 * being saved.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			System.currentTimeMillis();
			startSaver(currentFile, cacheMapInstance);
		}
	}

	/**
	 * Every status change counts as an access, which makes the map dirty; the change is
	 * rebroadcast and passed on to listener when one is set.
	 */
	private CacheHelper.CacheStatusListener statusListener = new CacheHelper.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastAccessTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Static so it only needs a Context. It stores a "notfound_" + filename flag in the private
	 * "AudioCacheService" preferences, which preloadFile reads; apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putBoolean("notfound_" + filename, true);
					prefsEdit.apply();
				}
			}

		}
	}

	/**
	 * The map is registered under the name before the saver is started with only that name in its
	 * intent. A request for another name while a save runs starts a second save and overwrites
	 * savingFile, so the saver receiver then ignores the first save's result.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(savingFile)) {
					Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					registerCache(filename, cache);
					saverIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
					savingFile = filename;
					ContextCompat.startForegroundService(this, saverIntent);
				}
			}
		}
	}

	/**
	 * Safe to call with a null key or before anything is pending; both return false.
	 */
	final boolean isPending(String key) {
		boolean result = false;
		if (pendingDownloads != null && key != null) {
			result = pendingDownloads.contains(key);
		}
		return result;
	}

	/**
	 * This makes filename the active cache. If no map is registered, a fresh one (holding the
	 * current instance's entries when mergeExisting) is registered and loaded in the background,
	 * and LOADED later merges into it. Otherwise the registered map becomes active, optionally
	 * absorbing the current instance's entries.
	 * currentFile is set last, so receivers compare against the new name only after the switch.
	 */
	private void setCurrentFile(String filename, boolean mergeExisting) {
		AudioCacheMap newCache = AudioCacheService.getCache(filename);
		if (newCache == null) {
			AudioCacheMap existing = cacheMapInstance;
			cacheMapInstance = new AudioCacheMap(cacheEventListener);
			if (mergeExisting && existing != null) {
				cacheMapInstance.merge(existing);
			}
			cacheMapInstance.statusListener = statusListener;
			registerCache(filename, cacheMapInstance);

			startLoader(filename);
		} else {
			newCache.deleteListener = cacheEventListener;
			newCache.statusListener = statusListener;
			if (mergeExisting && cacheMapInstance != null && newCache != cacheMapInstance) {
				newCache.merge(cacheMapInstance);
			}
			cacheMapInstance = newCache;
		}
		currentFile = filename;
	}

	/**
	 * True only after an access later than the last save. For example, lastAccessTime 5000 and
	 * lastSaveTime 4000 gives true; a SAVED at 6000 makes it false until the next access. Both
	 * start at 0, so a new instance is clean.
	 */
	private boolean isDirty() {
		return lastAccessTime > lastSaveTime;
	}

	/**
	 * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
	 * later; callers change only the content text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the live instance under the given name, whatever map is registered for that
	 * name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMapInstance);
	}

	/**
	 * ArraySet ignores duplicates, so repeated adds for one URI keep a single entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Sends the ERROR action with an empty FILE extra, for failures that carry no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Ignores empty names and the name already loading. The loader is started with startService,
	 * not as a foreground service; if it is the queued nextFile, the queue is cleared.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
				loadingFile = filename;
				startService(loaderIntent);

				if (filename.equals(nextFile)) {
					nextFile = "";
				}
			}
		}
	}

	/**
	 * These delegates do nothing once onDestroy has set cacheMapInstance to null.
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cacheMapInstance != null) {
			cacheMapInstance.setProgress(key, progress);
		}
	}
	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMapInstance != null) {
			cacheMapInstance.setStatus(key, status);
		}
	}
	public final CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() instead of null when there is no live map.
		return cacheMapInstance != null ? cacheMapInstance.getItem(key) : CacheItem.empty();
	}
	/**
	 * filename must be non-null, since length() is called on it. Names flagged as not found and
	 * the current file are skipped; the request is sent with MERGE_AND_DELETE and does not set
	 * loadingFile.
	 */
	public final void preloadFile(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!notFound && !filename.equals(currentFile)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
				loaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}
	/**
	 * filename must be non-null. On the first selection (currentFile empty) entries gathered so
	 * far are carried into the new file. On later switches the old file is registered and saved,
	 * and the new one starts without merging. saveCache must run before setCurrentFile, because
	 * setCurrentFile replaces the live instance that saveCache writes. For example, "" then "a"
	 * merges, and "a" then "b" saves "a" and starts "b" fresh.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMapInstance != null) {
				if (!filename.equals(currentFile)) {
					if (currentFile != null && currentFile.length() > 0) {
						registerCache(currentFile, cacheMapInstance);

						saveCache(currentFile);
						setCurrentFile(filename, false);
					} else {
						setCurrentFile(filename, true);
					}
				}
			}
			else {
				setCurrentFile(filename, false);
			}
		}
	}
	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMapInstance != null) {
			cacheMapInstance.setDownloaded(key, downloaded);
		}
	}
	/**
	 * Returns true when the URI is already pending, already cached or newly started, and false
	 * when there is no map, the URI is empty or storage is unavailable.
	 */
	public final boolean downloadFile(String uriString, boolean deletePrevious, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uriString)) {
			return true;
		}

		// Check whether we have a cache map, and text has been supplied for key.
		if (cacheMapInstance == null || uriString == null || uriString.length() <= 0) {
			return false;
		}

		// Without deletePrevious, an entry marked downloaded whose file still exists only gets
		// READY and an ALREADY_IN_CACHE broadcast. If its file is gone, it falls through to a
		// fresh download.
		if (!deletePrevious) {
			if (cacheMapInstance.isDownloaded(uriString)) {
				String filename = cacheMapInstance.getPath(uriString);
				File outFile = new File(filename);

				if (outFile.exists()) {
					cacheMapInstance.setStatus(uriString, CacheItem.CacheState.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", uriString);
					broadcastIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return true;
				}
			}
		}

		if (!CacheSettings.isStorageAvailable()) {
			return false;
		}

		// The counter goes up and the service enters the foreground only for a download that is
		// queued, so each count is lowered by that download's end.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// startForeground is called for every download, but with the same id, so there is one
		// notification whose progress the downloader receiver keeps updating.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		cacheMapInstance.setStatus(uriString, CacheItem.CacheState.QUEUED);

		File cacheDir = new File(cacheMapInstance.getDirectory());
		// The mkdirs result is ignored; it does nothing when the directory already exists.
		cacheDir.mkdirs();

		// The new path is stored in the map first, and TO_PATH is read back from the map.
		String outputFilePath = cacheMapInstance.createPath(uriString);
		cacheMapInstance.setPath(uriString, outputFilePath);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", uriString);
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH", cacheMapInstance.getPath(uriString));
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ACCEPT_HEADER", "audio/*");

		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", autoplay);
		// The current file name travels with the request, so the downloader receiver can tell
		// later whether the result still belongs to the active file after a switch.
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloaderIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.OVERWRITE", false);

		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimes);

		startService(downloaderIntent);
		// Marked pending only after the request is sent; the DOWNLOADING event adds it again
		// without harm.
		addPending(uriString);

		return true;
	}
	/**
	 * Shortcut that does not overwrite, does not autoplay and sends no PendingIntent.
	 */
	public final boolean downloadAndCache(String uriString) {
		return downloadFile(uriString, false, false, null);
	}
	public final boolean isCached(String key) {
		return (cacheMapInstance != null) ? cacheMapInstance.isDownloaded(key) : false;
	}
	/**
	 * Only checks that the key exists in the map, not that its file is downloaded; isCached checks
	 * the downloaded flag.
	 */
	public final boolean isReady(String key) {
		return (cacheMapInstance != null) ? cacheMapInstance.hasItem(key) : false;
	}
	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. Status and counter changes wait for the
	 * downloader's CANCELLED event.
	 */
	public final void cancelDownload(String uriString) {
		if (cacheMapInstance != null) {
			if (uriString != null && uriString.length() > 0) {
				CacheItem.CacheState status = cacheMapInstance.getStatus(uriString);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", uriString);
					cancelIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(cancelIntent);
				}
			}
		}
	}
	/**
	 * Returns true for any entry marked downloaded; an empty stored path changes nothing but still
	 * returns true. An existing file is deleted asynchronously and the entry is reset only if that
	 * succeeds. A missing file resets the entry at once. It returns false with no map, an empty
	 * URI, no storage or an entry not marked downloaded.
	 */
	public final boolean deleteCached(final String uriString) {
		if (cacheMapInstance != null) {
			if (uriString != null && uriString.length() > 0) {
				if (CacheSettings.isStorageAvailable()) {
					if (cacheMapInstance.isDownloaded(uriString)) {
						final String path = cacheMapInstance.getPath(uriString);
						if (path != null && path.length() > 0) {
							final File outFile = new File(path);
							if (outFile.exists()) {
								DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileCallback() {
									@Override
									public final void onComplete(boolean result) {
										if (result) {
											cacheMapInstance.setDownloaded(uriString, false);
											cacheMapInstance.setStatus(uriString, CacheItem.CacheState.READY);
											broadcastDeleted(uriString, path);
										} else {
											broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								deleteFile.execute(path);
								return true;
							} else {
								cacheMapInstance.setDownloaded(uriString, false);
								cacheMapInstance.setStatus(uriString, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}

		return false;
	}
	public final String getCachedPath(String key) {
		return (cacheMapInstance != null) ? cacheMapInstance.getPath(key) : "";
	}
	/**
	 * All AudioCache broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process with that category get them.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastDownloading(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}
	void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, and the URI travels in FILE, not
		// FROM_URI.
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.STATUS", status.name());
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSave(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new AudioCacheServiceBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first: every receiver registration below and every broadcast helper uses
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel has to exist before startForeground posts to "audio_cache" on Android O and
		// later; it is low importance, hidden on the lock screen, without badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map. This replaces it only if it is missing or the
		// shared EMPTY sentinel, which must never get listeners.
		if (cacheMapInstance == null || cacheMapInstance == AudioCacheMap.EMPTY) {
			cacheMapInstance = new AudioCacheMap(cacheEventListener);
		}
		cacheMapInstance.statusListener = statusListener;

		// Each receiver is registered only if its field is null, so a second onCreate on the same
		// object would not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elmemex.dev.momolandfullsongfree.mp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no result can change state while
		// the service shuts down; the saver's result is no longer handled by this instance.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a save of the live map under currentFile if it is dirty; startSaver registers the
		// map in the static registry first, so it stays reachable after the field is cleared.
		saveIfChanged();
		if (cacheMapInstance != null) {
			// Detaching both listeners stops the map, which the registry may still hold, from
			// calling back into this destroyed service.
			cacheMapInstance.statusListener = null;
			cacheMapInstance.deleteListener = null;
		}
		cacheMapInstance = null;

		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, because getAction() is used without a null
		// check. START and SET_ITEM only keep the service started.
		String action = intent.getAction();
		if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.START")) {

		} else if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFile; with ONLY_IF_CHANGED set,
			// the save runs only when isDirty is true.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty()) {
				saveCache(filename);
			}
		} else if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);
		} else if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DOWNLOAD")) {
			String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");
			boolean deletePrevious = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.AUTOPLAY_INTENT");
			downloadFile(uriString, deletePrevious, autoPlay, autoplayIntent);
		} else if (action.equals("com.elmemex.dev.momolandfullsongfree.mp3.AudioCache.action.DELETE")) {
			String uriString = intent.getStringExtra("com.elmemex.dev.momolandfullsongfree.mp3.extra.FROM_URI");
			deleteCached(uriString);
		}

		// START_NOT_STICKY means the system will not recreate the service with a null intent after
		// killing it, which the action check above depends on.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}
}
