/*
 * Second step of the billing check: it receives the trial result, may schedule the subscription
 * dialog, and stores the result in CarCameraApplication.isSubscribed.
 */
package com.mivonex.carcamerapro;

import com.mivonex.carcamerapro.billing.TrialCheckListener;
import com.mivonex.carcamerapro.util.AppUtils;

class ProStateListener implements TrialCheckListener {

    final BillingStateListener billingStateListener;

    ProStateListener(BillingStateListener billingStateListener) {
        this.billingStateListener = billingStateListener;
    }

    @Override
    public void onTrialChecked(boolean isTrialEnabled) {

        // Show the subscription dialog with a delay only when the state has just changed to enabled.
        if (billingStateListener.showResume && !CarCameraApplication.isSubscribed && isTrialEnabled) {

            int SHOW_RESUME_DELAY = 500;
            AppUtils.runDelayedOnUiThread(
                    billingStateListener.activity, SHOW_RESUME_DELAY, new ResumeCallback(ProStateListener.this));
        }

        // Written after the check, so the check sees the previous state: false before and true
        // now, with showResume true, schedules the dialog 500 ms later.
        CarCameraApplication.isSubscribed = isTrialEnabled;
    }
}
