package com.mivonex.carcamerapro.billing;

import com.android.billingclient.api.g_2;

public interface LatestPurchaseListener {
    void onLatestPurchase(g_2 purchase);
}
