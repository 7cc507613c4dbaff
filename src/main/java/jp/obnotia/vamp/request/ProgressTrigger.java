/*
 * Holds a named trigger tied to a URL that fires once elapsed time or progress reaches a threshold
 * parsed from its text.
 */
package jp.obnotia.vamp.request;

import java.net.URL;

import jp.obnotia.vamp.util.CommonUtils;
import jp.obnotia.vamp.util.ProgressParser;

public class ProgressTrigger {
    private String name;             // Name of the trigger.
    private String progressText;     // Raw progress text.
    private URL url;                 // Related URL.

    private long minTime;      // Elapsed time threshold, -1 if not set.
    private float minProgress; // Progress rate threshold, -1 if not set.

    private boolean cancelled;

    public ProgressTrigger(String name, URL url, String progressText) {
        this.name = name;
        this.url = url;

        this.progressText = progressText;
        this.minTime = -1;
        this.minProgress = -1;

        // If ProgressParser accepts the text as both forms, both thresholds are set; a parse error
        // is logged and leaves the rest at -1.
        if (!ProgressParser.isEmpty(progressText)) {
            try {
                if (ProgressParser.isInteger(progressText)) {
                    minTime = ProgressParser.parseInteger(progressText);
                }
                if (ProgressParser.isPercentage(progressText)) {
                    // Example: "25%" gives minProgress 25.0, so progressRate is compared on the
                    // same 0–100 scale, not as a fraction.
                    minProgress = Float.parseFloat(progressText.replace("%", ""));
                }
            } catch(Exception e) {
                CommonUtils.logDebug("progress parse error");
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }


    /**
     * Either threshold alone fires it, so minTime 5000 fires at elapsedMillis 5000; with both at
     * -1 it never fires. Cancellation isn't checked here.
     */
    public boolean shouldTrigger(long elapsedMillis, float progressRate) {
        if ((minTime != -1) && (elapsedMillis >= minTime)) {
            return true;
        }

        if ((minProgress != -1) && (progressRate >= minProgress)) {
            return true;
        }

        return false;
    }

    public String getName() {
        return name;
    }

    public String getProgressText() { return progressText;  }

    public URL getUrl() {
        return url;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
