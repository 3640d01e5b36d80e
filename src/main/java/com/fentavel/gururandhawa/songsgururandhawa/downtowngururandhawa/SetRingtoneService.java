package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, a local
 * file or a web track read from its URL) into the matching public folder of external storage,
 * adds it to MediaStore flagged as that kind of sound and sets it as the default of that type.
 * From API 29 MediaStore creates the file (RELATIVE_PATH) and the track is written through it;
 * before, the file is written directly and added by its DATA path. Reports RINGTONE_SET or ERROR
 * as a local broadcast; on failure no copy is left and no default changes.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = ERROR;
        try {
            setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Could not set the sound", e);
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory, flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // An asset lives at folder + "/" + uri (the uri alone without a folder); a file's uri is its path.
        String source = item.isAsset() && folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        String name = new File(source).getName();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        File file = null;
        // The source is opened first, so a track that cannot be read changes nothing.
        try (InputStream in = item.hasWebUri() ? new URL(item.uri).openStream()
                : item.isAsset() ? getAssets().open(source) : new FileInputStream(source)) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
                values.put(flag, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the public folder and opens it for us.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getPath());
                    // A row left by an earlier copy of the same file is replaced.
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                }
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                if (file != null) {
                    file.delete();
                }
                throw e;
            }
        }
    }
}
