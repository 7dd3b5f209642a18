package com.mivonex.carcamerapro.billing;

import android.os.Bundle;

import androidx.appcompat.app.d_2;
import androidx.fragment.app.n;

import com.mivonex.carcamerapro.CarCameraApplication;

public class BillingActivity extends d_2 implements BillingProvider {
    private BillingManager billingManager;

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (m() != null) {
            m().d(true);
        }
        if (m() != null) {
            m().e(true);
        }

        billingManager = new BillingManager(this);
        billingManager.setPurchasesUpdatedListener(new PurchasesUpdatedListener() {
            public void onUpdate() {
                billingManager.checkPremium(new PremiumCheckListener() {
                    public void onPremiumChecked(boolean statusPremium) {
                        CarCameraApplication.isPurchased = statusPremium;

                        if (!CarCameraApplication.isPurchased) {
                            billingManager.checkTrial(new TrialCheckListener() {
                                @Override
                                public void onTrialChecked(boolean statusSubscribed) {
                                    CarCameraApplication.isSubscribed = statusSubscribed;
                                }
                            });
                        }
                    }
                });
            }
        });

        PurchaseFragment purchaseFragment = new PurchaseFragment();

        n transaction = i().a();
        transaction.a(android.R.id.content, purchaseFragment);
        transaction.a();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }
}
