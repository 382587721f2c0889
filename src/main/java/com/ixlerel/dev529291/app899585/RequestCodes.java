/*
 * Gives each caller a distinct PendingIntent request code from one shared atomic counter.
 */
package com.ixlerel.dev529291.app899585;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match each other.
 */
public final class RequestCodes {
	/**
	 * Starts at 100, so the first next() returns 101.
	 */
	private static final AtomicInteger last = new AtomicInteger(100);

	private RequestCodes() {
	}

	/**
	 * A code no earlier call gave.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
