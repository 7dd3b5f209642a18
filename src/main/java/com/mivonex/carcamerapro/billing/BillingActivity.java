/*
 * Hosts the purchase screen and keeps the application's premium and trial flags in step with
 * billing updates. onCreate builds the BillingManager before adding PurchaseFragment over the
 * content view, because the fragment casts this activity to BillingProvider and uses the manager
 * while creating its view. Each purchase update from the billing client triggers a premium check,
 * followed by a trial check when premium comes back false. onDestroy ends the billing connection.
 */
package com.mivonex.carcamerapro.billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.mivonex.carcamerapro.CarCameraApplication;

public class BillingActivity extends AppCompatActivity implements BillingProvider {
    private BillingManager billingManager;

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow and home icon are set only when the theme supplies an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        billingManager = new BillingManager(this);
        billingManager.setPurchasesUpdatedListener(new PurchasesUpdatedListener() {
            public void onUpdate() {
                billingManager.checkPremium(new PremiumCheckListener() {
                    public void onPremiumChecked(boolean statusPremium) {
                        // Results go into static application fields so other screens can read
                        // them. When premium is true the trial check is skipped and isSubscribed
                        // keeps its earlier value.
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

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, purchaseFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }
}
