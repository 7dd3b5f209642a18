/*
 * Empty base class for BillingManager; its constructor ignores the activity.
 */
package com.mivonex.carcamerapro.billing;

import android.app.Activity;

public abstract class BillingManagerBase {
    public BillingManagerBase(final Activity activity) {}
}
