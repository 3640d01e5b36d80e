package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService.mapFor(FILENAME) to that file in the app's files directory
 * and answers SAVED, ERROR, or CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started as foreground services: each start shows this
	 * notification on the cache's channel until the service is done.
	 */
	static void enterForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheMap.EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.mapFor(fileName);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				map.write(getFileStreamPath(fileName));
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheMap.EXTRA + "FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
