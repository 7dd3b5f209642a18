package com.mivonex.carcamerapro.billing;

import com.android.billingclient.api.g_2;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesQueried(List<g_2> purchases);
}
