package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map if there is one, else in the file itself.
 * It answers SAVED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheMap.EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheMap.EXTRA + "KEY");
		File file = getFileStreamPath(fileName);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.mapFor(fileName);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra(AudioCacheMap.EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
