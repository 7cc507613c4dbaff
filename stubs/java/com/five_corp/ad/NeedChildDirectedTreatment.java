/*
 * Stand-in for the FIVE ad SDK (com.five_corp.ad), which can't be had here. Only what FIVEMediation reaches by
 * reflection, written from its calls.
 */
package com.five_corp.ad;

public enum NeedChildDirectedTreatment {
    TRUE, FALSE
}
