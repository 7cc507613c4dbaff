package jp.obnotia.vamp;

/**
 * A placement's frequency cap: at most impressionLimit impressions within timeLimit minutes. The
 * window starts at startTime, the time of its first impression.
 */
class FrequencyCap {

    private int impressionLimit;
    private int timeLimit;
    private int impressions;
    private long startTime;

    /**
     * Only a cap with both limits set counts.
     */
    boolean isEnabled() {
        return impressionLimit > 0 && timeLimit > 0;
    }

    /**
     * Capped once the impressions reach the limit while the window still runs.
     */
    boolean isCapped() {
        return isEnabled() && impressions >= impressionLimit && getRemainingTime() > 0;
    }

    /**
     * Seconds left in the window, 0 or less once it has passed or before it has started.
     */
    int getRemainingTime() {
        if (startTime <= 0) {
            return 0;
        }
        long end = startTime + timeLimit * 60L * 1000L;
        return (int) Math.ceil((end - System.currentTimeMillis()) / 1000.0);
    }

    int getImpressionLimit() {
        return impressionLimit;
    }

    void setImpressionLimit(int impressionLimit) {
        this.impressionLimit = impressionLimit;
    }

    int getTimeLimit() {
        return timeLimit;
    }

    void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    int getImpressions() {
        return impressions;
    }

    void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
