/*
 * Only onAdClosed exists here, unlike the SDK's.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener (no registry here serves the ads SDK). The app only
 * overrides onAdClosed, which this stand-in never calls since no ad is ever shown.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
