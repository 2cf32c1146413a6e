/*
 * Unlike the library's, the constructor takes no licence key and binds to no billing service, and
 * the handler gets no transaction details.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Play store's in-app billing, named after the billing library's BillingProcessor
 * (no registry here serves a billing library). It has only the members MainActivity calls and
 * always answers unpaid: isPurchased is false and purchase starts no purchase flow. No key,
 * setting, date or start changes that; only a test's own call to completePurchaseForTest makes it
 * report a purchase.
 */
public class BillingProcessor {

    /**
     * Told when the store reports a purchase.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId);
    }

    private final IBillingHandler handler;
    private final Set<String> purchased = new HashSet<>();

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /**
     * Returns whether a purchase flow started: there is no store here, so it never does.
     */
    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    /**
     * For tests only: the store reports that productId was bought.
     */
    public void completePurchaseForTest(String productId) {
        purchased.add(productId);
        if (handler != null) {
            handler.onProductPurchased(productId);
        }
    }
}
