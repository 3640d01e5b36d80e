/*
 * Opens the Audio450703 screen from its launcher intent inside an AppHost and plays it through its
 * own rows, buttons, menus and seek bar, checking both the views and the AudioService the host
 * created. Each helper that acts on the screen ends with host.run, so service starts, tasks and
 * looper messages finish before any assertion; idle moves the looper clock forward for timed
 * updates and track ends. Because every host track lasts 5000 ms, times and track ends are
 * predictable. Preferences written by one screen are read back by a second screen opened on the
 * same host.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Audio450703 screen, opened from its launcher intent, played through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class Audio450703Test {
    private AppHost host;
    private Audio450703 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // The host keeps one instance per service class, so service here is the same AudioService
        // the screen binds.
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    private void open(int autoPlayTrack) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio450703.class);
        // A value of -1 leaves the AutoPlayTrack extra out, so the screen opens without starting a
        // track.
        if (autoPlayTrack >= 0) launch.putExtra("AutoPlayTrack", autoPlayTrack);
        screen = Robolectric.buildActivity(Audio450703.class, launch).setup().get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row showing the track at position, scrolled into view. */
    private View row(int position) {
        // Rows off screen have no view holder until the list lays out again; 50 ms of looper time
        // lets the scroll and layout run first.
        list().scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private boolean showsPause() {
        // Both conditions are checked, so a state that shows both buttons or neither fails.
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private String shared() {
        // Each call takes the next started activity, so every share must be read once and in
        // order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences prefs() {
        // This is the screen's settings file; the tests read REPEAT_MODE and PLAYLIST_MODE from
        // it.
        return host.app.getSharedPreferences(AppHost.P + ".AudioActivity", 0);
    }

    private void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void opensWithOneRowPerTrackAndNoTrack() {
        open(-1);
        assertEquals(screen.getString(R.string.Audio450703_activity_title), screen.getSupportActionBar().getTitle());
        AudioListAdapter rows = (AudioListAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) titles.add(rows.getItem(i).title);
        assertEquals(asList("Morning Tone", "Evening One", "Evening Two", "Live Radio"), titles);
        assertEquals("A short test tone", ((TextView) list().getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals("No track", text(R.id.track_title));
        assertFalse(showsPause());
    }

    @Test
    public void tapOnARowPlaysIt() {
        open(-1);
        tapRow(1);
        assertEquals("Evening One", text(R.id.track_title));
        assertTrue(showsPause());
        // The host's 5000 ms duration is 5 seconds, which the formatter writes as "0:05".
        assertEquals("0:05", text(R.id.time_total));
        // Two seconds of looper time let the position updates run, so both the bar and the elapsed
        // time move off zero.
        idle(2);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertNotEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackStartsOnceBound() {
        // The extra asks for row 2, which is playing once the opening run has bound the service.
        open(2);
        assertTrue(service.isPlaying());
        assertEquals("Evening Two", text(R.id.track_title));
    }

    @Test
    public void transportControlsActOnTheServiceOrTheList() {
        open(-1);
        // With nothing playing, next and prev only move along the list and leave the service
        // stopped; the four taps end on row 1, which play then starts.
        for (int id : new int[] {R.id.next, R.id.next, R.id.prev, R.id.next}) tap(id);
        assertTrue(service.isStopped());
        tap(R.id.play);
        assertEquals("Evening One", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Evening Two", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Evening One", text(R.id.track_title));
        tap(R.id.pause);
        assertTrue(service.isPaused() && !showsPause());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // With fromUser true the listener treats the change as a drag, so the service seeks to
        // 2000 ms and the elapsed time reads "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        tap(R.id.play);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 2000 && showsPause());

        // With repeat off, the end of the last track stops playback.
        tapRow(3);
        // Six seconds outlast the 5000 ms track, so its end is reached; with repeat off on the
        // last row, the player stops and the title is cleared.
        idle(6);
        assertTrue(service.isStopped() && !showsPause());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTintAndPersist() {
        open(-1);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat), shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The starting filter stands for repeat off, so each step compares against it.
        ColorFilter off = repeat.getColorFilter();
        String[] tips = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            // Only the third tap, back to OFF, brings the starting tint back.
            assertEquals(i == 2, off.equals(repeat.getColorFilter()));
        }
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // Choosing modes from the options menu persists them and changes the tint without a toast,
        // unlike the indicator taps.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        ColorFilter all = repeat.getColorFilter();
        assertNotEquals(off, all);

        // A second screen on the same host reads the saved modes back into the checked menu items
        // and the repeat tint.
        open(-1);
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(all, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shuffleRedrawsTheRowsSoATapPlaysTheRowShown() {
        open(-1);
        AudioListAdapter rows = (AudioListAdapter) list().getAdapter();
        AudioItem before = rows.getItem(1);
        // A shuffle can leave the same item at row 1, so the shuffle is repeated up to 50 times
        // until the object there differs.
        for (int i = 0; i < 50 && rows.getItem(1) == before; i++) menu(R.id.shuffle_mode_on);
        assertNotSame(before, rows.getItem(1));
        // Each drawn row must show the title the adapter now holds at its position.
        for (int i = 0; i < rows.getItemCount(); i++) {
            assertEquals(rows.getItem(i).title, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        tapRow(1);
        // Row 1, tapped after the shuffle, plays the adapter's current item at that position.
        assertEquals(rows.getItem(1).title, service.getCurrentItem().title);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToTheTrack() {
        open(-1);
        menu(R.id.share);
        // Before any track is chosen, the share text names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), shared());
        tap(R.id.next);
        // Tapping next with nothing playing still makes Morning Tone the track the share text
        // names.
        menu(R.id.share);
        assertEquals("Listening to Morning Tone", shared());
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Evening Two", shared());
        menu(R.id.stop);
        assertTrue(service.isStopped() && !showsPause());
        // After stop, the screen has no current track to jump to, so it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowContextMenuSharesThatTrack() {
        open(-1);
        AudioListAdapter rows = (AudioListAdapter) list().getAdapter();
        // The fields set here show how the share text is built: artist and year in brackets, album
        // alone, no brackets for Evening Two, which gets none of them here, and an address for the
        // live row.
        rows.getItem(0).artist = "Band";
        rows.getItem(0).year = "2001";
        rows.getItem(1).album = "Dusk";
        String[] texts = {"Morning Tone (Band, 2001)", "Evening One (Dusk)", "Evening Two", "Live Radio http://127.0.0.1:8000/"};
        for (int row = 0; row < 4; row++) {
            row(row).performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(rows.getItem(row).title, shadowOf(menu).getTitle().toString());
            ListAdapter items = menu.getListView().getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < items.getCount(); i++) names.add(items.getItem(i).toString());
            assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), names);
            // Item 4 is Share, the last of the five names checked above.
            shadowOf(menu).clickOnItem(4);
            host.run();
            assertEquals("Listening to " + texts[row], shared());
        }
    }
}
