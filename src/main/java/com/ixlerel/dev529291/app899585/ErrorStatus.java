/*
 * Names the loading, expanding and saving stages of a playlist manager, plus their outcomes.
 */
package com.ixlerel.dev529291.app899585;

/**
 * What a playlist manager is doing or last did; kept by name in its preferences and sent in its broadcasts.
 */
public enum ErrorStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
