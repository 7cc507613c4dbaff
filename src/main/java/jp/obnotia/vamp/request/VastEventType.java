package jp.obnotia.vamp.request;

/**
 * Tracking events of a VAST ad. VastAd.trackEvent picks its tracker list by ordinal, so the
 * order is fixed: 1 START, 2 MIDPOINT, 3 FIRST_QUARTILE, 4 THIRD_QUARTILE, 5 COMPLETE.
 */
public enum VastEventType {
    CREATIVE_VIEW,
    START,
    MIDPOINT,
    FIRST_QUARTILE,
    THIRD_QUARTILE,
    COMPLETE,
}
