/*
 * Lets fragments and adapters reach the host activity's BillingManager.
 */
package com.mivonex.carcamerapro.billing;

public interface BillingProvider {
    BillingManager getBillingManager();
}
