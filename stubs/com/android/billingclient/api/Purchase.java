// Stand-in for the Play Billing client 1.x Purchase (not served). The stand-in BillingClient never makes one;
// only a test builds them and hands them over with BillingClient.setTestPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final boolean autoRenewing;

    /**
     * This takes the fields directly, unlike the real class, which is built from the purchase JSON
     * and its signature.
     */
    public Purchase(String sku, long purchaseTime, boolean autoRenewing) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", purchaseTime=" + purchaseTime + ", autoRenewing=" + autoRenewing + "}";
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
