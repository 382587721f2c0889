/*
 * Plain holder of a stream's status numbers and current song title, filled field by field; empty()
 * returns one shared instance.
 */
package com.ixlerel.dev529291.app899585;

/**
 * A live stream's status as its server's status page gives it.
 */
public class StreamMetadata {
	/**
	 * Shared by every empty() caller, so writing its fields changes them for all of them.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/**
	 * Not 0 while the stream is on the air.
	 */
	public int onlineStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;
	String songTitle = "";

	/**
	 * The one status that says nothing is known.
	 */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
