package com.ixlerel.dev529291.app899585;

/**
 * Stand-in for the ad service that fills the players' content ad space (R.id.contentAdLayout). No ad
 * network is reached here: the ad space stays empty.
 */
public final class AdController {
	private AdController() {
	}

	/**
	 * Asks for a content ad once the screen's layout is ready.
	 */
	public static void loadContentAd() {
	}

	/**
	 * Told that the screen comes back to the front.
	 */
	public static void onRestart() {
	}
}
