/*
 * Runs one audio playlist screen: a track list with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio450703_PlaylistManager and delivered by local broadcast. syncServicePlaylist
 * and refreshList then hand it to the service and the list. The playlist, playerService and
 * cacheService fields are shared by the connections, receivers, menus and CacheSyncTask. onStart
 * binds the services and registers the receivers, and onStop saves, unbinds and unregisters them.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens to its own controls and to the adapter's row clicks and row context menus. Every user
 * action on the list or the control bar arrives in onClick, onItemClick or
 * onCreateItemContextMenu, and row menu choices then come back through onContextItemSelected.
 */
public class Audio450703 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so every instance of this screen shares one helper; isParentReachable asks it whether
    * the parent screen can be reached.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   /**
    * Title color from onToolbarSwatchReady, painted as the background of the music controls; a
    * title color of -1 leaves it unchanged.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
    * under StatusText, restored in onCreate, and compared with the no_track string to decide
    * whether a new now-playing text may replace it.
    */
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. The playback paths check
    * it for null, since clicks and broadcasts can arrive before the bind completes.
    */
   private AudioService playerService;
   private AudioServiceReceiver playerReceiver;
   /**
    * True from the cache service's connection until onStop or a disconnect; onStart binds again
    * only while it is false.
    */
   private boolean cacheBound;
   /**
    * Cleared in onStop. While it is null, the context menu falls back to starting
    * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
    */
   private AudioCacheService cacheService;
   /**
    * Each receiver is created and registered in onStart only when its field is null, and
    * unregistered and nulled in onStop, so a start after a stop registers a fresh one and none is
    * registered twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A new task starts on each cache service connection; onStop cancels it and drops the
    * reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of dialog 2, inflated each time onCreateDialog builds that dialog.
    * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's scroll view. It is reset to 0 whenever new info is shown,
    * read from the view when state is saved, and applied by a posted scrollTo after the
    * description is set.
    */
   int trackInfoScrollY;
   /**
    * These strings feed dialog 2. Each null or empty one hides its heading, divider and text in
    * onPrepareDialog; all six survive recreation through the saved bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info dialog 3 is fetching. It is cleared when a result arrives, on cancel and in
    * onDestroy, and saved as a parcelable so a recreated screen still knows which track was
    * pending.
    */
   AudioItem pendingTrack;
   /**
    * Fetch task for dialog 3, kept so the progress dialog's cancel and onDestroy can cancel it
    * with interruption.
    */
   TrackInfoTask pendingTask;
   /**
    * A stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows empty
    * metadata instead. Declared volatile, so a write from another thread is visible to the UI
    * thread without locking.
    */
   volatile String lastBadHtml;
   /**
    * Whether the track arrays describe an expandable playlist. When true, the list comes from the
    * playlist manager, onStop saves it, and onRestart may expand or reload it.
    */
   private boolean playlistExpandable;
   /**
    * Asks for row 0 to play once both the playlist and the player service exist;
    * onServiceConnected and refreshList each consume and clear it.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action item, or null before the menu exists or when the item was removed; the spinner
    * methods act on it only when it is set.
    */
   private MenuItem refreshMenuItem;
   /**
    * A spinner request made before the refresh item existed. onCreateOptionsMenu starts the
    * spinner when this is set, and it is saved as StartProgressWhenActionReady so the request
    * survives recreation.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh item stays in the options menu. It is set true only when the playlist is
    * expandable and is saved as NeedRefreshAction.
    */
   private boolean refreshAvailable;
   /**
    * True while the info dialog is open. OK and cancel clear it, and it is saved so a recreated
    * screen knows the dialog was up.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows. onServiceConnected may replace it with the service's instance and
    * PlaylistManagerReceiver with the manager's list, so other code must not hold an old
    * reference.
    */
   private Playlist playlist;
   private CacheListener pendingInfoLoader;
   /**
    * The control views are looked up lazily with findViewById and cached. onStop nulls the title
    * view and seek bar so they are found again after a restart.
    */
   private SeekBar progressBar;
   private TextView elapsedTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means unresolved, and onCreate then takes the default id from AppInfo. It names the
    * station in share text when no track text is available.
    */
   int stationId = -1;
   /**
    * Request code and row position of a set-as-sound request, kept while the rationale dialog, the
    * system permission request or the write-settings screen is open. Codes are 1 ringtone, 2
    * notification and 3 alarm; -1 in both means nothing is pending.
    */
   private int pendingRequestType = -1;
   private int pendingRequestValue = -1;
   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast reused by showToast, so quick taps on shuffle or repeat replace the shown text
    * instead of queueing a new toast each time.
    */
   private Toast toast = null;
   /**
    * Tint colors for the controls. applyToolbarTheme replaces both when it gets a status color or
    * resolves a toolbar theme; the indicators use primaryColor when a mode is on and accentColor
    * when it is off.
    */
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so a
    * bind still in progress is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Flags that decide which set-as-sound and share entries the context menu offers and which ones
    * onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * When true, the share item is forced into the toolbar with an icon; otherwise
    * onCreateOptionsMenu removes it.
    */
   private boolean shareShownAsAction = true;
   /**
    * Visibility that the next blinker tick applies to the elapsed time view; each tick flips it,
    * so the view alternates between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity, which is the main thread. Runnables that the
    * fetch callbacks post here therefore touch dialogs and views on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, read once in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Row to play from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
    * onServiceConnected and refreshList first has both a playlist and a service handles it and
    * resets it to -1, so it is acted on at most once.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection for AudioService. On connect it stores the service, refreshes the controls,
    * reconciles the service's playlist with this screen's, and then runs any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service. The result may be null, and the code
         // below checks for that before using it.
         Audio450703.this.playerService = (AudioService)((ServiceBinder)binder).service.get();
         Audio450703.this.serviceBound = true;
         // Refreshed before the playlists are reconciled, so the controls reflect the service's
         // state even when no playlist is loaded yet.
         Audio450703.this.refreshPlaybackUi();
         // A service already paused on this playlist starts the elapsed time blinking, as the
         // Paused broadcast does when the state changes while the screen is up.
         if(Audio450703.this.playerService != null && Audio450703.this.isPlayingThisPlaylist() && Audio450703.this.playerService.getState() == AudioService.PlayerState.Paused && Audio450703.this.blinker != null) {
            Audio450703.this.blinker.start();
         }

         // If the service holds a non-empty list with the same identity, this screen adopts the
         // service's instance so both share one current index and state. If the service has no
         // list or an empty one, it takes this screen's list. A different non-empty list stays in
         // the service untouched.
         if(Audio450703.this.playlist != null && Audio450703.this.playerService != null) {
            Playlist aPlaylist = Audio450703.this.playerService.getPlaylist();
            if(aPlaylist != null && aPlaylist.size() != 0) {
               if(Audio450703.this.playlist.isSamePlaylist(aPlaylist)) {
                  Audio450703.this.playlist = aPlaylist;
                  Audio450703.this.playerService.resumePosition = 0;
                  Audio450703.this.playerService.setAutoResume(false);
                  // The adapter gets the adopted instance too, so the rows show the service's
                  // current track.
                  AudioListAdapter adapter = (AudioListAdapter)Audio450703.this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(aPlaylist);
                  }
               }
            } else {
               Audio450703.this.playerService.setPlaylist(Audio450703.this.playlist);
               Audio450703.this.playerService.resumePosition = 0;
               Audio450703.this.playerService.setAutoResume(false);
            }

            // An explicit autoplay row wins over the pending play of row 0. Example:
            // AutoPlayTrack=2 plays row 2 and clears both requests; with no row but
            // autoPlayPending set, row 0 plays. Neither runs without a playlist.
            if(Audio450703.this.autoPlayTrack >= 0) {
               Audio450703.this.playTrack(Audio450703.this.autoPlayTrack);
               Audio450703.this.autoPlayTrack = -1;
               Audio450703.this.autoPlayPending = false;
            } else if(Audio450703.this.autoPlayPending) {
               Audio450703.this.playTrack(0);
               Audio450703.this.autoPlayPending = false;
            }
         }

         // The indicators are redrawn from the stored modes, which the prefs supply ahead of the
         // playlist or the service.
         Audio450703.this.updateShuffleIndicator(Audio450703.this.getShuffleMode());
         Audio450703.this.updateRepeatIndicator(Audio450703.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; playerService keeps its reference until onDestroy nulls
         // it.
         Audio450703.this.serviceBound = false;
      }
   };

   /**
    * Connection for AudioCacheService. Each connection selects the cache file and starts a
    * CacheSyncTask over the current playlist.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio450703.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
         Audio450703.this.cacheBound = true;
         // mergeCacheFile is called with the shared audio_cache.dat before useCacheFile selects
         // the file named for this screen.
         Audio450703.this.cacheService.mergeCacheFile("audio_cache.dat");
         Audio450703.this.cacheService.useCacheFile("Audio450703_cache.dat");
         // activity is set before execute because doInBackground reads the playlist and both
         // services through it.
         Audio450703.this.cacheSyncTask = new CacheSyncTask();
         Audio450703.this.cacheSyncTask.activity = Audio450703.this;
         Audio450703.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio450703.this.cacheBound = false;
         // The bound flag goes false so the next onStart binds again.
         Audio450703.this.pendingInfoLoader = null;
      }
   };

   // Toggles the elapsed time visibility while playback is paused.
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if(Audio450703.this.elapsedTimeView != null) {
            // INVISIBLE keeps the view's layout space, so the controls do not shift while it blinks.
            Audio450703.this.elapsedTimeView.setVisibility(Audio450703.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
            Audio450703.this.blinkVisible = !Audio450703.this.blinkVisible;
         }

      }
   });

   /**
    * Updates the seek bar and elapsed time from the service and, while it plays, posts itself on
    * the seek bar again 1000 ms later. It stops by itself once the service is no longer playing,
    * and refreshPlaybackUi starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio450703.this.playerService != null) {
            if(Audio450703.this.progressBar != null) {
               int posn = Audio450703.this.playerService.getCurrentPosition();
               // A position of -1 shows 0:00 as the elapsed time.
               if(posn != -1) {
                  Audio450703.this.progressBar.setProgress(posn);
                  Audio450703.this.setElapsedTime(TimeFormatter.format(posn));
               } else {
                  Audio450703.this.progressBar.setProgress(posn);
                  Audio450703.this.setElapsedTime("0:00");
               }

               // The check comes after the update, so the tick after a pause still shows the final
               // position before the loop ends.
               if(Audio450703.this.playerService.isPlaying()) {
                  Audio450703.this.progressBar.postDelayed(Audio450703.this.progressUpdater, 1000L);
               }
            }

         }
      }
   };

   /**
    * Builds the share sentence for an item. Artist, album and year go in parentheses after the
    * title, each only when non-empty and separated by commas: title Song, artist A and year 1999
    * give Song (A, 1999); year alone gives Song (1999). A web URI is appended after a space. With
    * no title, the URI alone is used. A null item gives listening_to with empty text.
    */
   private String describeNowPlaying(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // The title is not empty at this point, so a web URI follows it after one space.
            text = item.hasWebUri()?(title.length() > 0?title + " ":title) + item.uri:title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Fills the info fields for a stream track. Only the instance returned by
    * ShoutcastMetadata.empty() counts as absent, since the check compares references. Present
    * metadata adds the song title after a blank line and a status block of online state,
    * listeners, peak, maximum and bitrate.
    */
   private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
      String shoutcastText;
      if(metadata != null && metadata != ShoutcastMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + metadata.getSongTitle():item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.serverStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline))
               .append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // Stream tracks have no tags here, so artist, album and year are blanked and their sections
      // are hidden.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Called when stream metadata is ready, possibly off the UI thread. It clears the pending fetch
    * at once, then posts the dialog switch to the handler: the progress dialog is removed and the
    * info dialog opens at scroll 0.
    */
   void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      this.pendingTask = null;
      this.pendingTrack = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio450703.this.removeDialog(3);
               Audio450703.this.setTrackInfo(item, metadata);
               Audio450703.this.trackInfoScrollY = 0;
               Audio450703.this.showingTrackInfo = true;
               Audio450703.this.showDialog(2);
            }
         });
      }

   }

   /**
    * Null URLs count as not new, so a stream with no URI gets empty metadata without a fetch.
    */
   private boolean isNewInfoUrl(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * False without a bound cache service or a uri.
    */
   private boolean cachedFileExists(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
   }

   /**
    * Hands a newly loaded list to the service. When the service's list has the same identity but
    * differs, the current track is carried over: the service list's index is used if it still
    * names the service's current item, else the new list is searched by item, then by URI. A list
    * with another identity makes the method return without touching the service. A null service
    * list gets the new list directly.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.playerService != null && newPlaylist != null) {
         Playlist currentPlaylist = this.playerService.getPlaylist();
         if(currentPlaylist != null) {
            Playlist.checkState();
            if(!currentPlaylist.matches(this.playlist)) {
               if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int trackIndex = currentPlaylist.getCurrentIndex();
               // Example: the service list's index is 4 and item 4 is still playing, so index 4 is
               // applied to the new list; if the index is -1 or names another track, the playing
               // item is looked up in the new list instead.
               if(trackIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex), this.playerService.getCurrentItem())) {
                  AudioItem currentItem = this.playerService.getCurrentItem();
                  if(currentItem != null) {
                     trackIndex = newPlaylist.indexOf(currentItem);
                     if(trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }

               // An index of -1, or one outside the new list, leaves the new list's own current
               // index in place.
               if(newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The service's player state is copied so the rows show the right play state.
            newPlaylist.playerState = this.playerService.getState();
         }

         // resumePosition is zeroed each time a list is handed over.
         this.playerService.setPlaylist(newPlaylist);
         this.playerService.resumePosition = 0;
      }

   }

   /**
    * Sources in order: the REPEAT_MODE pref (OFF when absent), then the playlist, then the
    * service, then OFF. The later sources are used only if getPrefs returns null. valueOf throws
    * IllegalArgumentException if the stored name matches no mode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         repeatMode = null;
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.playerService != null) {
            return this.playerService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same order as getRepeatMode with the PLAYLIST_MODE key: prefs (SEQUENTIAL when absent),
    * playlist, service, then SEQUENTIAL. An unknown stored name throws IllegalArgumentException.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.playerService != null) {
            return this.playerService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * True only when the service exists, this screen has a playlist and isSamePlaylist matches the
    * service's list. The controls, the receivers and the prev and next routing all depend on it.
    */
   private boolean isPlayingThisPlaylist() {
      return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
   }

   /**
    * Below API 23 there is no write-settings grant to check, so this returns true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
   }

   /**
    * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices without a
    * radio, gives false, which hides the ringtone entry and blocks setting a ringtone.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expanding the refresh item's action view shows the spinner. Without the item, the request is
    * stored in refreshSpinning and applied when onCreateOptionsMenu runs.
    */
   private void startRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   /**
    * Collapses the action view when the item exists, and clears any stored request either way.
    */
   private void stopRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * Negative positions, such as a row without a valid adapter position, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
      }

   }

   /**
    * Builds the row menu. Each entry's group id names the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and its item id is the row position, which
    * onContextItemSelected decodes. An invalid position gives an empty menu; a null item keeps the
    * generic title and has no info entry.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio, checked on every menu build.
         if(this.ringtoneEnabled && this.isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; dismissing the
    * dialog with back reaches only cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Storage step of a set-as-sound request, reached once write-settings is granted. With storage
    * permission held it acts now and clears the pending request; if a rationale is due it asks the
    * user first; otherwise it opens the system request, whose answer arrives in
    * onRequestPermissionsResult with the same code and uses pendingRequestValue as the row.
    */
   private void ensureStoragePermission(int requestCode, int position) {
      this.pendingRequestType = requestCode;
      this.pendingRequestValue = position;
      // On the direct path, request code 3 becomes TYPE_ALARM, the alarm type that
      // getSoundTypeLabel accepts.
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch(requestCode) {
         case 1:
            this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(position, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestType = -1;
         this.pendingRequestValue = -1;
      } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Only the positive button goes
               // on to the system permission request. Every other outcome, including cancel,
               // clears the pending request.
               switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio450703.this.pendingRequestType = -1;
                  Audio450703.this.pendingRequestValue = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  // pendingRequestType still holds the code passed in, so the answer comes back
                  // under 1, 2 or 3.
                  ActivityCompat.requestPermissions(Audio450703.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio450703.this.pendingRequestType);
                  break;
               default:
                  Audio450703.this.pendingRequestType = -1;
                  Audio450703.this.pendingRequestValue = -1;
               }

            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio450703.this.pendingRequestType = -1;
               Audio450703.this.pendingRequestValue = -1;
            }
         });
      } else {
         // No rationale is due, so the system request opens directly with the caller's code.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

   }

   /**
    * Asks the user to open the system write-settings screen for this app. Its result returns to
    * onActivityResult with code 50, which continues to ensureStoragePermission with the stored
    * code and row. Example: alarm on row 5 without the grant stores 3 and 5, then after returning
    * with the grant calls ensureStoragePermission(3, 5).
    */
   private void ensureWriteSettingsPermission(int requestCode, int position) {
      this.pendingRequestType = requestCode;
      this.pendingRequestValue = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio450703.this.pendingRequestType = -1;
               Audio450703.this.pendingRequestValue = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package URI opens the grant page for this app's own package.
               intent.setData(Uri.parse("package:com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa"));
               Audio450703.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio450703.this.pendingRequestType = -1;
               Audio450703.this.pendingRequestValue = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio450703.this.pendingRequestType = -1;
            Audio450703.this.pendingRequestValue = -1;
         }
      });
   }

   /**
    * The checks run in this order: external storage mounted, playlist present, valid index, not a
    * live stream, and for a ringtone, a phone radio present. Each failure shows a long toast.
    * On success the item, the folder and the type go to SetRingtoneService, which
    * reports back through RINGTONE_SET or ERROR broadcasts.
    */
   private void setAsSound(int position, int type) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }

            if(item != null) {
               // Live streams have no file to copy, so they are refused with a message naming the
               // sound type.
               if(item.source.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
               } else if(!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Valid types are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. 3 and anything
    * else throw IllegalArgumentException, so alarm requests must be translated from code 3 to
    * TYPE_ALARM before they reach here, including on the
    * error paths of setAsSound.
    */
   private String getSoundTypeLabel(int type) {
      int id;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         id = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         id = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
         id = R.string.alarm_sound;
      }

      return this.getString(id);
   }

   /**
    * Only one of play and pause shows. Pause shows only when playing and the service is
    * on this playlist.
    */
   private void updatePlayButtons(boolean playing) {
      boolean playingCurrentPlaylist = playing && this.isPlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playingCurrentPlaylist) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playingCurrentPlaylist) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Looks up the total time view on first use, and does nothing when the layout has no such view.
    */
   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   private void setElapsedTime(String time) {
      if(this.elapsedTimeView == null) {
         this.elapsedTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.elapsedTimeView != null) {
         this.elapsedTimeView.setText(time);
      }

   }

   /**
    * statusText is stored before the view lookup, so the text is saved with the instance state
    * even when the view is missing.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Starts playback of a row. The playlist's index is set first so the list handed to the service
    * already points at that row. Nothing is sent when the adapter has no item at that row or the
    * service is not connected.
    */
   private void playTrack(int trackNbr) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackNbr);
      }

      AudioItem item = null;
      AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
      if(adapter != null) {
         item = adapter.getItem(trackNbr);
      }

      if(item != null && this.playerService != null) {
         this.playerService.setPlaylist(this.playlist);
         this.playerService.resumePosition = 0;
         this.playerService.setAutoResume(false);
         Intent playIntent = new Intent(this.playerService.getActionPlay(), null, this, this.playerService.getClass());
         playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TRACK_INDEX", trackNbr);
         this.startService(playIntent);
         // Clearing the cached title view makes the next setTrackTitle look it up again.
         this.trackTitleView = null;
         // If the service is not bound yet, the bind uses the play intent with BIND_AUTO_CREATE,
         // and the UI is refreshed from onServiceConnected.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlaybackUi();
         }
      }

   }

   /**
    * Shows the playlist: creates the adapter on first use or else swaps its list, then scrolls to
    * the row saved as listIndex. Pending autoplay then runs only if the service is stopped, or
    * paused on a different list. Example: AutoPlayTrack 3 with the service paused on this same
    * list plays nothing, but autoPlayTrack is still cleared.
    */
   private void refreshList() {
      if(this.playlistView != null) {
         if(this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio450703));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            // listIndex is written by savePlaylistState on pause; 0 is used before any save.
            int currentIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(currentIndex);
            }
         }

         if(this.playlist != null && this.playerService != null) {
            boolean samePlaylist;
            if(this.autoPlayTrack >= 0) {
               samePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
               if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With no pending play of row 0, the method returns without touching
               // autoPlayPending.
               if(!this.autoPlayPending) {
                  return;
               }

               samePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
               if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Sets up the screen in order: inflates the controls into the stub, wires the buttons, prepares
    * the list, restores saved state, reads the autoplay row, and then builds, loads or waits for
    * the playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio450703_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID, the inflated controls keep the id their layout gives them.
         // onToolbarSwatchReady looks them up by R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         // A stub that inflates nothing is hidden.
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.next);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize tells the RecyclerView that content changes do not alter its own size, so
      // row updates skip a full relayout.
      this.playlistView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.layoutManager);
      if(this.stationId == -1) {
         this.stationId = AppInfo.getDefaultId(this);
      }

      boolean gettingTrackInfo;
      // A saved pending track sets gettingTrackInfo even when the info dialog itself was not
      // showing.
      if(savedInstanceState != null) {
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = gettingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrack != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            // The restored title is shown at once, before any service connects.
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      Intent launchIntent = this.getIntent();
      if(launchIntent != null) {
         // AutoPlayTrack is -1 when the launch intent lacks it.
         this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      }

      this.autoPlayPending = false;
      // While the playlist manager is not active, an expandable list is loaded asynchronously and
      // any other list is built synchronously from resource arrays. The maximum age is 0 when a
      // track info dialog is showing or pending, and a day otherwise.
      if(!Audio450703_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450703_track_types, R.array.Audio450703_track_files);
         if(this.playlistExpandable) {
            this.refreshAvailable = true;
            this.requestPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo?DateUtils.DAY_IN_MILLIS:0L);
         } else {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio450703/playlist_870593_686881_450703";
            Playlist.Builder resourceBuilder = builder.setResources(this, R.array.Audio450703_track_files, R.array.Audio450703_track_titles, R.array.Audio450703_track_descriptions, R.array.Audio450703_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      } else {
         if(savedInstanceState == null) {
            // While the manager is busy, a fresh start recomputes the flags; after recreation the
            // restored flags are kept.
            this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio450703_track_types, R.array.Audio450703_track_files);
         }

         // The spinner is shown while the manager is expanding; PLAYLIST_EXPANDED or an
         // ERROR_EXPANDING status stops it.
         if(Audio450703_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // With STREAM_MUSIC, the hardware volume keys adjust playback volume while this screen is
      // in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // The ad banner loads into contentAdLayout now, and again in onDelayedAdLoad.
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 means no swatch color yet, so the colors come from the toolbar theme.
      this.applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog while info is
    * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not reopened after
    * recreation. Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
    * showDialog(3) builds it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio450703.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio450703.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio450703.this.pendingTask != null) {
                  Audio450703.this.pendingTask.cancel(true);
                  Audio450703.this.pendingTask = null;
                  Audio450703.this.pendingTrack = null;
                  Audio450703.this.removeDialog(3);
               }

            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * For dialog 2, fills each section and hides the empty ones. For dialog 3, starts the fetch for
    * pendingTrack: stream metadata for live streams, tags from an asset file or from the URI
    * otherwise. Each fetch path ends by posting the removal of dialog 3 and the showing of dialog
    * 2; with no pending track only the removal is posted.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Filling happens only while showingTrackInfo is set, so a dialog prepared after it was
         // closed keeps its old text.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // A missing or empty title shows the track_has_no_title string instead.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is posted so it runs after the new description text has been
                     // laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio450703.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem track = this.pendingTrack;
         if(track != null) {
            // Live streams use Shoutcast metadata. A URI equal to lastBadHtml skips the fetch and
            // shows the info with empty metadata.
            if(track.source.isLiveStream()) {
               if(this.isNewInfoUrl(track.uri)) {
                  this.pendingTrack = track;
                  MetadataTask metadataTask = new MetadataTask(new Audio450703_ShoutcastInfoCallback(this, track));
                  this.pendingTask = metadataTask;
                  metadataTask.execute(track.uri);
                  return;
               }

               this.showShoutcastInfo(track, ShoutcastMetadata.empty());
               return;
            }

            this.pendingTrack = track;
            // Tag results may arrive off the UI thread, so the fields are written and the dialogs
            // switched inside a posted runnable. An empty tag title falls back to the playlist's
            // title, and the description comes from the playlist item.
            TagReaderTask.Listener tagListener = new TagReaderTask.Listener() {
               @Override
               public void onResult(final String title, final String album, final String artist, final String year) {
                  Audio450703.this.pendingTask = null;
                  Audio450703.this.pendingTrack = null;
                  if(Audio450703.this.handler != null) {
                     Audio450703.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio450703.this.removeDialog(3);
                           Audio450703.this.trackInfoTitle = title != null && title.length() > 0?title:track.title;
                           Audio450703.this.trackInfoAlbum = album;
                           Audio450703.this.trackInfoArtist = artist;
                           Audio450703.this.trackInfoYear = year;
                           Audio450703.this.trackInfoShoutcast = "";
                           Audio450703.this.trackInfoDescription = track.description;
                           Audio450703.this.trackInfoScrollY = 0;
                           Audio450703.this.showingTrackInfo = true;
                           Audio450703.this.showDialog(2);
                        }
                     });
                  }

               }
            };
            // Asset tracks are read through a file descriptor from the app's assets.
            if(track.isAsset()) {
               AssetTagReaderTask assetTask = new AssetTagReaderTask(tagListener);
               this.pendingTask = assetTask;
               try {
                  String uri = track.uri;
                  // A dialog restored with the screen may come before its playlist is loaded; the
                  // playlist's folder is then the one its name gives.
                  String folder = this.playlist != null?this.playlist.folder:"Audio450703";
                  // Example: folder Audio450703 and URI a.mp3 open Audio450703/a.mp3; a null or
                  // empty folder opens a.mp3 at the asset root.
                  String assetPath = folder != null && !"".equals(folder)?folder + "/" + uri:uri;
                  assetTask.execute(this.getAssets().openFd(assetPath));
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingTrack = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio450703.this.removeDialog(3);
                           Audio450703.this.setTrackInfo(track, ShoutcastMetadata.empty());
                           Audio450703.this.trackInfoScrollY = 0;
                           Audio450703.this.showingTrackInfo = true;
                           Audio450703.this.showDialog(2);
                        }
                     });
                  }

                  return;
               }
            }

            // Any other track is read by its URI.
            TagReaderTask tagTask = new TagReaderTask(tagListener);
            this.pendingTask = tagTask;
            tagTask.execute(track.uri);
            return;
         }

         // With no pending track there is nothing to fetch, so the progress dialog is removed.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio450703.this.removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio450703_activity_title);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * The scroll row and player state are saved on every pause, so refreshList can scroll back
    * after recreation.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingInstance = false;
   }

   /**
    * Cancels a running info fetch so its callback does not switch dialogs on a destroyed screen,
    * and drops the service reference.
    */
   @Override
   protected void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingTrack = null;
      this.playerService = null;
      super.onDestroy();
   }

   /**
    * Holds REPEAT_MODE and PLAYLIST_MODE in a named file, apart from getPreferences, which this
    * screen uses for listIndex, playerState and currentTrack.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
    * player state and current index. commit writes synchronously.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(currentIndex == -1) {
            currentIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", currentIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Binds both services, registers the three local receivers and refreshes the controls. The
    * player bind uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates a service
    * that is not yet running.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent bindIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYER_TYPE", 0);
         this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.playerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.STATE_CHANGED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.POSITION_CHANGED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.TRACK_CHANGED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playerReceiver = new AudioServiceReceiver();
         if(this.playerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playerReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
    * cancels the sync task, unbinds both services, unregisters the receivers, drops the cached
    * views and stops the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio450703_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheService = null;
      }

      if(this.playerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playerReceiver);
         this.playerReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.trackTitleView = null;
      this.progressBar = null;
      this.stopRefreshSpinner();
   }

   /**
    * The list is passed through the manager's static current playlist rather than the intent, so
    * it is set before the service starts.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.action.SAVE", null, this, Audio450703_PlaylistManager.class);
      saveIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.FILENAME", "Audio450703_playlist.json");
      Audio450703_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
    * builder carrying the name and the stored modes is set as current first.
    * PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio450703_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = "Audio450703/playlist_870593_686881_450703";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio450703_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450703_track_files);
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450703_track_titles);
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450703_track_descriptions);
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450703_track_types);
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.FILENAME", "Audio450703_playlist.json");
      expandIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.startRefreshSpinner();
   }

   /**
    * Asks the shared navigation helper, passing the material style key.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Decodes the row menu: the group id selects the action and the item id is the row. Groups 1 to
    * 3 set a sound, asking for write-settings first when it is missing; 4 shares; 6 opens info; 11
    * to 19 drive downloads and playback. A handled group returns true even when its action did
    * nothing; unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int which = item.getItemId();
      // An item id of -1 carries no row, so the superclass handles it.
      if(which == -1) {
         return super.onContextItemSelected(item);
      } else {
         int groupId = item.getGroupId();
         switch(groupId) {
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(1, which);
                  return true;
               }

               this.ensureWriteSettingsPermission(1, which);
               return true;
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(2, which);
                  return true;
               }

               this.ensureWriteSettingsPermission(2, which);
               return true;
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.ensureStoragePermission(3, which);
                  return true;
               }

               this.ensureWriteSettingsPermission(3, which);
               return true;
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent intent = null;
               if(this.playlist != null) {
                  // The share message comes from describeNowPlaying, with the station name as the
                  // fallback when it is empty.
                  AudioItem shareItem = this.playlist.getItem(which);
                  if(shareItem != null) {
                     String message = this.describeNowPlaying(shareItem);
                     if(message.length() == 0) {
                        message = this.getString(R.string.listening_to, AppInfo.getName(this, this.stationId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(intent != null) {
                  this.startActivity(intent);
                  return true;
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem infoItem = this.playlist.getItem(which);
               if(infoItem != null) {
                  this.pendingTrack = infoItem;
                  this.showDialog(3);
               }
            }
            break;
         // Download then play: a PendingIntent for the PLAY action is handed to the cache service
         // with the download. The PLAY intent carries the row, player type, playlist id, manager
         // prefix, title and a second PendingIntent that reloads the saved playlist file.
         case 11:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.getItem(which);
               if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
                  // Fresh codes from RequestCodes.next keep the two PendingIntents from matching
                  // each other or earlier ones, since PendingIntents with equal intents and codes
                  // are reused.
                  int playRequestCode = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = downloadItem.title;
                  Intent playIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TRACK_INDEX", which);
                  playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYLIST_MANAGER_PREFIX", Audio450703_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio450703_PlaylistManager.createLoadIntent(this, "Audio450703_playlist.json");
                  playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                  if(autoplayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // Uses the bound cache service directly when available, otherwise starts
                  // AudioCacheService with an equivalent DOWNLOAD intent.
                  if(this.cacheService != null) {
                     this.cacheService.download(downloadItem.uri, false, true, autoplayIntent);
                  } else {
                     Intent cacheIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", downloadItem.uri);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY_INTENT", autoplayIntent);
                     this.startService(cacheIntent);
                  }

                  return true;
               }
            }
            break;
         // Queues a download without playback; live streams and items that cannot be downloaded
         // are ignored.
         case 12:
            if(this.playlist != null) {
               AudioItem queueItem = this.playlist.getItem(which);
               if(queueItem != null && queueItem.isDownloadable() && !queueItem.source.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.queueDownload(queueItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", queueItem.uri);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.AUTOPLAY", false);
                     this.startService(cacheIntent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem cancelItem = this.playlist.getItem(which);
               if(cancelItem != null) {
                  this.cacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the row.
         case 14:
         case 15:
            this.playTrack(which);
            break;
         // Pause and stop act only when the row is the current track of the list the service is
         // playing.
         case 16:
            if(this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrent(which)) {
               this.playerService.resumePosition = 0;
               this.playerService.setAutoResume(false);
               Intent pauseIntent = new Intent(this.playerService.getActionPause(), null, this, this.playerService.getClass());
               this.startService(pauseIntent);
            }
            break;
         case 17:
            if(this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrent(which)) {
               this.playerService.resumePosition = 0;
               this.playerService.setAutoResume(false);
               Intent stopIntent = new Intent(this.playerService.getActionStop(), null, this, this.playerService.getClass());
               this.startService(stopIntent);
            }
            break;
         // Resets the row's saved position to 0; if it is the playing track, the player also seeks
         // to 0. The rows are redrawn only when something changed.
         case 18:
            if(this.playerService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrent(which)) {
                  this.playerService.resumePosition = 0;
                  this.playerService.setAutoResume(false);
                  this.playerService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.savePosition(this.playlist.getUri(which), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.savePosition(this.playlist.getUri(which), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the row's cached file through the bound service or a DELETE intent.
         case 19:
            if(this.playlist != null) {
               AudioItem deleteItem = this.playlist.getItem(which);
               if(deleteItem != null) {
                  if(this.cacheService != null) {
                     this.cacheService.delete(deleteItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.FROM_URI", deleteItem.uri);
                     this.startService(cacheIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         return true;
      }
   }

   /**
    * Play sends the list and its current index (0 without a list) to the service. Prev and next go
    * to the service when it plays this list, otherwise they move only this list's index and
    * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.playerService != null) {
               // The list is set on the service before the play intent so the index refers to this
               // list.
               this.playerService.setPlaylist(this.playlist);
               this.playerService.resumePosition = 0;
               Intent playIntent = new Intent(this.playerService.getActionPlay(), null, this, this.playerService.getClass());
               int playlistTrackNbr = 0;
               if(this.playlist != null) {
                  playlistTrackNbr = this.playlist.getCurrentIndex();
               }

               playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.TRACK_INDEX", playlistTrackNbr);
               playIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
            }
         } else if(id == R.id.pause) {
            if(this.playerService != null) {
               Intent pauseIntent = new Intent(this.playerService.getActionPause(), null, this, this.playerService.getClass());
               this.startService(pauseIntent);
            }
         } else if(id == R.id.stop) {
            if(this.playerService != null) {
               Intent stopIntent = new Intent(this.playerService.getActionStop(), null, this, this.playerService.getClass());
               this.startService(stopIntent);
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingThisPlaylist()) {
               Intent prevIntent = new Intent(this.playerService.getActionPrevious(), null, this, this.playerService.getClass());
               this.startService(prevIntent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.playlistView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               Intent nextIntent = new Intent(this.playerService.getActionNext(), null, this, this.playerService.getClass());
               this.startService(nextIntent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.playlistView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
            switch(currentRepeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The maximum age is in milliseconds. A day is the usual one, and 0 is passed while a track info
    * dialog is involved.
    */
   private void requestPlaylistLoad(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.action.LOAD", null, this, Audio450703_PlaylistManager.class);
      loadIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.FILENAME", "Audio450703_playlist.json");
      loadIntent.putExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(loadIntent);
   }

   /**
    * Stops the blinker and leaves the elapsed time visible; does nothing until the elapsed time
    * view has been found.
    */
   private void stopBlinking() {
      if(this.blinker != null && this.elapsedTimeView != null) {
         this.blinker.stop();
         this.elapsedTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Redraws the controls from the service. When it plays this list and is prepared, the seek bar
    * range becomes the duration, the position, times and title are set, and the one-second updater
    * starts if playing. Otherwise everything returns to the no-track state and the rows are
    * redrawn.
    */
   private void refreshPlaybackUi() {
      this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.progressBar != null) {
         if(this.playerService != null && this.isPlayingThisPlaylist()) {
            this.progressBar.setEnabled(true);
            if(this.playerService.isPrepared()) {
               this.progressBar.setMax(this.playerService.getDuration());
               // The service's text replaces the title only when none is shown yet or it still
               // reads no_track, so a title set by a broadcast is kept.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.playerService.getNowPlayingText());
               }

               int pos = this.playerService.getCurrentPosition();
               String timeStr;
               if(pos != -1) {
                  this.progressBar.setProgress(pos);
                  timeStr = TimeFormatter.format(pos);
               } else {
                  this.progressBar.setProgress(0);
                  timeStr = "0:00";
               }

               this.setElapsedTime(timeStr);
               int maxPos = this.playerService.getDuration();
               // A duration of -1 shows 0:00.
               this.setTotalTime(maxPos != -1?TimeFormatter.format(maxPos):"0:00");
               if(this.playerService.isPlaying()) {
                  this.progressBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.progressBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this list; the elapsed time
            // follows the thumb in both cases.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio450703.this.playerService != null) {
                     if(Audio450703.this.isPlayingThisPlaylist()) {
                        Audio450703.this.playerService.seekTo(progress);
                     }

                     Audio450703.this.setElapsedTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayButtons(this.playerService.isPlaying());
         } else {
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setElapsedTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and acts on the stored row
    * when the first result is a grant. An empty result array, as when the request is interrupted,
    * does nothing. The pending request is cleared for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestType = -1;
      this.pendingRequestValue = -1;
   }

   /**
    * Code 50 is the return from the write-settings screen. With the grant it continues to the
    * storage step for the stored request; without it the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestType != -1 && this.pendingRequestValue != -1) {
               this.ensureStoragePermission(this.pendingRequestType, this.pendingRequestValue);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingRequestValue = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Saves the info dialog state and the title. The scroll offset is read live from the dialog's
    * scroll view, and only while the dialog shows; otherwise no offset is saved and 0 is restored.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrack);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View view = this.trackInfoView.findViewById(R.id.scrollview);
         if(view != null) {
            this.trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Applies a repeat mode to the service and the list, redraws the indicator and stores it under
    * REPEAT_MODE, which getRepeatMode reads first. A null or empty tip shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String tipString) {
      if(this.playerService != null) {
         this.playerService.setRepeatMode(aRepeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = aRepeatMode;
      }

      this.updateRepeatIndicator(aRepeatMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", aRepeatMode.name());
            editor.commit();
         }
      }

      if(tipString != null && tipString.length() > 0) {
         this.showToast(tipString);
      }

   }

   /**
    * Applies a shuffle mode. Turning shuffle on shuffles this list and redraws it. The service's
    * list is shuffled only when its order differs from this list's or there is no local list; when
    * the service shares this instance its order already matches, so it is not shuffled again. The
    * mode is stored under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode aShuffleMode, String tipString) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = aShuffleMode;
         if(aShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      Playlist serviceList = null;
      if(this.playerService != null) {
         serviceList = this.playerService.getPlaylist();
      }

      if(serviceList != null) {
         serviceList.shuffleMode = aShuffleMode;
         if(aShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!serviceList.hasSameOrder(this.playlist):true)) {
            serviceList.shuffle();
         }
      }

      this.updateShuffleIndicator(aShuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", aShuffleMode.name());
            editor.commit();
         }
      }

      if(tipString != null && tipString.length() > 0) {
         this.showToast(tipString);
      }

   }

   /**
    * The toast is created once with empty text and then reused.
    */
   private void showToast(String tipString) {
      if(tipString != null && tipString.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(tipString);
            this.toast.show();
         }
      }

   }

   /**
    * OFF draws the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon and
    * ALL_TRACKS the plain icon, both in the primary color. Any other value draws the plain icon in
    * the accent color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         int color;
         switch(repeatMode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.accentColor;
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.primaryColor;
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.primaryColor;
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE keeps the current icon and
    * tints it with the primary color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode aShuffleMode) {
      ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         int color;
         switch(aShuffleMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.accentColor;
            break;
         case SHUFFLE:
            color = this.primaryColor;
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * The inflated menu is trimmed: share stays as an action with an icon or is removed, and
    * refresh is kept only when refreshAvailable. A spinner requested earlier starts once the
    * refresh item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The refresh item exists only for expandable playlists.
      if(this.shareShownAsAction) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshAvailable) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens; repeat falls back to the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
            MenuItem checkedItem = subMenu.findItem(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu subMenu = item.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch(currentRepeatMode) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(id);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Each case sets handled; the superclass runs only for unhandled items, and then its result is
    * returned. Example: shuffle_mode_on sets the mode but leaves handled false, so the result is
    * whatever the superclass returns. Repeat entries stay unhandled without a playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // goto_current_track only shows the no_current_track message.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.expandPlaylist();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.share:
         // With a prepared service, the text is listening_to with its now-playing text, plus a web
         // URI if the current item has one. Otherwise the list's current item is described. If
         // both leave it empty, the station name is used.
         String shareText = "";
         if(this.playerService != null && this.playerService.isPrepared()) {
            String nowPlaying = this.playerService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.playerService.getCurrentItem();
            if(currentItem != null && currentItem.hasWebUri()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
         }

         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.stationId));
         }

         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.playerService != null) {
            Intent stopIntent = new Intent(this.playerService.getActionStop(), null, this, this.playerService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
         break;
      default:
         handled = false;
      }

      return !handled && super.onOptionsItemSelected(item)?true:handled;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On a restart, an expanded list is expanded again and a saved list is reloaded when younger
      // than a day.
      if(this.playlistExpandable) {
         AdManager.resetAdState();
         // Any status other than EXPANDED or SAVED leaves the list as it is.
         PlaylistStatus playlistStatus = Audio450703_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(playlistStatus == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being retained across a configuration change; onPause resets
      // the flag.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * A title color of -1 keeps the control bar background; the status color is passed on to retint
    * the controls.
    */
   @Override
   protected void onToolbarSwatchReady(int titleColor, int statusColor) {
      if(titleColor != -1) {
         this.toolbarColor = titleColor;
         LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(statusColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * A status color of -1 derives the primary color from the toolbar theme's primary text color;
    * if no theme resolves, the old primary color stays. The accent starts equal to the primary and
    * becomes the theme's secondary text color when a theme exists. Play, pause, prev, next, title
    * and times use primary; the two indicators use accent.
    */
   private void applyToolbarTheme(int statusColor) {
      if(statusColor == -1) {
         int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(currentTheme != 0) {
            statusColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainToolbarStyle(this, currentTheme));
            this.primaryColor = statusColor;
         }
      } else {
         this.primaryColor = statusColor;
      }

      this.accentColor = this.primaryColor;
      int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(currentTheme != 0) {
         this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainToolbarStyle(this, currentTheme), this.primaryColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.primaryColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.primaryColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.primaryColor);
      }

   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Handles manager results. LOADED and EXPANDED replace the list with the manager's current one,
    * keep the stored modes, sync it to the service and redraw. NOT_LOADED starts an expansion. An
    * ERROR_EXPANDING status stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the list is replaced: true when the service exists and has either no
            // list or one with this list's identity. Such a service is then given the new list.
            boolean serviceHasThisPlaylist = !(Audio450703.this.playerService == null || Audio450703.this.playerService.getPlaylist() != null && !Audio450703.this.playerService.getPlaylist().isSamePlaylist(Audio450703.this.playlist));
            // The modes are read first so the new list takes the stored ones rather than its own.
            Playlist.RepeatMode repeatMode = Audio450703.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio450703.this.getShuffleMode();
            Playlist aPlaylist = Audio450703_PlaylistManager.getCurrentPlaylist();
            if(aPlaylist != null) {
               Audio450703.this.playlist = aPlaylist;
               Audio450703.this.playlist.repeatMode = repeatMode;
               Audio450703.this.playlist.shuffleMode = shuffleMode;
               Audio450703.this.syncServicePlaylist(Audio450703.this.playlist);
               Audio450703.this.refreshList();
               Audio450703.this.updateShuffleIndicator(Audio450703.this.getShuffleMode());
               Audio450703.this.updateRepeatIndicator(Audio450703.this.getRepeatMode());
               // A loaded list is saved back through the manager. The EXPANDED branch has no save
               // here, because expandPlaylist's request asks the manager to save after expanding.
               Audio450703.this.savePlaylist();
               if(serviceHasThisPlaylist) {
                  Audio450703.this.playerService.setPlaylist(Audio450703.this.playlist);
                  Audio450703.this.playerService.resumePosition = 0;
               }

               Audio450703.this.refreshPlaybackUi();
               // A service paused on this list starts the blinking again after the redraw.
               if(Audio450703.this.playerService != null && Audio450703.this.isPlayingThisPlaylist() && Audio450703.this.playerService.getState() == AudioService.PlayerState.Paused && Audio450703.this.blinker != null) {
                  Audio450703.this.blinker.start();
               }
            }
         } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio450703.this.expandPlaylist();
         } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceHasThisPlaylist = !(Audio450703.this.playerService == null || Audio450703.this.playerService.getPlaylist() != null && !Audio450703.this.playerService.getPlaylist().isSamePlaylist(Audio450703.this.playlist));
            Playlist.RepeatMode repeatMode = Audio450703.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio450703.this.getShuffleMode();
            Playlist currentPlaylist = Audio450703_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
               Audio450703.this.playlist = currentPlaylist;
               Audio450703.this.playlist.repeatMode = repeatMode;
               Audio450703.this.playlist.shuffleMode = shuffleMode;
               Audio450703.this.syncServicePlaylist(Audio450703.this.playlist);
               Audio450703.this.refreshList();
               Audio450703.this.updateShuffleIndicator(Audio450703.this.getShuffleMode());
               Audio450703.this.updateRepeatIndicator(Audio450703.this.getRepeatMode());
               if(serviceHasThisPlaylist) {
                  Audio450703.this.playerService.setPlaylist(Audio450703.this.playlist);
                  Audio450703.this.playerService.resumePosition = 0;
               }
            }

            // The spinner stops even when the manager has no current list.
            Audio450703.this.stopRefreshSpinner();
         } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Audio450703.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // valueOf throws IllegalArgumentException for a status name it does not know.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio450703.this.stopRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Reacts to player broadcasts only while the service plays this screen's list; broadcasts for
    * other lists are dropped. State changes update the buttons, seek bar and blinking, then redraw
    * the rows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio450703.this.isPlayingThisPlaylist()) {
            String msg;
            if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.STATE");
               switch(AudioService.PlayerState.valueOf(state)) {
               // Preparing shows the pause button and a zeroed position before playback begins.
               case Preparing:
                  if(Audio450703.this.playerService != null) {
                     Audio450703.this.setTrackTitle(Audio450703.this.playerService.getNowPlayingText());
                  }

                  Audio450703.this.updatePlayButtons(true);
                  Audio450703.this.stopBlinking();
                  if(Audio450703.this.progressBar != null) {
                     Audio450703.this.progressBar.setProgress(0);
                  }

                  Audio450703.this.setElapsedTime("0:00");
                  break;
               // Stopped zeroes the position and shows play; a real track title is blanked, while
               // no_track stays.
               case Stopped:
                  if(Audio450703.this.progressBar == null) {
                     Audio450703.this.progressBar = (SeekBar)Audio450703.this.findViewById(R.id.seekbar);
                  }

                  if(Audio450703.this.progressBar != null) {
                     Audio450703.this.progressBar.setProgress(0);
                  }

                  Audio450703.this.setElapsedTime("0:00");
                  Audio450703.this.updatePlayButtons(false);
                  Audio450703.this.stopBlinking();
                  if(Audio450703.this.statusText != null && !Audio450703.this.statusText.equals(Audio450703.this.getString(R.string.no_track))) {
                     Audio450703.this.setTrackTitle("");
                  }
                  break;
               // Playing redraws everything, which also restarts the one-second updater.
               case Playing:
                  Audio450703.this.refreshPlaybackUi();
                  Audio450703.this.updatePlayButtons(true);
                  Audio450703.this.stopBlinking();
                  break;
               // Paused shows play and starts the elapsed time blinking.
               case Paused:
                  Audio450703.this.updatePlayButtons(false);
                  if(Audio450703.this.blinker != null) {
                     Audio450703.this.blinker.start();
                  }
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio450703.this.playlistView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.POSITION_CHANGED".equals(action)) {
               // Seek positions are applied only once the seek bar has been found.
               if(Audio450703.this.progressBar != null) {
                  int seekPosition = intent.getIntExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.SEEK_POSITION", 0);
                  Audio450703.this.progressBar.setProgress(seekPosition);
                  Audio450703.this.setElapsedTime(TimeFormatter.format(seekPosition));
               }
            } else if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text becomes no_track. While the service is stopped and a real title is
               // shown, new text is blanked, so a stopped player shows no track title.
               msg = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.NOW_PLAYING_TEXT");
               if(msg != null && msg.length() != 0) {
                  if(Audio450703.this.playerService != null && Audio450703.this.playerService.getState() == AudioService.PlayerState.Stopped && Audio450703.this.statusText != null && !Audio450703.this.statusText.equals(Audio450703.this.getString(R.string.no_track))) {
                     msg = "";
                  }
               } else {
                  msg = Audio450703.this.getString(R.string.no_track);
               }

               Audio450703.this.setTrackTitle(msg);
            } else if(!"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.TRACK_CHANGED".equals(action)) {
               if("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.broadcast.ERROR".equals(action)) {
                  msg = intent.getStringExtra("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.extra.ERROR_MESSAGE");
                  if(msg != null) {
                     Audio450703.this.setTrackTitle(msg);
                  }
               }
            }

         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set before execute; all playlist and service access goes through it from the background
       * thread.
       */
      Audio450703 activity;

      /**
       * With a player service, also marks the playing track and stops stale PLAYING or STREAMING
       * marks; without one, only checks files. A cached item whose file is gone, or with caching
       * off, is marked not downloaded; a DOWNLOADED item becomes cached when its file exists and
       * caching is on, else NONE. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] args) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            boolean cachingEnabled = AudioPreferences.isCachingEnabled();
            boolean autoDownloadEnabled = AudioPreferences.isAutoDownloadEnabled();
            if(this.activity.playerService != null) {
               boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.playerService.getPlaylist());
               // When the service plays another list, the current track is an empty item, and
               // isSameTrack compares each entry with it.
               AudioItem currentTrack = playingThis?this.activity.playerService.getCurrentItem():AudioItem.empty();
               int trackCount = this.activity.playlist.size();
               changed = false;

               // The loop checks isCancelled on each row, so the cancel in onStop ends it between
               // rows.
               for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                  AudioItem entry = this.activity.playlist.getItem(index);
                  if(entry != null) {
                     String uri = entry.uri;
                     boolean isCurrent = entry.isSameTrack(currentTrack);
                     if(this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheEntry = this.activity.cacheService.getItem(uri);
                        if(cacheEntry.isCached) {
                           if(!(cachingEnabled && this.activity.cachedFileExists(uri))) {
                              this.activity.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cachingEnabled && this.activity.cachedFileExists(uri)) {
                              this.activity.cacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState aState = cacheEntry.state;
                        // With auto download on, a QUEUED entry that can be downloaded and is not
                        // a live stream is queued again with the service.
                        if(autoDownloadEnabled && aState == CacheItem.CacheState.QUEUED) {
                           if(entry.isDownloadable() && !entry.source.isLiveStream()) {
                              this.activity.cacheService.queueDownload(entry.uri);
                           }
                        } else if((aState == CacheItem.CacheState.PLAYING || aState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track gets STREAMING or PLAYING while playing, or PAUSED; a
                     // track that is neither keeps its state through continue.
                     if(playingThis && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.activity.playerService.isPlaying()) {
                           if(this.activity.playerService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.playerService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int trackCount = this.activity.playlist.size();
               changed = false;

               for(int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                  AudioItem entry = this.activity.playlist.getItem(index);
                  if(entry != null) {
                     String uri = entry.uri;
                     if(this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheEntry = this.activity.cacheService.getItem(uri);
                        if(cacheEntry.isCached) {
                           if(cachingEnabled && this.activity.cachedFileExists(uri)) {
                              continue;
                           }

                           this.activity.cacheService.setDownloaded(uri, false);
                        } else {
                           if(cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cachingEnabled && this.activity.cachedFileExists(uri)) {
                              this.activity.cacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         // The Boolean result is what onPostExecute receives.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Rows are redrawn only after a change and only when the task was not cancelled.
         if(!this.isCancelled() && changed && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
