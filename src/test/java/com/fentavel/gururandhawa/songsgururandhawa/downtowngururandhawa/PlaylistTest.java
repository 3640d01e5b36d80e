/*
 * Tests Playlist directly: next and previous under each repeat mode, shuffling, saving and loading
 * through PlaylistLoader, and expanding .pls web lists with PlaylistExpander against a loopback
 * server. sample() builds the three-entry Audio450703 playlist from resources.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.Playlist.AdvanceReason.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist sample() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio450703/playlist_870593_686881_450703";
        return builder.setResources(context, R.array.Audio450703_track_files, R.array.Audio450703_track_titles,
                R.array.Audio450703_track_descriptions, R.array.Audio450703_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = sample();
        // The folder is the part of the name before the slash.
        assertEquals("Audio450703", p.folder);
        // The trace, with the default repeat mode: -1 at start. next(MANUAL) gives 0, previous
        // from 0 wraps to 2, and next(MANUAL) gives 0 again. From 2, next(COMPLETED) gives -1.
        // With ONE_TRACK, COMPLETED stays on 2 while MANUAL still moves, wrapping to 0. With
        // ALL_TRACKS, COMPLETED from 2 wraps to 0 and then goes to 1.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.next(MANUAL));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(MANUAL));
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(COMPLETED));
        assertEquals(0, p.next(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(COMPLETED));
        assertEquals(1, p.next(COMPLETED));
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist p = sample(), original = sample();
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        // A shuffle can leave the order unchanged, so the loop shuffles up to 30 times until the
        // order differs.
        for (int i = 0; i < 30 && p.hasSameOrder(original); i++) {
            p.shuffle();
        }
        assertFalse(p.matches(original));
        // The same item object stays current after shuffling, and every original item is still
        // present.
        assertSame(current, p.getCurrentItem());
        for (int i = 0; i < original.size(); i++) assertTrue(p.indexOf(original.getItem(i)) >= 0);
    }

    @Test
    public void savedPlaylistLoadsBackAndBadFilesFail() throws IOException {
        Playlist p = sample();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // The repeat mode, current index and songDir must all survive the save and load.
        p.songDir = "songs";
        new Playlist.PlaylistLoader(p).save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        Playlist q = loader.getPlaylist(context);
        assertTrue(q.matches(p) && q.getCurrentIndex() == 2);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("songs", q.songDir);
        // The loader records the saved file's modification time.
        assertEquals(new File(context.getFilesDir(), "t.json").lastModified(), loader.lastModified);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED loads nothing and gives a null playlist.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "t.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            // Truncated JSON must fail with an IOException that is not FileNotFoundException, and
            // the loader must be marked failed.
            out.write("{\"items\":".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void expandsWebLists() throws IOException {
        assertTrue(Playlist.isExpandable(context, R.array.Audio450703_track_types, R.array.Audio450703_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio445550_track_types, R.array.Audio445550_track_files));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same .pls body: one entry with a relative file and a title, and
            // one absolute URL with no title.
            byte[] body = "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=http://127.0.0.1:9/live\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // a.pls gives items 0 and 1: one.mp3 resolved against the /lists/ base and titled One,
            // then the untitled URL, which takes the list's title Web and source WEB. The
            // upper-case b.PLS also expands, into items 2 and 3, and item 3 takes LIVE_STREAM and
            // d2. x.mp3 stays as item 4, with source FILE, for 5 items in all.
            Playlist p = new Playlist.PlaylistExpander("id", "Web/list").addTracks(
                    new String[] {base + "a.pls", base + "b.PLS", "x.mp3"},
                    new String[] {"Web", "Radio", "X"}, new String[] {"d1", "d2", "d3"},
                    new String[] {"WEB", "LIVE_STREAM", "FILE"}).build();
            assertEquals(5, p.size());
            assertEquals(base + "one.mp3", p.getUri(0));
            assertEquals("One", p.getItem(0).title);
            assertEquals("Web", p.getItem(1).title);
            assertEquals(AudioItem.Source.WEB, p.getItem(1).source);
            assertEquals(AudioItem.Source.LIVE_STREAM, p.getItem(3).source);
            assertEquals("d2", p.getItem(3).description);
            assertEquals(AudioItem.Source.FILE, p.getItem(4).source);
        } finally {
            server.stop(0);
        }
    }
}
