/*
 * Drives the tag readers and the Shoutcast lookup without the screen. Each task runs through
 * run(), which waits for the background result and then idles the main looper so the callback
 * fires. Both listeners append one string per callback to calls, which accumulates across all
 * tasks in a test, so each assertion checks the full sequence. HttpServer instances on loopback
 * answer /7.html, and stopServer() closes the latest one.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Tag reading for files and assets, and the Shoutcast /7.html lookup against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Fields are recorded in the order title, album, artist, year. A missing field prints as
     * "null".
     */
    private final TagReaderTask.Listener tagListener = (title, album, artist, year) ->
            calls.add(title + "|" + album + "|" + artist + "|" + year);
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Runs the task's background part, then the main looper, which delivers its result. */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // The 10-second get waits for the background work. Its result only reaches the listener
        // once the main looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> readFile(String uri) throws Exception {
        run(new TagReaderTask(tagListener).execute(uri));
        // Returns the shared list, including entries from earlier reads.
        return calls;
    }

    @Test
    public void readsId3v1TagOfSampleAssetFromFileAndAssets() throws Exception {
        String expected = "Evening Two|Dusk Sessions II|Test Band C|2003";
        // A plain path relative to the working directory. The same asset is then read through an
        // asset descriptor.
        assertEquals(Arrays.asList(expected), readFile("src/main/assets/Audio450703/evening_two.mp3"));
        run(new AssetTagReaderTask(tagListener).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio450703/evening_two.mp3")));
        assertEquals(Arrays.asList(expected, expected), calls);
    }

    @Test
    public void untaggedShortOrMissingFileGivesNulls() throws Exception {
        File file = File.createTempFile("untagged", ".mp3");
        file.deleteOnExit();
        // Three inputs, each expected to give all nulls: 300 zero bytes passed as a file: URI, a
        // three-byte "TAG" file, and a path that does not exist.
        Files.write(file.toPath(), new byte[300]);
        readFile(file.toURI().toString());
        Files.write(file.toPath(), "TAG".getBytes(StandardCharsets.ISO_8859_1));
        readFile(file.getPath());
        readFile(file.getPath() + ".missing");
        String none = "null|null|null|null";
        assertEquals(Arrays.asList(none, none, none), calls);
    }

    @Test
    public void id3v2FramesComeFirstAndId3v1FillsTheRest() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Encoding bytes follow ID3v2: 3 is UTF-8, 1 is UTF-16 with a byte order mark, and 0 is
        // ISO-8859-1.
        frame(frames, "TIT2", 3, "Titel \u00fc".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TPE1", 1, "\ufeffUTF-16 Artist".getBytes(StandardCharsets.UTF_16LE));
        frame(frames, "TDRC", 0, "1999-05-01".getBytes(StandardCharsets.ISO_8859_1));
        // Zero padding after the last frame.
        frames.write(new byte[20]);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Header: "ID3", version 4.0, no flags, then a syncsafe size with only the last byte set.
        // Frames total 19+39+21+20 = 99 bytes, under the 128 that one byte allows.
        data.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(data);
        // Audio bytes between the ID3v2 tag and the trailing 128-byte ID3v1 tag.
        data.write(new byte[400]);
        byte[] v1 = new byte[128];
        // ID3v1 title starts at offset 3, right after "TAG". Album starts at 63 and keeps trailing
        // spaces. Artist and year stay zero.
        System.arraycopy("TAGv1 title".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 11);
        System.arraycopy("v1 album  ".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 63, 10);
        data.write(v1);
        File file = File.createTempFile("tagged", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toByteArray());
        // Title and artist come from ID3v2, the year is the first four characters of TDRC, and
        // only the album falls back to ID3v1, with its spaces trimmed.
        assertEquals(Arrays.asList("Titel \u00fc|v1 album|UTF-16 Artist|1999"), readFile("file://" + file.getPath()));
    }

    /** An ID3v2.4 text frame: id, syncsafe size (under 128 here), flags, encoding, text. */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        // Syncsafe size 0,0,0,n counts the text plus the encoding byte, and is followed by two
        // flag bytes and the encoding.
        out.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding}, 0, 7);
        out.write(text, 0, text.length);
    }

    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The lookup gets the stream URL but the server serves only /7.html, so a filled result
        // shows the lookup asked that path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private MetadataTask lookup() {
        return new MetadataTask(new MetadataTask.LoadCallback() {
            @Override
            public void onLoaded(ShoutcastMetadata m) {
                // An empty result is detected by identity with ShoutcastMetadata.empty(). Anything
                // else prints its fields in a fixed order.
                calls.add(m == ShoutcastMetadata.empty() ? "empty" : m.serverStatus + " " + m.currentListeners + " "
                        + m.uniqueListeners + " " + m.peakListeners + " " + m.maxListeners + " " + m.bitrate + " " + m.getSongTitle());
            }

            @Override
            public void onError(String url, int code) {
                calls.add(code + " " + url);
            }
        });
    }

    @Test
    public void statsPageFillsMetadata() throws Exception {
        String url = serve("<html><body>3,1,5,32,4,128,Band - Song, Live</body></html>");
        run(lookup().execute(url));
        // From "3,1,5,32,4,128,…" the printed order is status 1, current 3, unique 4, peak 5, max
        // 32, bitrate 128, then the song with its comma kept.
        assertEquals(Arrays.asList("1 3 4 5 32 128 Band - Song, Live"), calls);
    }

    @Test
    public void replyThatIsNoStatsPageReportsErrorThenEmpty() throws Exception {
        String url = serve("<html><body>No stats here</body></html>");
        run(lookup().execute(url));
        // Stops the first server so serve() can replace the field without leaving it running.
        stopServer();
        String url2 = serve("<html><body>3,up,5,32,4,128,Song</body></html>");
        run(lookup().execute(url2));
        // A body with no stats gives -1, and a non-numeric status ("up") gives -3. Each error is
        // followed by an empty load.
        assertEquals(Arrays.asList("-1 " + url, "empty", "-3 " + url2, "empty"), calls);
    }

    @Test
    public void closedPortReportsErrorThenEmpty() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is closed on leaving the block, so nothing listens on this port and the
            // connection is refused, giving -2.
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        run(lookup().execute(url));
        assertEquals(Arrays.asList("-2 " + url, "empty"), calls);
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        MetadataTask task = lookup();
        // The background part has finished, but its result is not yet delivered.
        task.execute(serve("<html><body>3,1,5,32,4,128,Song</body></html>")).get(10, TimeUnit.SECONDS);
        task.cancel(true);
        // After cancel, idling the main looper delivers neither onLoaded nor onError.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), calls);
    }
}
