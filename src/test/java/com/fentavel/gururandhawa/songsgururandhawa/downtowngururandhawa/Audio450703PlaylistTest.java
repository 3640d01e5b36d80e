package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The Audio450703 screen: its expandable list is expanded, saved, loaded again and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class Audio450703PlaylistTest {
    @Test
    public void screenExpandsSavesReloadsAndRefreshes() {
        AppHost host = new AppHost();
        File saved = host.app.getFileStreamPath("Audio450703_playlist.json");
        ActivityController<Audio450703> first = Robolectric.buildActivity(Audio450703.class).setup();
        host.run();
        assertTrue(saved.exists());
        RecyclerView list = first.get().findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        host.run();

        // Leaving the screen saves its list again.
        assertTrue(saved.delete());
        first.pause().stop().destroy();
        host.run();
        assertTrue(saved.exists());

        // A new screen loads the saved list: same tracks, same order, same current track. The
        // player holds no list, as in a new process.
        host.service(AudioService.class).setPlaylist(null);
        Audio450703 second = Robolectric.buildActivity(Audio450703.class).setup().get();
        host.run();
        Playlist loaded = Audio450703_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("evening_two.mp3", loaded.getUri(2));
        assertEquals(4, loaded.size());

        // Refresh expands again, with the spinner running until the list is expanded.
        MenuItem refresh = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        second.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio450703_PlaylistManager.readStatus(second));
    }
}
