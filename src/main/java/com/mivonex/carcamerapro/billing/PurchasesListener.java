/*
 * Receives subscription purchases from BillingManager's query; the list may be null.
 */
package com.mivonex.carcamerapro.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesQueried(List<Purchase> purchases);
}
