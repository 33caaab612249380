/*
 * Stand-in for Google Play's in-app billing (a billing service, not rebuilt). Every purchase
 * answers unpaid; only a test's own call to setPaid may make it answer otherwise.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

public final class Billing {
    private static boolean paid;

    public interface Listener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    private Billing() { }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void purchase(final String sku, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, paid);
            }
        });
    }
}
