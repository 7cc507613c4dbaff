package jp.obnotia.vamp;

/**
 * A placement's frequency cap as it stands: whether it is capped, the impressions counted in the
 * current window, the limits (impressions, and minutes for the window) and the seconds left in
 * the window.
 */
public class VAMPFrequencyCappedStatus {

    private final boolean capped;
    private final int impressions;
    private final int impressionLimit;
    private final int timeLimit;
    private final int remainingTime;

    VAMPFrequencyCappedStatus(boolean capped, int impressions, int impressionLimit, int timeLimit,
                              int remainingTime) {
        this.capped = capped;
        this.impressions = impressions;
        this.impressionLimit = impressionLimit;
        this.timeLimit = timeLimit;
        this.remainingTime = remainingTime;
    }

    public boolean isCapped() {
        return capped;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getRemainingTime() {
        return remainingTime;
    }
}
