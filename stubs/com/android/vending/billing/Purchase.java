// Stand-in for the Play in-app billing v3 helper's purchase record (TrivialDrive Purchase).
package com.android.vending.billing;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String originalJson;

    /**
     * Takes fields directly; TrivialDrive's Purchase parses them from purchase JSON.
     */
    public Purchase(String sku, String orderId, String originalJson) {
        this.sku = sku;
        this.orderId = orderId;
        this.originalJson = originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
