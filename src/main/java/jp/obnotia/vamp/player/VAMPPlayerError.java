package jp.obnotia.vamp.player;

/**
 * Why the player failed. Sent as a Serializable extra in the player's broadcasts.
 */
public enum VAMPPlayerError {
    UNSPECIFIED,
    UNKNOWN,
    SETTING_ERROR,
    NEED_CONNECTION,
    SERVER_ERROR,
    FILE_NOT_FOUND,
    CACHE_SERVICE_ERROR,
}
