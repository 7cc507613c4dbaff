/*
 * Holds a fixed retry wait; createDefault gives 1000*60*60*24 = 86,400,000 ms, one day.
 */
package jp.obnotia.vamp.device;

public class RetryInterval {
    private long intervalMillis = 0L;

    public static RetryInterval createDefault() {
        RetryInterval retryInterval = new RetryInterval();
        retryInterval.intervalMillis = 1000 * 60 * 60 * 24;
        return retryInterval;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }
}
