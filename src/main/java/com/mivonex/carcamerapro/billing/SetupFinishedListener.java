/*
 * Called when the billing client's first connection succeeds.
 */
package com.mivonex.carcamerapro.billing;

public interface SetupFinishedListener {
    void onSetupFinished();
}
