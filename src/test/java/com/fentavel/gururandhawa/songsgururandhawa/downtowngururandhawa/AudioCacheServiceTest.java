/*
 * Tests the audio cache service against an HTTP server on a free loopback port. The server sends
 * 20000 zero bytes as audio for most paths, an HTML content type for page.mp3 and a 404 for
 * missing.mp3. For slow.mp3 it sends 8192 of a declared 100000 bytes and then stalls on a latch. A
 * receiver on the local broadcast manager stores the last dot segment of each cache and downloader
 * broadcast in seen, so tests compare short names such as DOWNLOADED. Most tests call host.run()
 * after each request to let queued work finish. The cancel test instead passes the recorded
 * downloader intents to FileDownloader by hand, so it can cancel while the slow response is still
 * held open.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService: downloads from a loopback server, cancel, delete and the cache files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Joined with names such as "AudioCache.broadcast.DOWNLOADED" or "extra.FROM_URI" to build the
     * full action and extra keys.
     */
    private static final String P = AppHost.P + ".";
    /**
     * Counted down by the server handler once the first 8192 bytes of slow.mp3 are flushed, so the
     * test knows the download has really started.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds back the rest of slow.mp3 until a test or tearDown counts it down, or 5 seconds pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Broadcast suffixes in arrival order; tests clear it before a step whose exact broadcasts
     * they compare.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    /**
     * Only the save and load test builds this second service; tearDown destroys it when set.
     */
    private AudioCacheService second;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so "...FileDownloader.broadcast.PROGRESS" is
            // stored as "PROGRESS".
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The download test expects its file under the public Music directory, so the shadow
        // environment reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // page.mp3 answers 200 with an HTML content type, which the error test expects to end
            // in ERROR just like a 404.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length for slow.mp3 is 100000 while only 8192 bytes go out at first, so
            // the client sees an unfinished body and keeps reading.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, slow ? 100000 : 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[slow ? 8192 : 20000]);
                if (slow) {
                    out.flush();
                    slowStarted.countDown();
                    // The timeout keeps the handler thread from waiting forever if a test never
                    // releases the latch.
                    slowRelease.await(5, TimeUnit.SECONDS);
                    out.write(new byte[100000 - 8192]);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // All six cache broadcasts plus the downloader's PROGRESS are collected by the one
        // receiver.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // Intents that carry the default category only match a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping the server, so a handler still blocked on slow.mp3 ends at once
        // instead of after 5 seconds.
        slowRelease.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers go
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Destroying each service ends any background work and foreground state before the next
        // test.
        cache.onDestroy();
        if (second != null) {
            second.onDestroy();
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds in all, idling the main looper each
     * pass so broadcasts posted from download threads get delivered. It fails if the condition is
     * still false at the end.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadsOnceAutoplaysAndDeletes() {
        String uri = url("a.mp3");
        // The test later checks that a broadcast with the action "autoplay" was sent once the
        // download finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(uri, false, true, autoplay));
        host.run();
        // The file length must equal the 20000 bytes the server sends for a.mp3.
        File file = new File(cache.getPath(uri));
        assertTrue(seen.contains("PROGRESS") && seen.contains("DOWNLOADED"));
        assertEquals(20000, file.length());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache"), file.getParentFile());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        // Once no download is left, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        seen.clear();
        // A second request for a cached URI must give only ALREADY_IN_CACHE, with no PROGRESS or
        // DOWNLOADED.
        cache.download(uri, false, false, null);
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), seen);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Through the service's own intent, as an unbound caller sends it
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        host.run();
        // Index 1 because seen still holds ALREADY_IN_CACHE from the previous step.
        assertEquals("DELETED", seen.get(1));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void htmlAndHttpErrorsLeaveNoFile() {
        // One case per failure kind: an HTML body with status 200, and a 404. Neither may leave a
        // file behind.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            seen.clear();
            cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url(name)), 0, 1);
            host.run();
            assertEquals(List.of("ERROR"), seen);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url(name)).state);
            assertFalse(new File(cache.getPath(url(name))).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() throws Exception {
        String slow = url("slow.mp3");
        String queued = url("b.mp3");
        // Both calls start FileDownloader through startService. Robolectric only records those
        // intents, so the loop below passes them in with start IDs 1 and 2.
        cache.download(slow, false, false, null);
        cache.queueDownload(queued);
        FileDownloader downloader = host.service(FileDownloader.class);
        for (int i = 1; i <= 2; i++) {
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, i);
        }
        // Waits until the server has flushed the first chunk of slow.mp3.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING && seen.contains("PROGRESS"));
        // The partial file already exists while the download is running.
        assertTrue(new File(cache.getPath(slow)).exists());
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(queued).state);
        // Each cancel records another downloader intent, which is passed in with start IDs 3 and
        // 4.
        cache.cancelDownload(slow);
        cache.cancelDownload(queued);
        for (int i = 3; i <= 4; i++) {
            downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, i);
        }
        // Releasing the server lets the blocked read go on, so the worker can see the cancel and
        // remove its partial file.
        slowRelease.countDown();
        waitFor(() -> cache.getItem(queued).state == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getPath(slow)).exists());
        assertFalse(new File(cache.getPath(queued)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savesLoadsSwitchesMergesAndUpdates() throws Exception {
        String a = url("a.mp3");
        String b = url("b.mp3");
        String old = "http://127.0.0.1/old.mp3";
        // Selects one.dat as the file that holds the cache map.
        cache.useCacheFile("one.dat");
        cache.download(a, false, false, null);
        host.run();
        // The position 1234 must survive the save and be read back by the second service.
        cache.savePosition(a, 1234);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(seen.contains("SAVED"));
        String pathA = cache.getPath(a);
        cache.onDestroy();
        host.run();

        // A new service loads the saved file
        AudioCacheService.putMap("one.dat", null);
        second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.useCacheFile("one.dat");
        host.run();
        assertTrue(seen.contains("LOADED"));
        assertTrue(second.isDownloaded(a));
        assertEquals(pathA, second.getPath(a));
        assertEquals(1234, second.getItem(a).position);

        // A download started for one.dat that ends after the switch to two.dat
        second.download(b, false, false, null);
        second.useCacheFile("two.dat");
        seen.clear();
        host.run();
        assertTrue(seen.contains("DOWNLOADED"));
        assertFalse(second.hasItem(b));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("one.dat")).isDownloaded(b));
        // mapFor still resolves the path of b through the one.dat map, and the downloaded file is
        // there.
        assertTrue(new File(AudioCacheService.mapFor("one.dat").getPath(b)).exists());
        assertTrue(shadowOf(second).isForegroundStopped());
        // Switching back to one.dat reloads the map, which now has both a and b.
        second.useCacheFile("one.dat");
        host.run();
        assertTrue(second.isDownloaded(b) && second.isDownloaded(a));

        // An older file is merged into the current one and deleted
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setStatus(old, CacheItem.CacheState.QUEUED);
        oldMap.write(host.app.getFileStreamPath("old.dat"));
        // Merging adds the old entry, keeps a, and deletes old.dat.
        second.mergeCacheFile("old.dat");
        host.run();
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(old).state);
        assertTrue(second.isDownloaded(a));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
    }
}
