/*
 * Tests the playlist manager services by calling onHandleIntent directly and collecting their
 * local broadcasts. listen() registers five broadcast names under one manager's action prefix and
 * stores each as its last segment, plus ":STATUS" when a status extra is present. sent() idles the
 * main looper, then returns and clears what arrived. intent() adds a file name and a one-day
 * maximum age; expand() adds the resource IDs of a screen's four track arrays and asks for a save
 * after expanding. WebManager replaces the track files array, so expanding has to fetch from a
 * port where nothing listens.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras shared by both managers, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String X = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.PlaylistManager.extra.";
    private static final String FILE = "Audio450703_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /**
     * Only the Audio450703 track files array is swapped for the static files array; every other
     * array ID falls through to the real resources.
     */
    public static class WebManager extends Audio450703_PlaylistManager {
        static String[] files;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio450703_track_files ? files : super.getStringArray(id);
                }
            };
        }
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction(), status = intent.getStringExtra(X + "STATUS");
                // For example, "...broadcast.PLAYLIST_NOT_LOADED" with the status NOT_FOUND is
                // stored as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    /** The broadcasts sent since the last call. */
    private List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    private static Intent intent(String prefix, String action, String file) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", file)
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand(String prefix, String screen) {
        Intent intent = intent(prefix, "EXPAND", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // Each kind becomes part of an array name: FILES gives "Audio450703_track_files", and
        // TRACK_TYPES is lowercased to "track_types" and then cut to "types", giving
        // "Audio450703_track_types".
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(X + kind + "_RES_ID", context.getResources().getIdentifier(
                    screen + "_track_" + kind.toLowerCase().replace("track_", ""), "array", context.getPackageName()));
        }
        return intent;
    }

    /** The empty playlist a screen hands over before EXPAND. */
    private Playlist screenPlaylist(String screen) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // substring(5) drops "Audio", so "Audio450703" gives the name
        // "Audio450703/playlist_870593_686881_450703".
        builder.name = screen + "/playlist_870593_686881_" + screen.substring(5);
        return builder.build();
    }

    @Test
    public void expandsSavesAndLoadsFreshOrStale() {
        String prefix = Audio450703_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio450703_PlaylistManager manager = Robolectric.buildService(Audio450703_PlaylistManager.class).create().get();
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        manager.onHandleIntent(intent(prefix, "LOAD", FILE));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent());

        // The audio service playing the screen's playlist gets the expanded one.
        AudioService player = Robolectric.setupService(AudioService.class);
        player.setPlaylist(screenPlaylist("Audio450703"));
        // The manager's current playlist is the player's own, so the expanded result can be handed
        // to the player.
        Audio450703_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        manager.onHandleIntent(expand(prefix, "Audio450703"));
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        Playlist expanded = Audio450703_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, player.getPlaylist());
        // The four entries: items 1 and 2 are mp3 assets and item 3 is a live stream.
        assertEquals(4, expanded.size());
        for (int i = 1; i <= 2; i++) {
            assertTrue(expanded.getItem(i).isAsset() && expanded.getUri(i).endsWith(".mp3"));
            assertEquals("A playlist of two tones", expanded.getItem(i).description);
        }
        assertTrue(expanded.getItem(3).source.isLiveStream());

        // A shuffled order and current index 2 are saved, the current playlist is cleared, and
        // LOAD must give back the same order and index with FRESH status.
        expanded.shuffle();
        expanded.setCurrentIndex(2);
        manager.onHandleIntent(intent(prefix, "SAVE", FILE));
        Audio450703_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent(prefix, "LOAD", FILE));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals(PlaylistStatus.FRESH, Audio450703_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio450703_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.getCurrentIndex());

        // The file is backdated by 25 hours, past the 24-hour maximum age, so the next LOAD
        // reports STALE.
        assertTrue(new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        manager.onHandleIntent(intent(prefix, "LOAD", FILE));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), sent());
    }

    @Test
    public void reportsErrorsAndCancelling() throws IOException {
        String prefix = Audio450703_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio450703_PlaylistManager manager = Robolectric.buildService(Audio450703_PlaylistManager.class).create().get();
        // A null file name fails with ERROR_LOADING; saving under an empty name fails with
        // ERROR_SAVING.
        manager.onHandleIntent(intent(prefix, "LOAD", null));
        Audio450703_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio450703"));
        manager.onHandleIntent(intent(prefix, "SAVE", ""));
        assertEquals(asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), sent());

        int port;
        // Binding and then closing a socket gives a loopback port where nothing listens, so
        // fetching gone.m3u fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        WebManager.files = new String[] {"morning_tone.mp3", "http://127.0.0.1:" + port + "/gone.m3u", "x"};
        WebManager web = Robolectric.buildService(WebManager.class).create().get();
        web.onHandleIntent(expand(prefix, "Audio450703"));
        assertEquals(asList("ERROR:ERROR_EXPANDING"), sent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio450703_PlaylistManager.readStatus(web));

        // After CANCEL, both the following LOAD and EXPAND report a cancel instead of doing their
        // work.
        manager.onStartCommand(intent(prefix, "CANCEL", null), 0, 1);
        manager.onHandleIntent(intent(prefix, "LOAD", FILE));
        manager.onHandleIntent(expand(prefix, "Audio450703"));
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), sent());

        String other = Audio445550_PlaylistManager.getActionPrefix();
        listen(other);
        Audio445550_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio445550"));
        Audio445550_PlaylistManager second = Robolectric.buildService(Audio445550_PlaylistManager.class).create().get();
        // The Audio445550 manager also handles CANCEL under its own prefix, and readStatus is
        // queried for each manager on its own.
        second.onStartCommand(intent(other, "CANCEL", null), 0, 1);
        second.onHandleIntent(expand(other, "Audio445550"));
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio445550_PlaylistManager.readStatus(second));
    }

    @Test
    public void audio445550ManagerWorksUnderItsOwnPrefix() {
        String prefix = Audio445550_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio445550_PlaylistManager manager = Robolectric.buildService(Audio445550_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent(prefix, "LOAD", "Audio445550_playlist.json"));
        AudioService player = Robolectric.setupService(AudioService.class);
        player.setPlaylist(screenPlaylist("Audio445550"));
        Audio445550_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        manager.onHandleIntent(expand(prefix, "Audio445550"));
        Playlist expanded = Audio445550_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist reaches the player through the main looper, so the looper must be
        // idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, player.getPlaylist());
        manager.onHandleIntent(intent(prefix, "LOAD", "Audio445550_playlist.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals(PlaylistStatus.FRESH, Audio445550_PlaylistManager.readStatus(manager));
        // Three entries, and the first asset keeps its bare file name as its URI.
        assertEquals(3, expanded.size());
        assertEquals("high_tone.mp3", expanded.getUri(0));
        assertTrue(Audio445550_PlaylistManager.getCurrentPlaylist().matches(expanded));
    }
}
