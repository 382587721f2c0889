/*
 * Repeats a toggle on the main thread every half second: start posts the first run one period
 * later, each run posts itself again, and stop clears the pending run.
 */
package com.ixlerel.dev529291.app899585;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second while started.
 */
public class BlinkController {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	/**
	 * Stops a second start from posting a second chain of runs, which would double the rate; stop
	 * clears it.
	 */
	private boolean running;

	public BlinkController(final Runnable toggle) {
		blink = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(blink, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(blink);
	}
}
