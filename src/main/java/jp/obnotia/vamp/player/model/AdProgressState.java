package jp.obnotia.vamp.player.model;

/**
 * How far an ad has played. Callers compare states with compareTo, so the declaration order is
 * the playback order.
 */
public enum AdProgressState {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
}
