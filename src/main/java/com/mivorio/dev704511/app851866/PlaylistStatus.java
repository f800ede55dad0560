/*
 * Lists the stages of a playlist request: the load, expand and save steps each have an in-progress
 * constant followed by their end states.
 */
package com.mivorio.dev704511.app851866;

/**
 * State of a playlist manager's last request. The managers store it by name in their preferences
 * and broadcast the name, so the constants must never be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
