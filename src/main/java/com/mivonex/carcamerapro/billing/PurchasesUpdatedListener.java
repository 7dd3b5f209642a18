/*
 * Signals that purchases changed and carries no data, so receivers query again.
 */
package com.mivonex.carcamerapro.billing;

public interface PurchasesUpdatedListener {
    void onUpdate();
}
