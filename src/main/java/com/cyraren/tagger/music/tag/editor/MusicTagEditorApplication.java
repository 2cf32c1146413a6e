/*
 * Creates, when the application starts, one Volley request queue, the application context and an
 * interstitial ad, and keeps them in static fields for the rest of the process. showInterstitialAd
 * counts its calls and shows the ad only on a call that finds the counter at 4 while the ad has
 * finished loading. When a shown ad is closed, the listener puts a new, loading instance in its
 * place, so a later fifth call can show an ad again.
 */
package com.cyraren.tagger.music.tag.editor;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the process-wide request queue, application context and interstitial ad. All are static
 * and stay null until onCreate runs.
 */
public class MusicTagEditorApplication extends android.app.Application {

    public static RequestQueue requestQueue;
    public static Context context;
    /**
     * Replaced by a new instance after each close. showInterstitialAd reads whichever instance is
     * current.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Trace from 0: calls one to four see 0 to 3 and show nothing. The fifth call sees 4, may show
     * an ad, and resets the counter to 0.
     */
    private static int adCounter;

    public static Context getContext() {
        return context;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static void showInterstitialAd() {
        try {
            // The counter advances on every call, even when no ad is loaded, so a call that lands
            // on 4 with no ready ad is simply skipped.
            if (adCounter == 4) {
                // Null until onCreate runs, so calls made before that only advance the counter.
                if (mInterstitialAd != null) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            }
        } finally {
            //Counter cycles through 0..4, so an ad is shown on every fifth call
            adCounter++;
            if (adCounter > 4) adCounter = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
        context = getApplicationContext();

        AdRequest request = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_banner_ad_unit_id));
        mInterstitialAd.loadAd(request);
        // The listener is set on every new instance, so each closed ad leads to the next load.
        mInterstitialAd.setAdListener(mInterstitialAdListener);
    }

    /**
     * A shown interstitial is not shown again, so closing one builds and loads a fresh instance
     * with this same listener.
     */
    private AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest request = new AdRequest.Builder().build();
            // Built with the static application context that onCreate stored.
            mInterstitialAd = new InterstitialAd(getContext());
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_banner_ad_unit_id));
            mInterstitialAd.loadAd(request);
            mInterstitialAd.setAdListener(mInterstitialAdListener);
        }
    };
}
