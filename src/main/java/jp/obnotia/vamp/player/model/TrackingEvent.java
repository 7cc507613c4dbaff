package jp.obnotia.vamp.player.model;

/**
 * Player events with tracking URLs. toString gives the VAST event name, which keys
 * VideoAd's tracking events.
 */
public enum TrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume");

    private final String vastName;

    TrackingEvent(String vastName) {
        this.vastName = vastName;
    }

    @Override
    public String toString() {
        return vastName;
    }
}
