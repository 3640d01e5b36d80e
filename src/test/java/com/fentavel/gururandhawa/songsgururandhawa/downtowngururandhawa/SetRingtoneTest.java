/*
 * Checks that each context-menu choice of Audio450703 makes the chosen track the default ringtone,
 * notification or alarm sound, through SetRingtoneService. Each check reads the default URI back
 * from RingtoneManager, follows it into the media provider, and compares it with the local
 * broadcast actions recorded in sent. setUp prepares the state every test starts from: external
 * storage mounted, storage permission granted, the receiver registered, and the playlist loaded.
 * Each step that queues work is followed by host.run() before anything is asserted. The permission
 * and write-settings tests answer the system's requests by hand, and the order of grant and answer
 * matters there.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Setting a track as ringtone, notification or alarm sound from Audio450703's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Granted in setUp and denied per test; answerStorageRequest reports it back as the single
     * requested permission.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Actions of every RINGTONE_SET or ERROR broadcast in order of arrival, so tests can assert
     * both the outcome and how many times the service answered.
     */
    private final List<String> sent = new ArrayList<>();
    private Application app;
    private AppHost host;
    private Audio450703 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        app = host.app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // One filter carries both actions. Adding the default category still lets broadcasts
        // without a category match, and also admits those that carry it.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        // setup() takes the activity through create, start and resume to a visible screen, so its
        // list and menus exist before host.run().
        activity = Robolectric.buildActivity(Audio450703.class).setup().get();
        host.run(); // loads and expands the playlist
    }

    /** The row's context-menu item of the group, null when the menu has none. */
    private MenuItem item(int row, int group) {
        // A new menu is built on each call, so it reflects the current state, for example after
        // telephony is switched off.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group. In these tests groups 1, 2 and 3 choose
            // ringtone, notification and alarm.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private Uri sound(int type) {
        // Null until a default of this type has been set, which lets each test prove that its own
        // step set it.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private void setCanWriteSettings(boolean can) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachItemSetsTheDefaultOfItsType() throws Exception {
        // dirs and flags are indexed by group minus one, so dirs[0] and flags[0] belong to the
        // ringtone.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        AudioItem track = adapter().getItem(0);
        byte[] bytes = app.getAssets().open("Audio450703/" + track.uri).readAllBytes();
        for (int g = 1; g <= 3; g++) {
            // Groups 1 and 2 already equal TYPE_RINGTONE (1) and TYPE_NOTIFICATION (2). Group 3
            // must map to TYPE_ALARM, which is 4.
            int type = g == 3 ? RingtoneManager.TYPE_ALARM : g;
            assertNull(sound(type));
            assertTrue(activity.onContextItemSelected(item(0, g)));
            // Lets the service finish the copy and store the default before it is read back.
            host.run();
            Uri uri = sound(type);
            try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE, flags[g - 1]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The copy has to land in the public directory of its own type, for example Alarms
                // for group 3.
                assertTrue(c.getString(0).contains("/" + dirs[g - 1] + "/"));
                // The file is a byte-for-byte copy of the asset.
                assertArrayEquals(bytes, Files.readAllBytes(Paths.get(c.getString(0))));
                assertEquals(track.title, c.getString(1));
                // Only this type's flag column is checked, and it must be 1.
                assertEquals(1, c.getInt(2));
            }
        }
        // Three successes and no ERROR, one for each group.
        assertEquals(Collections.nCopies(3, SetRingtoneService.RINGTONE_SET), sent);
    }

    @Test
    public void webTrackIsReadFromItsUrlAndA404ChangesNothing() throws Exception {
        byte[] bytes = app.getAssets().open("Audio450703/evening_one.mp3").readAllBytes();
        // Port 0 lets the system choose a free loopback port, which is read back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            // Any path other than /song.mp3 gets a 404. A length of -1 sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            if (found) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        AudioItem track = adapter().getItem(0);
        // A WEB source makes the service download from the URL instead of opening the asset.
        track.source = AudioItem.Source.WEB;
        try {
            // The 404 runs first. The null check before the second pass proves the failed download
            // left the alarm default unset.
            for (String file : new String[]{"gone.mp3", "song.mp3"}) {
                track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
                assertNull(sound(RingtoneManager.TYPE_ALARM));
                activity.onContextItemSelected(item(0, 3));
                host.run();
            }
        } finally {
            // Stops immediately, even if an assertion failed inside the loop.
            server.stop(0);
        }
        assertEquals(List.of(SetRingtoneService.ERROR, SetRingtoneService.RINGTONE_SET), sent);
        try (Cursor c = app.getContentResolver().query(sound(RingtoneManager.TYPE_ALARM), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(bytes, Files.readAllBytes(Paths.get(c.getString(0))));
        }
        // The 404 left no row behind.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Exactly one audio row is left, the one from song.mp3.
            assertEquals(1, c.getCount());
        }
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerStorageRequest(int result) {
        // The permission request is the next activity started for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode); // the alarm group
        // -1 is RESULT_OK. For each permission, 0 means granted and -1 means denied, as
        // PackageManager defines them.
        shadowOf(activity).receiveResult(request.intent, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.run();
    }

    @Test
    public void storagePermissionGrantFinishesTheJob() {
        shadowOf(app).denyPermissions(STORAGE);
        activity.onContextItemSelected(item(0, 3));
        // A denied answer leaves the alarm default unset and sends no broadcast.
        answerStorageRequest(-1);
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        activity.onContextItemSelected(item(0, 3));
        // The grant comes before the answer, so the permission is already held when the activity
        // checks it on the result.
        shadowOf(app).grantPermissions(STORAGE);
        answerStorageRequest(0);
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        // Only one broadcast arrives, so the denied first attempt sent nothing.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), sent);
    }

    @Test
    public void writeSettingsGoesThroughTheSystemScreen() {
        setCanWriteSettings(false);
        for (boolean granted : new boolean[]{false, true}) {
            // Group 2 (notification) with write settings refused shows a dialog first. Its
            // positive button leads to the system screen.
            activity.onContextItemSelected(item(0, 2));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Request code 50 is also the code fed back through onActivityResult below, so the
            // activity can match the answer to the pending request.
            assertEquals(50, started.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
            setCanWriteSettings(granted);
            // The result code 0 is passed, and the outcome depends only on the app op state set
            // just before.
            activity.onActivityResult(50, 0, null);
            host.run();
            if (!granted) {
                // The pending request is gone: a later grant starts nothing.
                setCanWriteSettings(true);
                activity.onActivityResult(50, 0, null);
                host.run();
                assertTrue(sent.isEmpty());
                // Restores the refusal so the second pass goes through the dialog again.
                setCanWriteSettings(false);
            }
        }
        // Only the granted pass can have set this default.
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefused() {
        int live = 0;
        while (!adapter().getItem(live).source.isLiveStream()) live++;
        activity.onContextItemSelected(item(live, 2));
        // A live stream is refused with a toast naming the sound type that was chosen.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // The item is taken while a phone type exists, because the menu drops it afterwards, as
        // the next assertion shows.
        MenuItem ringtone = item(0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        // Selecting the retained item anyway is still refused, with the wifi toast.
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Nothing refused above queued work, so running the host produces no broadcast.
        host.run();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void uncopyableTrackSendsErrorAndKeepsDefault() {
        // A first successful set gives a default to compare against later.
        activity.onContextItemSelected(item(0, 1));
        host.run();
        Uri before = sound(RingtoneManager.TYPE_RINGTONE);
        assertNotNull(before);
        // The service is started directly with an asset that does not exist, so copying fails
        // inside the service rather than in the activity.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", null, "missing.mp3", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio450703")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        host.run();
        // The successful set comes first, then the ERROR for the missing asset.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), sent);
        assertEquals(before, sound(RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the first set's row exists, so the failed copy inserted nothing.
            assertEquals(1, c.getCount());
        }
    }
}
