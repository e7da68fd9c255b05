package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * Status of a playlist manager's last job. The names are stored in preferences and read back
 * with valueOf, so never rename them.
 */
public enum PlaylistStatus {
    /**
     * Grouped by job: loading, expanding, saving. UNKNOWN is for when no job has run.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
