// Stand-in for anjlab's android-inapp-billing-v3 SkuDetails: the stand-in BillingProcessor never makes one.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    /** productId */
    public final String a;
    /** priceText */
    public final String h;

    public SkuDetails(String productId, String priceText) {
        this.a = productId;
        this.h = priceText;
    }
}
