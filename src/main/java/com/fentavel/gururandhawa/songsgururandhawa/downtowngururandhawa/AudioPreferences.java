package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.os.Environment;

/**
 * Audio cache settings.
 */
public final class AudioPreferences {
	/** Whether downloaded tracks are kept and played from the cache. */
	static boolean cachingEnabled = true;
	/** Whether queued tracks are downloaded without being asked. */
	static boolean autoDownloadEnabled = false;

	private AudioPreferences() {
	}

	/**
	 * True when external storage, where the cache directory is, is mounted writable.
	 */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
