// Stand-in for anjlab's android-inapp-billing-v3 TransactionDetails: the stand-in BillingProcessor never makes one.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
    /** orderId */
    public final String b;

    public TransactionDetails(String orderId) {
        this.b = orderId;
    }

    @Override
    public String toString() {
        return "TransactionDetails{orderId=" + b + "}";
    }
}
