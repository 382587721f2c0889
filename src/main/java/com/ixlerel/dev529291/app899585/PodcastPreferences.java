/*
 * Always gives the streaming player type, whatever the context.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Tracks and podcast episodes are streamed; there is no other player type to choose.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
