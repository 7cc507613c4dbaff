/*
 * Stand-in for the OMID measurement SDK, which can't be had here.
 */
package com.iab.omid.library.supershipjp1.adsession;

import java.net.URL;

/**
 * One verification script a session loads, with its vendor key and parameters.
 */
public final class VerificationScriptResource {

    public final String vendorKey;

    public final URL url;

    public final String parameters;

    public VerificationScriptResource(String vendorKey, URL url, String parameters) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }
}
