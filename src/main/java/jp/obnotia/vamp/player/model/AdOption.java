package jp.obnotia.vamp.player.model;

import android.text.TextUtils;

import java.io.Serializable;

public class AdOption implements Serializable {

    private boolean skippable;
    private String label;
    private String description;
    /**
     * Level is kept within 1 to 5. Out-of-range input such as 0 or 6 becomes 2.
     */
    private int level = 2;

    public AdOption(boolean skippable, String label, String description, int level) {
        this.skippable = skippable;
        this.label = label;
        this.description = description;
        if (1 <= level && level <= 5) {
            this.level = level;
        } else {
            this.level = 2;
        }
    }

    /**
     * level of AdOption
     *
     * @return level
     */
    public int getLevel() {
        return level;
    }

    /**
     * label of AdOption
     *
     * @return label
     */
    public String getLabel() {
        // May return null, unlike getDescription.
        return label;
    }

    /**
     * description of AdOption
     *
     * @return description
     */
    public String getDescription() {
        // Never null; both null and empty give "".
        return (!TextUtils.isEmpty(description)) ? description : "";
    }

    /**
     * Skippable?
     *
     * @return true when can be skippable
     */
    public boolean isSkippable() {
        return skippable;
    }
}
