/*
 * Exposes the status-change callback of the audio cache that AudioCacheMap calls.
 */
package com.ixlerel.dev529291.app899585;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi {
	/**
	 * Told of every status change of a cached item, with the item's key (its URL).
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
