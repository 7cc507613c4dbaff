/*
 * Holds the AR session settings that ArEndCard sends to ARActivity as an intent extra. The
 * constructor fills in the defaults: horizontal plane finding, augmented images and light
 * estimation off, updates from the latest camera image, fixed tracking and plane anchors.
 */
package jp.obnotia.vamp.ar;

import java.io.Serializable;

/**
 * It is Serializable so it can travel as an intent extra, and every field is an enum, which Java
 * serializes by name.
 */
public class ArConfiguration implements Serializable {

    public enum AnchorType {
        Plane,
        Point,
    }

    public enum TrackingMode {
        AUTO,
        FIXED,
    }

    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE,
    }

    public enum LightEstimationMode {
        AMBIENT_INTENSITY,
        DISABLED,
    }

    public enum FeatureMode {
        DISABLED,
        ENABLED,
    }

    public enum PlaneFindingMode {
        DISABLED,
        HORIZONTAL,
        HORIZONTAL_AND_VERTICAL,
        VERTICAL,
    }

    private PlaneFindingMode planeFindingMode;
    private FeatureMode augmentedImageMode;
    private LightEstimationMode lightEstimationMode;
    private UpdateMode updateMode;
    private TrackingMode trackingMode;
    private AnchorType anchorType;

    public ArConfiguration() {
        planeFindingMode = PlaneFindingMode.HORIZONTAL;
        augmentedImageMode = FeatureMode.DISABLED;
        lightEstimationMode = LightEstimationMode.DISABLED;
        updateMode = UpdateMode.LATEST_CAMERA_IMAGE;
        trackingMode = TrackingMode.FIXED;
        anchorType = AnchorType.Plane;
    }
}
