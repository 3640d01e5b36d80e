/*
 * Runs playlist work one request at a time on the IntentService worker thread, handling requests
 * to load a playlist from a file, expand it with tracks from string-array resources, or save it.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * static helpers can report progress to other components without a service instance. Results go
 * out as local broadcasts carrying the filename, playlist id or status name. The playlist just
 * loaded or expanded is kept in a static field that later EXPAND and SAVE requests read. CANCEL is
 * handled in onStartCommand on the main thread so it can stop work the worker thread is busy with.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Playlist.PlaylistExpander;
import com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450703_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError also copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy may cancel it from the main
	 * thread while the worker uses it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared anywhere shown, so later LOAD and EXPAND requests
	 * handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Preference file holding the last status under the key "STATUS"; storeStatus writes it and
	 * readStatus reads it.
	 */
	private final static String PREFS_NAME = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.";

	private final static String LOAD 		= getActionPrefix() + "action.LOAD";
	private final static String EXPAND 		= getActionPrefix() + "action.EXPAND";
	private final static String SAVE 		= getActionPrefix() + "action.SAVE";
	private final static String CANCEL 		= getActionPrefix() + "action.CANCEL";

	private final static String EXTRA_FILENAME 				= EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS 				= EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private final static String BROADCAST_PLAYLIST_LOADED 		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED 	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED  		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR  				= getActionPrefix() + "broadcast.ERROR";

    /**
     * Creates an intent for this class to load the playlist from the given
     * filename.
     * 
     * @param context
     * 			context used to create the intent
     * @param filename
     * 			the filename of the playlist file
     * @return
     * 		the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component makes the intent start this service, with LOAD as its action for
    	// onHandleIntent to dispatch on.
    	Intent intent = new Intent(LOAD, null, context, Audio450703_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check, so the one-day default in onHandleIntent
    	// applies only to LOAD intents that lack this extra.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    /**
     * Loads the playlist from the given filename.
     * 
     * @param filename
     * 		filename of the stored playlist file
     * @param maxAge
     * 		maximum age in milliseconds of the stored playlist file, 
     * 		unless 0 in which case the age of the file isn't checked 
     * @return
     * 		the loaded playlist or null
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// load from file
			long time = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// Worked example: with maxAge 86,400,000 and a file last modified 90,000,000 ms before
			// time, diff exceeds maxAge and the file counts as stale. A negative diff means the
			// file's timestamp is later than time.
			long diff = time - loader.lastModified;
			if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
				// the file is stale
				storeStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Only a fresh file reaches here. AudioService is told before onHandleIntent sends its
			// broadcast.
			playlist = loader.getPlaylist(this);
			storeStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			storeStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			storeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored string must be a
     * PlaylistStatus constant name, because Enum.valueOf throws on any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp = contextWrapper.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) 
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }
    
    public static String getActionPrefix() {
    	return "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING. The status is
		// stored before the broadcast because broadcastError reads it.
		if (pl == null || filename == null || "".equals(filename)) {
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		storeStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist for writing. It replaces any earlier loader, so a
		// later CANCEL or onDestroy acts on this save.
		loader = new PlaylistLoader(pl);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			storeStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
	}

	private void storeStatus(PlaylistStatus value) {
		status = value;
    	// commit writes synchronously, so the status is in the preferences before any broadcast
    	// that follows.
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sp != null) {
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", value.name());
	    		editor.commit();
	    	}
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so each caller stores the failure status first and
		// then calls this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public Audio450703_PlaylistManager() {
		super("Audio450703_PlaylistManager");
	}

	private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
    public void onCreate() {
		super.onCreate();
		// Created here because every branch of onHandleIntent may broadcast through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is cancelled only when the service is not in the
		// middle of a save; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// interrupt unless saving
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	// from class IntentService
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		long maxAgeMillis;

		if (intent != null) {
			action = intent.getAction();

			if (LOAD.equals(action)) {
				// Storing LOADING first makes isLoadingOrExpanding report true while the file is
				// read.
				storeStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                
                /*
                 * Allow to specify the number of milliseconds a stored playlist file
                 * may be old for the filename arg passed so it can be loaded from it.
                 * A default maximum age is set - currently one day
                 */
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		60 * 60 * 24 * 1000);

                if (filename == null || "".equals(filename)) {
					storeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
        		
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    	// Cancellation takes priority: even if a playlist was returned, a CANCEL that
		    	// arrived meanwhile turns the result into CANCELLED_LOADING.
		    	if (cancelled || (loader != null && loader.isCancelled()) || 
		    			(expander != null && expander.isCancelled())) {
		    		storeStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
					return;
		    	}
		    	if (playlist != null) {
					// broadcast finished loading playlist 
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(resultIntent);
						
					}
			    	return;
				}

				// broadcast error loading playlist
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING as set by
				// loadPlaylist, or still LOADING if the loader failed or was cancelled without an
				// exception.
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(resultIntent);
					
			} else if (EXPAND.equals(action)) {
				storeStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load, expansion or
				// setCurrentPlaylist call. Without one, it fails at once with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist; 
            	if (playlist == null) {
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
            	}
            	String playlistId = playlist.id;

				// These default to 0 when absent. Resources.getStringArray throws for an id that
				// does not exist, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename leaves the choice to the
				// extra, and savePlaylist would then record ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? 
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	
		    	Playlist expandedPlaylist= null;
            	
            	if (cancelled) {
    				storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
            	} else if (playlist != null) {
		        	Resources r = getResources();
		        	if (r != null) {
		        		expander = new PlaylistExpander(
		        				playlist.id, playlist.name);
		        		if (expander != null) {
		        			String[] files = r.getStringArray(filesResId);
		        			String[] titles = r.getStringArray(titlesResId);
		        			String[] descriptions = r.getStringArray(descriptionsResId);
		        			String[] trackTypes = r.getStringArray(trackTypesResId);

		        			// copy fields of the current playlist
		        			expander.loadTime = playlist.loadTime;
		        			expander.lastExpanded = playlist.lastExpanded;
		        			expander.songDir = playlist.songDir;
		        			expander.songInfoDir = playlist.songInfoDir;
		        			
			            	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	
		        		}
		        	}
        		}
	        	
				// A CANCEL that came in while addTracks or build ran is reported as
				// CANCELLED_EXPANDING, and the result is discarded.
				if ((expander != null) && expander.isCancelled()) {
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					storeStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast finished expanding playlist
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
					
					// The save runs on the same worker thread after the expanded broadcast, so the
					// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}

					return;
				}
				// broadcast error expanding playlist 
				storeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				storeStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
				
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expansion the worker thread is in the middle of. stopSelf then leads to onDestroy.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
