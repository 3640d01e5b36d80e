package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * Callbacks of the audio cache.
 */
public interface CacheListener {
	/**
	 * Told each time an item's cache state is set.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}
}
