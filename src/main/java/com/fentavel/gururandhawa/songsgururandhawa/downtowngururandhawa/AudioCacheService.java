/*
 * Keeps the current audio cache, an AudioCacheMap of entries keyed by source URI and bound to a
 * named cache file, and turns requests to download, delete, load, save or merge into work done by
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Those services report
 * back through local broadcasts to four inner receivers, registered in onCreate, which update item
 * status, the pending-URI set and the activeDownloads counter, then re-broadcast AudioCache events
 * to the rest of the app. The static cacheMaps registry shares maps by file name, because loader
 * and saver intents carry only the name. Change tracking compares lastChangeTime with
 * lastSaveTime, and when the last active download ends the cache is saved if changed and the
 * service leaves the foreground.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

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
 * Works either bound through onBind or started with onStartCommand actions; public methods act on
 * whichever map is current in cache, and most return a neutral value when cache is null, as it is
 * after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Name of the file a save was started for; empty means no save in flight. startSave skips a
	 * second save of the same name while it is set, and the saver receiver reacts only to
	 * broadcasts naming it.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file a plain load was started for; empty means none. startLoad will not restart
	 * a load of this name, and loader results for other names are ignored.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name the current map is bound to, empty until setCurrent runs. download and cancelDownload
	 * stamp it on their intents so FileDownloader broadcasts can be matched back to this cache.
	 */
	private String currentFileName = "";
	/**
	 * A file name to load once the running save ends; the saver receiver starts it on any save
	 * outcome, and startLoad clears it when it loads that name itself.
	 */
	private String nextFileName = "";
	/**
	 * Time of the last change to the current cache; hasChanged is true only while this is later
	 * than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Registry of maps by cache file name, static so it outlives one service instance; created
	 * lazily by putMap as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns a map's delete result into a DELETED or ERROR broadcast; attached to any map that
	 * becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String uri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(uri, path);
			} else {
				broadcastError(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Initial map; onCreate replaces it only when it is null or the shared EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	/**
	 * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast when
	 * it is non-null.
	 */
	private CacheListener.StatusListener statusListener;
	private long lastSaveTime;
	/**
	 * URIs of downloads this service is tracking; kept null instead of empty, and recreated by
	 * addPending.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * Built once by notificationBuilder() and reused for the foreground and progress
	 * notifications.
	 */
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;
	/**
	 * Count of downloads started by download() and not yet finished; when a finish brings it to
	 * zero the cache is saved if changed and the foreground notification is removed.
	 */
	private int activeDownloads;

	public AudioCacheService() {
		super();
	}

	/**
	 * A null map removes the entry instead of storing it; a null or empty name is ignored. For
	 * example putMap("a", m) then putMap("a", null) leaves no map for "a".
	 */
	public static void putMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any putMap call, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap mapFor(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		} else {
			return null;
		}
	}

	/**
	 * Saves under currentFileName; while that is empty startSave ignores the call, so nothing is
	 * written before a cache file is chosen.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			startSave(this.currentFileName, this.cache);
		}
	}

	/**
	 * Records in private preferences, under "notfound_" plus the name, that a merge source is
	 * gone, so mergeCacheFile skips it later; apply writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, the service that records a finished download into a
	 * cache file other than the current one; each outcome for a tracked key releases its pending
	 * slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is sent whether or not the key is tracked here; a
					// cancelled PendingIntent is ignored.
					if (autoplay) {
						PendingIntent afterDownloadIntent = intent.getParcelableExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY_INTENT");
						if (afterDownloadIntent != null) {
							try {
								afterDownloadIntent.send();
							} catch (PendingIntent.CanceledException e1) {
								// Already cancelled; nothing to send
							}
						}
					}
					// Only keys tracked here count against activeDownloads; an untracked key still
					// gets a DOWNLOADED broadcast so listeners learn of the file.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// Resetting to null keeps the rule that an empty set is stored as
							// null, which isPending and addPending rely on.
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// Clamped at zero so a surplus finish cannot push the count negative and
						// delay the next stop. With one active download, 1 becomes 0, the cache is
						// saved if changed and stopForeground(true) also removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.KEY");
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
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.KEY");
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
	 * Handles FileDownloader broadcasts. An event counts for this cache when it was started for
	 * the current file, or when the current map already has an item for its URI; other events are
	 * only forwarded to AudioCacheUpdater on success.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String savingFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while currentFileName was "a", followed by a switch
			// to "b", arrives with "a": saving is false and the event is used only if b's map has
			// the URI.
			boolean saving = savingFileName != null &&
					savingFileName.equals(AudioCacheService.this.currentFileName);
			if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Adding to the pending set here also covers a download that was started with
					// the same URI under another cache file; the set ignores a URI already
					// present.
					if (saving || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPending(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			// A plain if rather than else-if, but DOWNLOADING and DOWNLOADED cannot both match, so
			// at most one branch runs per broadcast.
			if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (saving || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH");
						// The downloaded flag is set before the status, so anything reacting to
						// the DOWNLOADED status sees the flag already true.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent afterDownloadIntent = intent.getParcelableExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY_INTENT");
							if (afterDownloadIntent != null) {
								try {
									afterDownloadIntent.send();
								} catch (PendingIntent.CanceledException e1) {
									// Already cancelled; nothing to send
								}
							}
						}
						// Captured before the URI leaves the pending set, because isPending would
						// be false after the removal below.
						boolean activeDownload = saving || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (activeDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the branch above also ran, so a download for another cache
					// file is recorded in that file through AudioCacheUpdater, whose SAVED reply
					// is handled by the updater receiver.
					if (!saving) {
						// Not the current cache: let AudioCacheUpdater record the download
						// in the cache file it was started for
						String filename = intent
								.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUDIO_CACHE_FILENAME");
						String key = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
						String path = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH");
						// All three of file name, key and path must be non-empty, or no update is
						// sent.
						if (filename != null && filename.length() > 0 && key != null &&
								key.length() > 0 && path != null && path.length() > 0) {
							Intent updateIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every original extra, the autoplay ones included, before
								// KEY, PATH and the file name are set on top.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUDIO_CACHE_FILENAME",
									filename);
							updateIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.KEY", key);
							updateIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PATH", path);
							// Started as a foreground service, which on Android O and later
							// expects the updater to call startForeground shortly after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress changes no item state; it only refreshes the notification.
				String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saving || cache.hasItem(fromUri))) {
					long progress = intent.getLongExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH");
					// Shows the last path segment: "/x/y/song.mp3" gives "song.mp3"; a backslash
					// is searched only when there is no '/', a path with neither is shown whole,
					// and a null path shows "".
					String toFilename = "";
					if (toPath != null) {
						int index = toPath.lastIndexOf('/');
						if (index < 0) {
							index = toPath.lastIndexOf('\\');
						}
						if (index >= 0) {
							toFilename = toPath.substring(index+1);
						} else {
							toFilename = toPath;
						}
					}
					// Update a progress notification
					Notification notification = notificationBuilder()
							.setContentText(toFilename)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same ID as startForeground in download(), so each update replaces
					// the foreground notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saving || cache.hasItem(fromUri))) {
					// Status is set for any matching URI; the slot is freed only for the current
					// file or a tracked URI.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					if (saving || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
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
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (saving || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.ERROR_MESSAGE");
					// A supplied message goes out in the FILE extra of an AudioCache ERROR
					// broadcast; without one, notifyError sends the generic error.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						notifyError();
					}
					if (saving || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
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
	 * Handles AudioCacheLoader results in two modes: a plain load of the current file, or
	 * merge-and-delete of another file into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				if (loadedFileName != null && loadedFileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.MERGE_AND_DELETE", false);
					// Example: current "main", loaded "old". The old map gets this service's
					// listeners, takes in the current map's entries through merge, becomes current
					// and is registered under "main"; then "old" is deleted from disk, marked not
					// found and dropped from the registry.
					if (mergeAndDelete) {
						boolean changed = false;
						// Loading the current file itself in merge mode changes nothing and sends
						// no broadcast.
						if (loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
							AudioCacheMap otherMap = AudioCacheService.mapFor(loadedFileName);
							if (otherMap != null) {
								otherMap.deleteListener = deleteListener;
								otherMap.statusListener = internalStatusListener;
								if (otherMap != cache && cache != null) {
									otherMap.merge(cache);
								}
								cache = otherMap;
								AudioCacheService.putMap(currentFileName, cache);
								// The file of that name in the app's private files directory;
								// deleted only when it exists.
								File cacheFile = getFileStreamPath(loadedFileName);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// The delete result is ignored, and markNotFound below runs
									// regardless, so this file will not be merged again even if
									// its deletion fails.
									new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onFinished(boolean success) {
										}
									}).execute(new String[] { cacheFilePath });
								}
								markNotFound(AudioCacheService.this, loadedFileName);
								if (cacheMaps != null) {
									cacheMaps.remove(loadedFileName);
								}
								changed = true;
							}
						}
						// Stamping the change makes the next saveIfChanged write the merged map.
						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFileName);
						}
					} else {
						// A plain load counts only when the file is still current; a load for a
						// file switched away from is dropped.
						if (loadedFileName.equals(currentFileName)) {
							// loadingFileName still holds this name here, so if setCurrent finds
							// no registered map its startLoad call is skipped instead of
							// reloading; it is cleared only afterwards.
							setCurrent(loadedFileName, true);
							if (loadedFileName.equals(nextFileName)) {
								nextFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cancelledFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				// Only the load in flight is reported as cancelled; an older cancel for another
				// name is dropped.
				if (cancelledFileName != null) {
					if (cancelledFileName.equals(loadingFileName)) {
						broadcastCancelled(cancelledFileName);
						loadingFileName = "";
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String missingFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file is only recorded, so mergeCacheFile stops asking
				// for it; no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, missingFileName);
				} else {
					if (missingFileName != null && missingFileName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String failedFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.MERGE_AND_DELETE", false);
				// Load errors in merge mode are ignored; a plain load error is reported only if it
				// matches the load in flight.
				if (!mergeAndDelete) {
					if (failedFileName != null && failedFileName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results; every outcome for the save in flight clears savingFileName
	 * and then starts any load waiting in nextFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				if (savedFileName != null && savedFileName.equals(savingFileName)) {
					// Any change stamped before this moment, including one made while the save
					// ran, no longer makes hasChanged true.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME", savedFileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoad(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelledFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				if (cancelledFileName != null && cancelledFileName.equals(savingFileName)) {
					// lastSaveTime is left alone on cancel and error, so the cache still counts as
					// changed and a later saveIfChanged will retry.
					broadcastCancelled(cancelledFileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoad(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String failedFileName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
				if (failedFileName != null && failedFileName.equals(savingFileName)) {
					notifyError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						startLoad(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Built once on the "audio_cache" channel that onCreate creates on Android O and later;
	 * ongoing and alerting only once, so frequent progress updates do not re-alert.
	 */
	private NotificationCompat.Builder notificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(android.app.Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Generic error: an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, unlike
	 * broadcastError which names the key and a message.
	 */
	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; this one is low importance, hidden on
		// the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		// Attaching the internal listener is what ties item status changes to lastChangeTime and
		// the STATUS_CHANGE broadcast.
		cache.statusListener = internalStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				this.broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				this.broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder holding this service is returned for each bind; callers reach the
		// public methods through it.
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.START")) {
		} else if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.SAVE_CACHE")) {
			// Get the filename from the intent
			String fileName = intent
					.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
			// An empty file name falls back to the current one; if that is empty too, startSave
			// ignores the request.
			if ((fileName == null || fileName.length() == 0)) {
				// If no filename, use the current filename
				// (i.e. if someone wants to save "the current cache")
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// Only save if something changed since the last save, when asked to
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save always runs; with it, only when hasChanged is true.
			if (!onlyIfChanged || hasChanged()) {
				saveCurrentTo(fileName);
			}
		} else if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.LOAD_CACHE")) {
			// Get the filename from the intent
			String fileName = intent
					.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)) {
				// If no filename, use the current filename
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// startLoad ignores an empty name and a name already loading.
			startLoad(fileName);
		} else if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY_INTENT");
			// The boolean from download is not used here; failures are visible only through the
			// absence of broadcasts.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI");
			delete(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind on a later bind instead of onBind.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Adopts the map registered under fileName, merging the old cache into it when updateCache is
	 * set; if none is registered, starts an empty map, registers it and starts loading the file.
	 * Either way the name becomes current.
	 */
	private void setCurrent(final String fileName, boolean updateCache) {
		AudioCacheMap existingMap = null;
		existingMap = AudioCacheService.mapFor(fileName);
		if (existingMap == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = internalStatusListener;
			// The empty map is registered before the load starts, so mapFor finds it under the new
			// name at once.
			AudioCacheService.putMap(fileName, cache);
			startLoad(fileName);
		} else {
			existingMap.deleteListener = deleteListener;
			existingMap.statusListener = internalStatusListener;
			if (updateCache && cache != null && existingMap != cache) {
				existingMap.merge(cache);
			}
			cache = existingMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Example: lastChangeTime 5000 and lastSaveTime 4000 give true; both start at 0, which gives
	 * false until the first change.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	// Save the current cache to the given filename
	private void saveCurrentTo(String fileName) {
		startSave(fileName, cache);
	}

	/**
	 * loadingFileName is set before the loader starts so the loader receiver can match its result;
	 * a plain startService is used, not a foreground start.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(this.loadingFileName)) {
				Intent intent = new Intent(AudioCacheService.this,
						AudioCacheLoader.class);
				intent.putExtra(
						"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(nextFileName)) {
					nextFileName = "";
				}
			}
		}
	}

	/**
	 * The map is registered under fileName before the saver starts, because its intent carries
	 * only the name. A save of a name already in flight is skipped, not queued.
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMap != null) {
				if (!fileName.equals(savingFileName)) {
					Intent intent = new Intent(AudioCacheService.this,
							AudioCacheSaver.class);
					AudioCacheService.putMap(fileName, cacheMap);
					intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME",
							fileName);
					savingFileName = fileName;
					ContextCompat.startForegroundService(AudioCacheService.this, intent);
				}
			}
		}
	}

	/**
	 * Reports a cancelled load or save of the given cache file.
	 */
	final void broadcastCancelled(String cancelledFileName) {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME", cancelledFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports that a cache file was loaded or merged into the current cache.
	 */
	final void broadcastLoaded(String loadedFileName) {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME", loadedFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a finished download with its source URI and local path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a failure for a key, with the message in ERROR_MESSAGE and the key in FILE.
	 */
	final void broadcastError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.ERROR_MESSAGE",
				errorMessage);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a deleted download with its source URI and local path.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
		intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The set ignores a URI already present, so the repeated add from the DOWNLOADING broadcast
	 * has no effect.
	 */
	private void addPending(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(fromUri);
	}

	/**
	 * False for a null URI and whenever no download is tracked.
	 */
	final boolean isPending(String fromUri) {
		return this.pendingDownloads != null && fromUri != null
				&& this.pendingDownloads.contains(fromUri);
	}

	/**
	 * Both setters do nothing while cache is null.
	 */
	public final void setProgress(String key, int percent) {
		if (cache != null) {
			cache.setProgress(key, percent);
		}
	}

	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a download was started;
	 * false when cache is null, the URI is empty or storage is not writable. The pending check
	 * comes first, so a repeat request never counts twice.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent afterDownloadIntent) {
		// If we're already downloading this file, don't do anything
		if (isPending(fromUri)) {
			return true;
		}
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			// An entry marked downloaded whose file is gone falls through and is downloaded again.
			if (!overwrite && this.cache.isDownloaded(fromUri)) {
				String path = this.cache.getPath(fromUri);
				if (new File(path).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
					intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// The counter is raised and the service goes foreground before the downloader starts,
			// so the matching finish broadcast always has a slot to release.
			if (AudioPreferences.isStorageWritable()) {
				// Only a download that is really started counts and keeps the service in the
				// foreground.
				Notification notification = notificationBuilder()
						.setContentText("")
						.build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				String toPath;
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The cache directory is created if missing before the target path is chosen and
				// stored on the item.
				File audioDir = new File(cache.getDirectory());
				audioDir.mkdirs();
				toPath = this.cache.createPath(fromUri);
				this.cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TO_PATH",
						this.cache.getPath(fromUri));
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether the broadcasts belong to the cache file
				// current at this moment.
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TIMESTAMP", System.currentTimeMillis());
				if (afterDownloadIntent != null) {
					intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY_INTENT", afterDownloadIntent);
				}
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.OVERWRITE", false);
				// HTML responses are listed as unacceptable for an audio download.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(
						"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);
				this.startService(intent);
				// Tracked only after the downloader is started; the later DOWNLOADING broadcast
				// adds the same URI again without effect.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Switching to the current file does nothing. With no current file the map collected so far is
	 * merged into the new one; otherwise the current map is registered and saved under its old
	 * name, then the new file becomes current without a merge.
	 */
	public final void useCacheFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrent(fileName, true);
					return;
				}
				putMap(currentFileName, this.cache);
				saveCurrentTo(currentFileName);
			}
			setCurrent(fileName, false);
		}
	}

	/**
	 * Merges another cache file into the current one through the loader in merge mode; files
	 * marked not found and the current file are skipped, and the result is handled by the loader
	 * receiver.
	 */
	public final void mergeCacheFile(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
				}
			}
			if (notFound) {
			} else if (fileName.equals(currentFileName)) {
			} else {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(
						"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILENAME", fileName);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public final boolean queueDownload(String fromUri) {
		// A plain download: no overwrite, no autoplay, no follow-up intent.
		return download(fromUri, false, false, null);
	}

	public final void cancelDownload(String fromUri) {
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);
			// Only queued or running downloads are cancelled; status and pending cleanup happen
			// when FileDownloader broadcasts CANCELLED.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", fromUri);
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for a downloaded entry: an existing file is deleted asynchronously and the
	 * outcome broadcast later, a missing file resets the flags at once. Returns false when cache
	 * is null, the URI is empty, storage is not writable or the entry is not downloaded.
	 */
	public final boolean delete(final String fromUri) {
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			if (AudioPreferences.isStorageWritable()) {
				if (this.cache.isDownloaded(fromUri)) {
					final String path = this.cache.getPath(fromUri);
					if (path != null && path.length() > 0) {
						File toPathFile = new File(path);
						if (toPathFile.exists()) {
							new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
								@Override
								public void onFinished(boolean success) {
									if (success) {
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									} else {
										broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(new String[]{path});
							return true;
						}
						// The file is already gone, so the entry is reset to not downloaded and
						// READY straight away, without a DELETED broadcast.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The position is kept in the cache item and saved with the cache.
	 */
	public final void savePosition(String fromUri, int position) {
		// Stamps a change so the position is written by the next saveIfChanged.
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			this.cache.setPosition(fromUri, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	public final CacheItem getItem(String fromUri) {
		if (this.cache != null) {
			return this.cache.getItem(fromUri);
		}
		// With no cache an empty item is returned, never null.
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (this.cache != null) {
			return this.cache.hasItem(fromUri);
		}
		return false;
	}

	public final void setDownloaded(String key, boolean found) {
		if (this.cache != null) {
			this.cache.setDownloaded(key, found);
		}
	}

	public final boolean isDownloaded(String fromUri) {
		if (this.cache != null) {
			return this.cache.isDownloaded(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri) {
		if (this.cache != null) {
			return this.cache.getPath(fromUri);
		}
		// With no cache an empty path is returned, never null.
		return "";
	}

	/**
	 * Every status change of the current map stamps lastChangeTime, broadcasts STATUS_CHANGE with
	 * the state name and the URI in FILE, then tells the optional statusListener.
	 */
	private CacheListener.StatusListener internalStatusListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState status) {
			// An item's status changed
			lastChangeTime = System.currentTimeMillis();
			// Send a broadcast
			Intent intent = new Intent();
			intent.setAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.STATUS", status.name());
			intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				// Tell our local listener
				statusListener.onStatusChanged(uri, status);
			}
		}
	};
}
