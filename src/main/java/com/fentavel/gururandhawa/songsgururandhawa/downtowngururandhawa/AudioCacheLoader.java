package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file named by FILENAME from the app's files directory, registers its map with
 * AudioCacheService.putMap and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheMap.EXTRA + "FILENAME");
		File file = getFileStreamPath(fileName);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.putMap(fileName, AudioCacheMap.read(file));
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheMap.EXTRA + "FILENAME", fileName);
		reply.putExtra(AudioCacheMap.EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(AudioCacheMap.EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
