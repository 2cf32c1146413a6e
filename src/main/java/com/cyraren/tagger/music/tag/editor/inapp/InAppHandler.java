/*
 * Tracks whether the premium item is owned and tells registered listeners when an inventory query
 * or a purchase finishes. The two callback objects are handed to the billing helper elsewhere;
 * each returns early when the shared static mHelper is null, and on success updates mIsPremium and
 * then notifies every Listener in list order. Both paths pass purchases through
 * verifyDeveloperPayload, which accepts every purchase.
 */
package com.cyraren.tagger.music.tag.editor.inapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InAppHandler {

    private static IabHelper mHelper;
    private static IabBroadcastReceiver mBroadcastReceiver;

    private List<Listener> listeners;

    // Request code for purchase flows
    static final int RC_REQUEST = 10001;

    // PRODUCT & SUBSCRIPTION IDS
    static final String SKU_PREMIUM = "premium";

    /**
     * Starts as true, so the handler counts as premium until a successful inventory query
     * overwrites it.
     */
    private boolean mIsPremium = true;

    public InAppHandler(Context c) {
        listeners = new ArrayList<>();

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query notifies no listener and keeps the current mIsPremium value.
                return;
            }

            // Check whether the premium item is owned
            Purchase premium = inventory.getPurchase(SKU_PREMIUM);
            // Premium only when the item is in the inventory and its payload check passes.
            mIsPremium = (premium != null && verifyDeveloperPayload(premium));

            for(Listener l : listeners)
            l.onQueryInventoryFinished();

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            // Purchases of any other SKU change nothing and notify no listener.
            if (purchase.getSku().equals(SKU_PREMIUM)) {

                mIsPremium = true;

                for(Listener l : listeners)
                    l.onIabPurchaseFinished();
            }
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    public interface Listener {
        void onQueryInventoryFinished();

        void onIabPurchaseFinished();
    }
}
