package net.mivorio.dev260045.app480537;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences and sent
 * by name in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant breaks names already saved in preferences or sent in broadcasts.
     */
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
