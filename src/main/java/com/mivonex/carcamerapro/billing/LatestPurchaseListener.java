/*
 * Receives the purchase chosen by queryLatestPurchase, or null.
 */
package com.mivonex.carcamerapro.billing;

import com.android.billingclient.api.Purchase;

public interface LatestPurchaseListener {
    void onLatestPurchase(Purchase purchase);
}
