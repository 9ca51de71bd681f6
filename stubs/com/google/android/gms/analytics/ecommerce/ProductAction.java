// Stand-in for Google Analytics' enhanced-ecommerce ProductAction.
package com.google.android.gms.analytics.ecommerce;

/**
 * toString joins action and transaction id, such as purchase T1, for HitBuilders to store.
 */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public String toString() {
        return action + " " + transactionId;
    }
}
