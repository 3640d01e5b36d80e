/*
 * Exercises the track info dialog of Audio450703 opened from the context menu. An asset row shows
 * its tag, and a live stream row shows the statistics fetched from a /7.html page on a loopback
 * server. Each test opens the screen through the kept controller so it can be recreated. info()
 * selects the menu item and runs the host, shown() reads a dialog field, and stream() redirects
 * row 3 to the server. asked counts server hits, showing whether a lookup reached the network.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from Audio450703's context menu: an asset's tag, a live stream's /7.html stats. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    /**
     * Number of /7.html requests the server answered during one test.
     */
    private final AtomicInteger asked = new AtomicInteger();
    private AppHost host;
    private ActivityController<Audio450703> controller;
    private Audio450703 screen;
    private HttpServer server;

    @Before
    public void open() {
        host = new AppHost();
        // The controller is kept so tests can recreate the activity and keep the same controller.
        controller = Robolectric.buildActivity(Audio450703.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void stopServer() {
        // Only stream() creates a server, so tests without one skip this.
        if (server != null) server.stop(0);
    }

    private void info(int row) {
        // The item carries group 6 and uses the row as its item id, which the activity reads to
        // choose the track.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "info"));
        // Runs the tag read or lookup that opening the info queued.
        host.run();
    }

    /** A dialog 2 field's text, "-" when hidden. */
    private String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "-", which separates hidden fields from empty ones.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** Points the list's live stream at a loopback server answering /7.html with page. */
    private void stream(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void assetTrackShowsItsTag() {
        info(0);
        // The Shoutcast field is hidden for an asset, hence the "-".
        assertEquals("Morning Tone|Test Band A|First Light|2001|-|A short test tone", shown(R.id.title_text) + "|"
                + shown(R.id.artist_text) + "|" + shown(R.id.album_text) + "|" + shown(R.id.year_text) + "|"
                + shown(R.id.shoutcast_text) + "|" + shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStats() throws Exception {
        // The fields read as listeners 3, status 1 (online), peak 5, max 32, unique 4 and bitrate
        // 128. The rest, commas included, is the song.
        stream("<html><body>3,1,5,32,4,128,Band - Song, Live</body></html>");
        info(3);
        // The station title, a blank line, then the song from the stats line.
        assertEquals("Live Radio\n\nBand - Song, Live", shown(R.id.title_text));
        assertEquals("Server online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                shown(R.id.shoutcast_text));
    }

    @Test
    public void serverWithoutStatsIsNotAskedAgain() throws Exception {
        stream("<html><body>no stats</body></html>");
        for (int i = 0; i < 2; i++) {
            info(3);
            assertEquals("Live Radio|-", shown(R.id.title_text) + "|" + shown(R.id.shoutcast_text));
        }
        // A page with no stats is asked for once, and the second open reuses that result.
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingLookupShowsNoInfo() throws Exception {
        stream("<html><body>3,1,5,32,4,128,Song</body></html>");
        PausedExecutorService background = new PausedExecutorService();
        // The background lookup is held until runAll, so the dialog can be cancelled first.
        ShadowPausedAsyncTask.overrideExecutor(background);
        info(3);
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        // The held lookup runs only after the cancel. asked staying 0 shows it never reached the
        // server.
        background.runAll();
        host.run();
        assertFalse(screen.showingTrackInfo);
        assertEquals(0, asked.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
        info(0);
        // A missing asset still shows the row's title and description, and the tag fields are
        // hidden.
        assertEquals("Morning Tone|-|A short test tone", shown(R.id.title_text) + "|" + shown(R.id.artist_text) + "|"
                + shown(R.id.description_text));
    }

    /** Robolectric does not save showDialog's dialogs: showDialog right after recreate() restores them instead. */
    @Test
    public void recreatedScreenRestoresInfoAndPendingLookup() {
        info(0);
        screen = controller.recreate().get();
        // Dialog id 2 is the info dialog, and it must come back with the asset's tag.
        screen.showDialog(2);
        assertEquals("Morning Tone|Test Band A", shown(R.id.title_text) + "|" + shown(R.id.artist_text));
        host.run();
        ShadowDialog.getLatestDialog().cancel();

        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The lookup for row 1 stays pending across the recreate.
        info(1);
        screen = controller.recreate().get();
        // Dialog id 3 is re-shown on the new screen while the lookup is still pending.
        screen.showDialog(3);
        host.run();
        // The held work finishes after the recreate, and its result appears in the new screen's
        // dialog.
        background.runAll();
        host.run();
        assertEquals("Evening One|Test Band B", shown(R.id.title_text) + "|" + shown(R.id.artist_text));
    }
}
