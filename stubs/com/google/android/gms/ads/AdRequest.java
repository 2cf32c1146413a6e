/*
 * This Builder accepts no settings, unlike the SDK's.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdRequest (no registry here serves the ads SDK): an empty request.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
