package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * One track in the audio cache: its state, whether its file is downloaded, where that file is,
 * the download progress and the saved playback position.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();
	public CacheState state = CacheState.NONE;
	/** The downloaded flag. */
	public boolean isCached;
	/** Path of the cached file, "" when none was chosen. */
	public String fileName = "";
	/** Download progress in percent. */
	public int progress;
	/** Saved playback position in milliseconds. */
	public int position;

	/**
	 * The shared item returned for unknown tracks.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
