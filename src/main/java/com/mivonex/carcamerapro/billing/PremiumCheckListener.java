/*
 * Receives checkPremium's verdict on whether premium features are active.
 */
package com.mivonex.carcamerapro.billing;

public interface PremiumCheckListener {
    void onPremiumChecked(boolean purchased);
}
