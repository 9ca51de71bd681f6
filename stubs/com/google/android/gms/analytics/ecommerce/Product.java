// Stand-in for Google Analytics' enhanced-ecommerce Product.
package com.google.android.gms.analytics.ecommerce;

/**
 * toString gives quantity then name, such as 2 x Coins, and that text is all HitBuilders keeps.
 */
public class Product {
    private String name;
    private int quantity;

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return quantity + " x " + name;
    }
}
