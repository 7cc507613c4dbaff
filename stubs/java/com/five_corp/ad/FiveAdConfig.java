/*
 * Stand-in for the FIVE ad SDK (com.five_corp.ad), which can't be had here. Only what FIVEMediation reaches by
 * reflection, written from its calls.
 */
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {

    public final String appId;
    public EnumSet<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest;
    public FiveAdAgeRating fiveAdAgeRating;
    public NeedGdprNonPersonalizedAdsTreatment needGdprNonPersonalizedAdsTreatment;
    public NeedChildDirectedTreatment needChildDirectedTreatment;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }

    public FiveAdAgeRating getFiveAdAgeRating() {
        return fiveAdAgeRating;
    }

    public NeedGdprNonPersonalizedAdsTreatment getNeedGdprNonPersonalizedAdsTreatment() {
        return needGdprNonPersonalizedAdsTreatment;
    }

    public NeedChildDirectedTreatment getNeedChildDirectedTreatment() {
        return needChildDirectedTreatment;
    }
}
