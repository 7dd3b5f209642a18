/*
 * Receives the premium-check result and stores it in CarCameraApplication.isPurchased. It
 * refreshes premium UI when the preview service and its interface exist, then starts the trial
 * check, whose ProStateListener reads showResume from this object.
 */
package com.mivonex.carcamerapro;

import com.mivonex.carcamerapro.billing.PremiumCheckListener;

class BillingStateListener implements PremiumCheckListener {

    final CarCameraActivity activity;
    final boolean showResume;

    BillingStateListener(CarCameraActivity activity, boolean showResume) {
        this.activity = activity;
        this.showResume = showResume;
    }

    @Override
    public void onPremiumChecked(boolean isPurchased) {
        CarCameraApplication.isPurchased = isPurchased;

        if (activity.previewService != null && activity.previewService.userInterface != null) {
            activity.previewService.userInterface.updatePremiumFeatures();
        }

        activity.billingManager.checkTrial(new ProStateListener(BillingStateListener.this));
    }
}
