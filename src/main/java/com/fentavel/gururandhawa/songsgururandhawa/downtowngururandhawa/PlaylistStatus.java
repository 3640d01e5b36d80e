package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/**
 * The state of a playlist manager's last job, stored by name in its shared preferences and sent
 * with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
