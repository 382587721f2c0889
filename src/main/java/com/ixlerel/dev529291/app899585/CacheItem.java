/*
 * Holds the state of one cached audio entry as plain public fields, and copy gives a separate item
 * that later changes to either side don't reach.
 */
package com.ixlerel.dev529291.app899585;

/**
 * One entry of the audio cache: a URL, the file it is cached in, and its state.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Starts as the empty string rather than null, like path and fileName, so callers can compare
	 * it without a null check.
	 */
	public String key = "";
	/**
	 * The cached file's absolute path, and its name alone.
	 */
	public String path = "";
	public String fileName = "";
	public boolean cached;
	public CacheStatus status = CacheStatus.NONE;
	public int trackNumber;
	/**
	 * Where playback of the track resumes, in milliseconds.
	 */
	public int playbackPosition;

	/**
	 * An item that is in no cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies field by field; strings and the enum are immutable, so the copy shares nothing that
	 * can change.
	 */
	CacheItem copy() {
		CacheItem copy = new CacheItem();
		copy.key = key;
		copy.path = path;
		copy.fileName = fileName;
		copy.cached = cached;
		copy.status = status;
		copy.trackNumber = trackNumber;
		copy.playbackPosition = playbackPosition;
		return copy;
	}
}
