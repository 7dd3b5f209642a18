/*
 * Receives whether any queried purchase has the trial SKU.
 */
package com.mivonex.carcamerapro.billing;

public interface TrialCheckListener {
    void onTrialChecked(boolean subscribed);
}
