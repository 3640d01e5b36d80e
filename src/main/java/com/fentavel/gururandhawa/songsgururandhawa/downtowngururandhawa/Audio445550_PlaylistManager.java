/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records its status in a volatile
 * field and in SharedPreferences, so the static is* helpers let other components check progress
 * through readStatus. The loaded or expanded playlist is kept in a static field read through
 * getCurrentPlaylist. Expansion starts from that field, so a load or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand on the main thread, which flags the running
 * loader or expander while onHandleIntent is still busy.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445550_PlaylistManager extends IntentService {

    /**
     * Holds the last status written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader and expander of the current job, replaced by each load, save or expand; volatile
     * so a cancel on the main thread reaches the current instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not reset anywhere in this class, so it stays true for later
     * intents handled by the same service instance.
     */
    private volatile boolean cancelled;

    /**
     * getActionPrefix exposes this prefix; EXTRA_PREFIX lacks the Audio445550 segment, so action
     * names and extra names use different prefixes.
     */
    private static final String ACTION_PREFIX = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio445550.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action" + ".LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action" + ".EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action" + ".SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action" + ".CANCEL";

    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast" + ".ERROR";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" + ".FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" + ".FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0, which
     * turns the staleness check off.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" + ".STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance and is shared with other components through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio445550.PlaylistManager";
    /**
     * This key stores the name of any PlaylistStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context theContext, String theFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, theContext, Audio445550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, theFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper theContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = theContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(result);
    }

    static boolean isExpanding(ContextWrapper theContext) {
        PlaylistStatus status = readStatus(theContext);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper theContext) {
        PlaylistStatus status = readStatus(theContext);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper theContext) {
        PlaylistStatus status = readStatus(theContext);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    public Audio445550_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio445550_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * commit writes synchronously, so a readStatus call made after a broadcast already sees the
     * new status.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, theStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        boolean canCancelLoading = true;
        // During a save the loader is the one writing the file, so it is left running rather than
        // cancelled.
        if (status == PlaylistStatus.SAVING) canCancelLoading = false;
        if (canCancelLoading && loader != null) if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) if (expander.isRunning() || expander.isPending()) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent theIntent) {
        if (theIntent != null) {
            String action = theIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = theIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day.
                long maxAge = theIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag, including one left from an earlier intent, turns the result
                    // into CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left
                        // behind.
                        if (playlist == null) {
                            Intent intentNack = new Intent();
                            intentNack.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            intentNack.addCategory(Intent.CATEGORY_DEFAULT);
                            intentNack.putExtra(EXTRA_STATUS, status.name());
                            intentNack.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentNack);
                        } else {
                            if (playlist != null) {
                                Intent intentAck = new Intent();
                                intentAck.setAction(PLAYLIST_LOADED_BROADCAST);
                                intentAck.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast so receivers can
                                // read it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                intentAck.putExtra(EXTRA_FILENAME, filename);
                                intentAck.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentAck);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Without a current playlist the status becomes ERROR_EXPANDING and the error
                // broadcast carries no filename or id.
                Playlist source = getCurrentPlaylist();
                if (source != null) {
                    String playlistId = source.id;
                    // Missing resource id extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = theIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes here and is rejected by savePlaylist.
                    boolean savePlaylist = (!("".equals(filename)) && theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the fields of the current playlist.
                                expander.loadTime = source.loadTime;
                                expander.lastExpanded = source.lastExpanded;
                                expander.songDir = source.songDir;
                                expander.songInfoDir = source.songInfoDir;

                                // build returns the expanded playlist that replaces the current
                                // one below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // Checked before the result, so a cancel during addTracks wins even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intentAck = new Intent();
                            intentAck.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            intentAck.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intentAck.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentAck);
                        }
                        if (savePlaylist && playlist != null) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if it is
                // null or the filename is null or empty.
                savePlaylist(getCurrentPlaylist(), theIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with
     * the status left as LOADING when the loader failed or was cancelled without an exception.
     */
    private Playlist loadPlaylist(String theFilename, long theMaxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null ) {
            try {
                // now is taken before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, theFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A negative age, a lastModified later than now, also counts as stale.
                    // Example: a one-day max age and a file modified 30 hours earlier give STALE
                    // and no playlist; a max age of 0 skips the check.
                    if (theMaxAgeMs > 0 && (age < 0 || age > theMaxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the loader.
     */
    private void savePlaylist(Playlist thePlaylist, String theFilename) {
        if (thePlaylist == null || theFilename == null || "".equals(theFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader and, while status is
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader != null ) {
                try {
                    loader.save(this, theFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, theFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(theFilename, null);
                }
            }
        }
    }

    /**
     * The status sent is the one the caller just set, so setStatus must run before each call.
     */
    private void broadcastError(String theFilename, String thePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (theFilename != null) intent.putExtra(EXTRA_FILENAME, theFilename);
        if (thePlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
        broadcastManager.sendBroadcast(intent);
    }
}
