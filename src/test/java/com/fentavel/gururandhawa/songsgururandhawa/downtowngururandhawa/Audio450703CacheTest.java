package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Audio450703 screen binds the cache service and brings its items in line. */
@RunWith(RobolectricTestRunner.class)
public class Audio450703CacheTest {
    @Test
    public void boundCacheFollowsFilesAndPlayer() {
        AppHost host = new AppHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        ActivityController<Audio450703> screen = Robolectric.buildActivity(Audio450703.class).setup();
        host.run();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        host.run();

        cache.setDownloaded("evening_one.mp3", true);
        cache.setStatus("evening_two.mp3", CacheItem.CacheState.PLAYING);
        screen.pause().stop();
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
        screen.restart().resume();
        host.run();

        // The cached flag without a file is cleared, a track that is not playing is stopped, and
        // the playing track is PLAYING.
        assertFalse(cache.getItem("evening_one.mp3").isCached);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("evening_two.mp3").state);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("morning_tone.mp3").state);
    }
}
