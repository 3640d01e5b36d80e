/*
 * Tests AudioService through its start intents, with every local broadcast logged as the state
 * name, the now-playing text, or "at N" for a seek. ShadowMediaPlayer is told that both asset
 * tones and the stream URL last 1000 ms and prepare at once, so idling the main looper 1500 ms
 * plays a track to its end. command() sends an action with an optional track index and then idles
 * the looper; drain() returns the log and clears it. The playlist built from the Audio445550
 * resources has three entries: High Tone, Low Tone and a stream at index 2.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's actions, such as PLAY, PAUSE, NEXT, PREVIOUS and STOP.
     */
    private static final String ACTION = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.audio.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() throws Exception {
        // Each track lasts 1000 ms and prepares at once.
        for (String track : new String[] {"high_tone.mp3", "low_tone.mp3"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio445550/" + track)) {
                // MediaInfo(1000, 0) means a duration of 1000 ms and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // The stream at index 2 needs its own media info, or playing it would not prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.shoutcast_stream_url)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Checks the state first, then the text; a broadcast with neither is logged as a
                // seek position, and -1 means the extra is missing.
                log.add(state != null ? state : text != null ? text
                        : "at " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
        }, filter);
        service = Robolectric.setupService(AudioService.class);
        list = playlist("Audio445550/playlist_870593_686881_445550");
        service.setPlaylist(list);
    }

    private Playlist playlist(String name) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = name;
        return builder.setResources(app, R.array.Audio445550_track_files, R.array.Audio445550_track_titles,
                R.array.Audio445550_track_descriptions, R.array.Audio445550_track_types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(ACTION + action);
        // A negative index sends no track extra; PAUSE, NEXT, PREVIOUS and STOP use -1.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<String> drain() {
        List<String> seen = new ArrayList<>(log);
        log.clear();
        return seen;
    }

    private void playToEnd() {
        // 1500 ms runs past the 1000 ms length, so the completion fires and the repeat rule is
        // applied.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsAssetsAndFollowsRepeatAtTheEnd() {
        // Nothing has been prepared yet, so no duration is known.
        assertEquals(-1, service.getDuration());
        command("PLAY", 0);
        assertEquals(asList("Preparing", "High Tone", "Playing"), drain());
        assertEquals("High Tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // With ONE_TRACK, the finished track starts again and gives the same three broadcasts.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(asList("Preparing", "High Tone", "Playing"), drain());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last entry, so with ALL_TRACKS the end of the stream wraps to High Tone
        // at index 0.
        command("PLAY", 2);
        drain();
        playToEnd();
        assertEquals(asList("Preparing", "High Tone", "Playing"), drain());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the last track ends in Stopped, an empty now-playing text and position
        // -1.
        command("PLAY", 2);
        drain();
        playToEnd();
        assertEquals(asList("Stopped"), drain());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void pausesResumesSeeksAndSkips() {
        command("PLAY", 0);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        // A seek while paused is broadcast as "at 300".
        service.seekTo(300);
        // The Play button sends the current index: the paused track goes on where it was.
        command("PLAY", 0);
        assertEquals(asList("Preparing", "High Tone", "Playing", "Paused", "at 300", "Playing"), drain());
        assertTrue(service.getCurrentPosition() >= 300);

        // NEXT from 0 gives Low Tone at 1. Two PREVIOUS steps go to 0 and then wrap to the stream
        // at 2.
        command("NEXT", -1);
        assertEquals("Low Tone", service.getCurrentItem().title);
        command("PREVIOUS", -1);
        command("PREVIOUS", -1);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStreaming() && service.isPlaying());
        command("STOP", -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void playsATrackOfAnotherPlaylistOnceItIsLoaded() {
        Playlist other = playlist("Audio445550/other");
        // The play intent names another playlist and carries a PendingIntent that starts that
        // playlist's manager with the action "load".
        Intent play = new Intent(service.getActionPlay()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0,
                                new Intent("load", null, app, Audio445550_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        // The service fires the load intent instead of playing and stays stopped until the
        // playlist arrives.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Once the looper runs, the service takes the loaded playlist and plays its track 1, Low
        // Tone.
        AudioService.onPlaylistLoaded(other);
        ShadowLooper.idleMainLooper();
        assertSame(other, service.getPlaylist());
        assertEquals("Low Tone", service.getNowPlayingText());

        // A fresh copy of the playlist being played replaces it and keeps the track current.
        Playlist copy = playlist("Audio445550/other");
        AudioService.onPlaylistExpanded(copy);
        ShadowLooper.idleMainLooper();
        // The expanded copy keeps index 1 as its current track.
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
    }
}
