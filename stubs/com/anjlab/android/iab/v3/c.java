// Stand-in for anjlab's android-inapp-billing-v3 BillingProcessor (obfuscated as c): answers unpaid. The store is never available, nothing is owned, bought or consumed, and no callback is sent.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class c {
    private static final String TAG = "BillingProcessor";

    /** IBillingHandler. */
    public interface a_2 {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** isIabServiceAvailable: no store can be bound. */
    public static boolean a(Context context) {
        return false;
    }

    // Like the library when the store service can't be bound: no onBillingInitialized follows.
    public c(Context context, String licenseKey, a_2 handler) {
        Log.d(TAG, "billing service not available");
    }

    /** release */
    public void c() {
    }

    /** getPurchaseListingDetails */
    public SkuDetails d(String productId) {
        return null;
    }

    /** loadOwnedPurchasesFromGoogle */
    public boolean e() {
        return false;
    }

    /** purchase */
    public boolean a(Activity activity, String productId) {
        Log.d(TAG, "purchase of " + productId + ": billing unavailable");
        return false;
    }

    /** isValidTransactionDetails */
    public boolean a(TransactionDetails details) {
        return false;
    }

    /** consumePurchase */
    public boolean c(String productId) {
        return false;
    }

    /** isPurchased */
    public boolean a(String productId) {
        return false;
    }

    /** handleActivityResult */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
