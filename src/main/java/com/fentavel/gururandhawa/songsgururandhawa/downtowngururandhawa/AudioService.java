package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as started intents (PLAY,
 * PAUSE, STOP, NEXT, PREVIOUS; START only starts the service), queries through the binder, and
 * every change of state is sent as a local broadcast that the playlist screens listen for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.";
    private static final String ACTION = P + "audio.action.";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    /** The service that is running, for the playlist managers' callbacks; null when none is. */
    private static volatile AudioService running;

    /** Where the next prepared track starts when auto-resume is on (ms). */
    public int resumePosition;
    private boolean autoResume;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem item;
    private int playerType;
    // A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
    private String pendingId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (action.equals(getActionPlay())) {
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The track belongs to another playlist: ask its manager to load it, and play the
                // track once onPlaylistLoaded hands it over.
                pendingId = id;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingId = null;
                    }
                }
            } else if (state == PlayerState.Paused && (index < 0 || playlist != null
                    && playlist.isCurrent(index) && AudioItem.isSameTrack(item, playlist.getItem(index)))) {
                resume();
            } else if (index >= 0) {
                play(index);
            } else if (playlist != null) {
                play(Math.max(0, playlist.getCurrentIndex()));
            }
        } else if (action.equals(getActionPause())) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (action.equals(getActionStop())) {
            stop();
        } else if (action.equals(getActionNext()) || action.equals(getActionPrevious())) {
            // A stopped player only moves the playlist's current track, and says it is still
            // stopped so the screens redraw their lists; otherwise that track plays.
            if (playlist != null) {
                int to = action.equals(getActionNext()) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
                if (state != PlayerState.Stopped) {
                    play(to);
                } else {
                    setState(PlayerState.Stopped);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    /** Called by the playlist managers, on their worker thread, when a playlist was loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist managers, on their worker thread, when a playlist was expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        final AudioService service = running;
        if (service != null && arrived != null) {
            service.handler.post(() -> service.playlistArrived(arrived));
        }
    }

    /**
     * The awaited playlist is installed and its pending track played. A new copy of the playlist
     * being played replaces it, keeping the track that plays current.
     */
    private void playlistArrived(Playlist arrived) {
        if (pendingId != null && pendingId.equals(arrived.id)) {
            pendingId = null;
            playlist = arrived;
            play(pendingIndex);
        } else if (arrived.isSamePlaylist(playlist)) {
            int index = item == null ? -1 : arrived.indexOfUri(item.uri);
            if (arrived.isValidIndex(index)) {
                arrived.setCurrentIndex(index);
            }
            playlist = arrived;
        }
    }

    /** Starts preparing the playlist's track at index; an index without a track stops playback. */
    private void play(int index) {
        AudioItem next = playlist == null ? null : playlist.getItem(index);
        if (next == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        item = next;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                fd.close();
            } else {
                // A file's path or a web track's or stream's URL.
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void fail() {
        player.reset();
        setState(PlayerState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, describe(item))));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        play(playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True once the player holds a prepared track: while playing or paused. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return item != null && item.hasWebUri();
    }

    /** The track last handed to the player; null before the first. */
    public AudioItem getCurrentItem() {
        return item;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The title of the track being prepared, played or paused (its uri without a title). */
    public String getNowPlayingText() {
        return state == PlayerState.Stopped ? "" : describe(item);
    }

    private static String describe(AudioItem track) {
        return track == null ? "" : track.title != null && !track.title.isEmpty() ? track.title : track.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
