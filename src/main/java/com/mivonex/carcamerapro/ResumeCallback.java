/*
 * Delayed callback that opens the subscription dialog on the activity's preview service, reached
 * through the ProStateListener and BillingStateListener chain.
 */
package com.mivonex.carcamerapro;

import com.mivonex.carcamerapro.util.AppUtils;

class ResumeCallback implements AppUtils.DelayedCallback {

    final ProStateListener proStateListener;

    ResumeCallback(ProStateListener proStateListener) {
        this.proStateListener = proStateListener;
    }

    @Override
    public void run() {
        proStateListener.billingStateListener.activity.previewService.showSubscriptionDialog();
    }
}
