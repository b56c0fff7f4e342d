/*
 * Progress and outcome of loading, expanding and saving a playlist, kept by name.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * State of a playlist manager, stored by name in its preferences.
 */
public enum PlaylistManagerStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, SAVED, EXPANDED,
	CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
