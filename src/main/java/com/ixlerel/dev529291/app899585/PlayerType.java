/*
 * Has a single value, so every player streams its tracks.
 */
package com.ixlerel.dev529291.app899585;

/**
 * How a player plays its tracks; sent to AudioService as the PLAYER_TYPE extra by ordinal.
 */
public enum PlayerType {
	STREAM
}
