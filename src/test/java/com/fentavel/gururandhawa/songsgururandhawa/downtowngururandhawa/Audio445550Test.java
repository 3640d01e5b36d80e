/*
 * Drives the Audio445550 screen through an AppHost that runs its services, tasks and main looper,
 * so each step is followed by host.run before anything is asserted. Helpers read the list's titles
 * from the adapter and open the track info dialog for a row through the context menu, collecting
 * its six text fields. The tests cover playing a row, taking a list from the playlist manager both
 * by broadcast and by its expand action, keeping drawn rows in step with a shuffled list, and the
 * info dialog for tagged tracks, missing files, no track and a live stream.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** What Audio445550 does apart from Audio450703: its own list and manager, its track info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audio445550Test {
    private AppHost host;
    private Audio445550 screen;

    @Before
    public void open() {
        host = new AppHost();
        // The screen is opened from a launcher intent; host.run then delivers the service starts
        // made while opening and lets the main looper settle.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio445550.class);
        screen = Robolectric.buildActivity(Audio445550.class, launch).setup().get();
        host.run();
    }

    private AudioListAdapter rows() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String titles() {
        String titles = "";
        // Each title is followed by "|", so three rows read as "A|B|C|" and an empty list reads as
        // an empty string.
        for (int i = 0; i < rows().getItemCount(); i++) titles += rows().getItem(i).title + "|";
        return titles;
    }

    /** Dialog 2's title, artist, album, year, Shoutcast and description texts, "-" when hidden. */
    private String info(int row) {
        // The built menu item carries group 6 and the row as its item id; host.run lets the lookup
        // for that row finish before the dialog is read.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "info"));
        host.run();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            // A hidden field reads as "-", so the expected string also shows which fields the
            // dialog displayed.
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void listsItsTracksPlaysAndTakesManagerPlaylists() {
        assertEquals("High Tone|Low Tone|Live Radio|", titles());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        assertEquals("Low Tone", host.service(AudioService.class).getCurrentItem().title);

        // prefix comes from the manager itself, so the action and broadcast names match the
        // manager's own; x is the prefix for the expand extras.
        String prefix = Audio445550_PlaylistManager.getActionPrefix(), x = AppHost.P + ".PlaylistManager.extra.";
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio450703/playlist_870593_686881_450703";
        Audio445550_PlaylistManager.setCurrentPlaylist(builder.setResources(host.app, R.array.Audio450703_track_files,
                R.array.Audio450703_track_titles, R.array.Audio450703_track_descriptions, R.array.Audio450703_track_types).build());
        // The manager's current list is set first, and the loaded broadcast then has the screen
        // take it, so Evening Set shows as one row before any expansion.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED"));
        host.run();
        assertEquals("Morning Tone|Evening Set|Live Radio|", titles());

        Playlist.Builder empty = new Playlist.Builder(host.app);
        empty.name = builder.name;
        // An empty list under the same name goes in first, and the EXPAND start then builds the
        // list from the four resource arrays; in the result, Evening One and Evening Two stand
        // where Evening Set stood.
        Audio445550_PlaylistManager.setCurrentPlaylist(empty.build());
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, Audio445550_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio450703_track_files).putExtra(x + "TITLES_RES_ID", R.array.Audio450703_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio450703_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio450703_track_types));
        host.run();
        assertEquals("Morning Tone|Evening One|Evening Two|Live Radio|", titles());
    }

    @Test
    public void shuffleRedrawsTheRowsSoATapPlaysTheRowShown() {
        AudioItem before = rows().getItem(1);
        // A shuffle can leave the same item at position 1, so the shuffle is repeated up to 50
        // times until the object there changes.
        for (int i = 0; i < 50 && rows().getItem(1) == before; i++) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            host.run();
        }
        assertNotSame(before, rows().getItem(1));
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows().getItemCount(); i++) {
            assertEquals(rows().getItem(i).title, ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // A tap on the second drawn row must play the item the adapter now holds there, not the
        // one drawn before the shuffle.
        list.getChildAt(1).performClick();
        host.run();
        assertEquals(rows().getItem(1).title, host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void trackInfoForTagsMissingAssetsAndNoTrack() {
        // The dialog's title comes from the row, while the artist, album and year come from the
        // asset's tag.
        rows().getItem(0).title = "Renamed";
        assertEquals("Renamed|Test Band D|Peaks|2004|-|A high test tone|", info(0));
        // With the file gone, no tag is read, so only the row's own title and description show.
        rows().getItem(1).uri = "missing.mp3";
        assertEquals("Low Tone|-|-|-|-|A low test tone|", info(1));

        // With no pending track, asking for dialog 3 gives a toast instead of a dialog.
        screen.pendingTrack = null;
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsServerStats() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then written into the row's
        // uri.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The stream's 7.html page holds comma-separated values: the first shows as listeners,
            // the fifth as unique listeners, the third as peak, the fourth as max, the sixth as
            // bitrate, and the seventh is added under the row's title.
            byte[] body = "<body>2,1,6,50,3,96,Song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            rows().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals("Live Radio\n\nSong|-|-|-|Server online\nListeners: 2 (3 unique)\nPeak listeners: 6\n"
                    + "Max listeners: 50\nBitrate: 96 kbps|The local stream|", info(2));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
