// Stand-in for the Play Billing client 1.x SkuDetails (not served). The stand-in BillingClient never makes one;
// only a test builds them and hands them over with BillingClient.setTestSkuDetails.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String title;
    private final String description;

    /**
     * This takes the fields directly, unlike the real class, which parses them from the SKU
     * details JSON.
     */
    public SkuDetails(String sku, String type, String price, long priceAmountMicros, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
