package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** Setting a track as ringtone, notification or alarm sound from Audio450703's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final List<String> sent = new ArrayList<>();
    private Application app;
    private Audio450703 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio450703.class).setup().get();
        runServices(); // loads and expands the playlist
    }

    /** Runs the started playlist-manager and ringtone jobs; true when a ringtone job ran. */
    private boolean runServices() {
        boolean ringtone = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
                ringtone = true;
            } else if (name.equals(Audio450703_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio450703_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ringtone;
    }

    /** The row's context-menu item of the group, null when the menu has none. */
    private MenuItem item(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private void setCanWriteSettings(boolean can) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachItemSetsTheDefaultOfItsType() {
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int g = 1; g <= 3; g++) {
            assertNull(sound(types[g - 1]));
            assertTrue(activity.onContextItemSelected(item(0, g)));
            assertTrue(runServices());
            Uri uri = sound(types[g - 1]);
            assertTrue(uri.toString().startsWith("content://media/external/audio/media/"));
            assertEquals(1, Environment.getExternalStoragePublicDirectory(dirs[g - 1]).list().length);
        }
        assertEquals(3, sent.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(2));
    }

    @Test
    public void storagePermissionGrantFinishesTheJob() {
        shadowOf(app).denyPermissions(STORAGE);
        String[] perms = {STORAGE};
        activity.onContextItemSelected(item(0, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(perms, request.requestedPermissions);
        activity.onRequestPermissionsResult(3, perms, new int[]{-1});
        assertFalse(runServices());
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        activity.onContextItemSelected(item(0, 3));
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, perms, new int[]{0});
        assertTrue(runServices());
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), sent);
    }

    @Test
    public void writeSettingsGoesThroughTheSystemScreen() {
        setCanWriteSettings(false);
        for (boolean granted : new boolean[]{false, true}) {
            activity.onContextItemSelected(item(0, 2));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(50, started.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
            setCanWriteSettings(granted);
            activity.onActivityResult(50, 0, null);
            assertEquals(granted, runServices());
            if (!granted) {
                // The pending request is gone: a later grant starts nothing.
                setCanWriteSettings(true);
                activity.onActivityResult(50, 0, null);
                assertFalse(runServices());
                assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
                setCanWriteSettings(false);
            }
        }
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefused() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        int live = 0;
        while (!adapter.getItem(live).source.isLiveStream()) live++;
        activity.onContextItemSelected(item(live, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        MenuItem ringtone = item(0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(runServices());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void uncopyableTrackSendsErrorAndKeepsDefault() {
        activity.onContextItemSelected(item(0, 1));
        runServices();
        Uri before = sound(RingtoneManager.TYPE_RINGTONE);
        assertNotNull(before);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", null, "missing.mp3", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio450703")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        assertTrue(runServices());
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), sent);
        assertEquals(before, sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list().length);
    }
}
