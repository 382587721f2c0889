/*
 * Formats a playback time in milliseconds as a clock string, dropping the fraction of a second.
 */
package com.ixlerel.dev529291.app899585;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * m:ss, or h:mm:ss from an hour on; a negative time is 0:00.
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			// For example 3723000 ms is 3723 s, giving 1:02:03.
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
