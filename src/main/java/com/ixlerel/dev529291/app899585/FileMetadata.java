package com.ixlerel.dev529291.app899585;

/**
 * The tags of an audio file.
 */
public class FileMetadata {
	/**
	 * The title tag, or else the file's name.
	 */
	public String displayTitle;
	public String artist;
	public String album;
	/**
	 * 0 when unknown.
	 */
	public int year;
}
