/*
 * Checks external storage and network state before the audio cache is read from or downloaded
 * into.
 */
package com.ixlerel.dev529291.app899585;

import android.os.Environment;

/**
 * Whether the audio cache can be used now.
 */
public final class DeviceStatus {
	private DeviceStatus() {
	}

	/**
	 * The external storage that holds the cached files can be read.
	 */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * A download may start now.
	 */
	public static boolean canDownload() {
		// Needs storage mounted writable, while isStorageReadable also accepts read-only, and
		// needs a live network interface as well.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && NetworkUtils.isAvailable();
	}
}
