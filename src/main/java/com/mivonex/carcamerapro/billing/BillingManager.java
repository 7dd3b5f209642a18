/*
 * Wraps the billing client: it opens the connection, lists the subscription plans, launches
 * purchase flows and decides premium and trial status from the user's subscription purchases.
 * Every query and flow goes through executeWhenReady, which runs the work at once when connected
 * or after a successful reconnect. checkPremium chains queryPurchases with fetchNetworkTime and
 * keeps the chosen purchase in the autoRenewingPurchase field across both callbacks. Library
 * purchase updates reach the host only as a bare onUpdate signal.
 */
package com.mivonex.carcamerapro.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.arasthel.asyncjob.AsyncJob;

import org.apache.commons.net.time.TimeTCPClient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BillingManager extends BillingManagerBase implements com.android.billingclient.api.PurchasesUpdatedListener {

    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * The trial SKU is left out of subscriptionSkus, so it never appears in the purchase list and
     * is reached only through launchTrial.
     */
    private static final String SUB_PER_1_MONTH_TRIAL = "sub_per_1_month_trial_1";
    private static final String SUB_PER_1_MONTH = "sub_per_1_month_1";
    private static final String SUB_PER_3_MONTHS = "sub_per_3_months_2";
    private static final String SUB_PER_6_MONTHS = "sub_per_6_months_1";
    private static final String SUB_PER_12_MONTHS = "sub_per_12_months_1";

    private final BillingClient billingClient;
    private final Activity activity;
    private SetupFinishedListener setupListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Shared by checkPremium and its time callback. It is reassigned only when a purchase
     * qualifies, so between calls it holds the previous call's choice.
     */
    private Purchase autoRenewingPurchase;

    /**
     * Maps a billing item type to the SKUs offered for it. Only "subs" has an entry, so any other
     * type, such as "inapp", yields null.
     */
    private static final HashMap<String, List<String>> subscriptionSkus;

    static {
        subscriptionSkus = new HashMap<>();
        subscriptionSkus.put("subs", Arrays.asList(SUB_PER_1_MONTH, SUB_PER_3_MONTHS, SUB_PER_6_MONTHS, 
            SUB_PER_12_MONTHS));
    }

    public BillingManager(Activity activity) {
        super(activity);

        this.activity = activity;
        BillingClient.Builder builder = BillingClient.newBuilder(this.activity);
        builder.setListener(this);
        billingClient = builder.build();
        // The setup listener hears of this first connection only when setup returns zero, the
        // library's OK code, and only if a listener is registered by then. A disconnect is ignored
        // here because executeWhenReady reconnects on demand.
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == 0 && setupListener != null) {
                    setupListener.onSetupFinished();
                }
            }

            public void onBillingServiceDisconnected() {}
        });
    }

    public void launchTrial() {
        String sku = SUB_PER_1_MONTH_TRIAL;
        String skuType = "subs";
        launchPurchaseFlow(sku, skuType);
    }

    /**
     * Because this goes through executeWhenReady, the flow opens immediately when connected, or
     * after a successful reconnect. It never opens if reconnecting fails.
     */
    void launchPurchaseFlow(final String sku, final String skuType) {
        executeWhenReady(new Runnable() {
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setType(skuType);
                builder.setSku(sku);
                BillingFlowParams purchaseParams = builder.build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    /**
     * The response code and purchase list are not passed on, so the listener is only told that
     * something changed and must query again itself.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onUpdate();
        }
    }

    List<String> getSubscriptionSkus(String itemType) {
        return subscriptionSkus.get(itemType);
    }

    /**
     * The library's response code and SKU details are forwarded unchanged to the caller's
     * listener, including failures and null lists.
     */
    void querySkuDetails(final String itemType, final List<String> skuList,
                         final SkuDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(itemType);
                SkuDetailsParams params = builder.build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    private void queryPurchases(final PurchasesListener listener) {
        executeWhenReady(new Runnable() {
            public void run() {
                // Reads subscriptions the billing client already knows about. The list may be
                // null, and every caller checks for that before use.
                Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
                listener.onPurchasesQueried(result.getPurchasesList());
            }
        });
    }

    // Reads the current time from an NTP server; delivers null when it cannot be read
    private void fetchNetworkTime(final TimeListener listener) {
        AsyncJob.AsyncJobBuilder<Date> serverTime = new AsyncJob.AsyncJobBuilder<>();
        serverTime.doInBackground(new AsyncJob.AsyncAction<Date>() {
            @Override
            public Date doAsync() {
                // Stays -1 unless the server time was read, and a successful read returns
                // directly.
                long timeout = -1;
                try {
                    TimeTCPClient timeClient = new TimeTCPClient();
                    try {
                        // Both the connect and the socket read are limited to 500 ms, so an
                        // unreachable server fails quickly.
                        timeClient.setDefaultTimeout(500);
                        timeClient.setConnectTimeout(500);
                        timeClient.connect("time.nist.gov");
                        timeout = timeClient.getDate().getTime();
                        return new Date(timeout);
                    } finally {
                        // Disconnects whether the read succeeded or threw, before the outcome
                        // leaves the inner try.
                        timeClient.disconnect();
                    }
                } catch (Exception e) {}
                // Reached only after an exception was swallowed, since success returned above, so
                // the listener receives null.
                return timeout != -1 ? new Date(timeout) : null;
            }
        });
        serverTime.doWhenFinished(new AsyncJob.AsyncResultAction<Date>() {
            @Override
            public void onResult(Date date) {
                listener.onTimeReceived(date);
            }
        });

        serverTime.create().start();
    }

    /**
     * An auto-renewing purchase grants premium at once. Otherwise the newest purchase counts only
     * until its period, measured from its purchase time, has passed by network time. An empty or
     * null purchase list reports false.
     */
    public void checkPremium(final PremiumCheckListener premiumCheckListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(final List<Purchase> purchases) {
                if (purchases == null || purchases.size() == 0) {
                    premiumCheckListener.onPremiumChecked(false);

                } else {
                    // If several purchases auto-renew, the last one in list order is kept.
                    for (int i = 0; i < purchases.size(); i++) {
                        if (purchases.get(i).isAutoRenewing()) {
                            autoRenewingPurchase = purchases.get(i);
                            Log.e(TAG, "hasPremiumFeatures() FOUND AUTO-RENEWING PURCHASE AT" + i + " purchase: " +
                                    String.valueOf(autoRenewingPurchase));
                        }
                    }

                    // Sorts in place by ascending purchase time, so the last element is the
                    // newest. For example, times 300, 100, 200 become 100, 200, 300.
                    Collections.sort(purchases, new Comparator<Purchase>() {
                        @Override
                        public int compare(Purchase object1, Purchase object2) {
                            if (object2.getPurchaseTime() > object1.getPurchaseTime()) {
                                return -1;
                            }
                            return object2.getPurchaseTime() < object1.getPurchaseTime() ? 1 : 0;
                        }
                    });

                    // With no auto-renewing purchase, the newest purchase is judged instead,
                    // whatever its SKU.
                    if (autoRenewingPurchase == null || !autoRenewingPurchase.isAutoRenewing()) {
                        autoRenewingPurchase = purchases.get(purchases.size() - 1);
                    }

                    if (autoRenewingPurchase.isAutoRenewing()) {
                        premiumCheckListener.onPremiumChecked(true);
                    } else {
                        // Only this branch waits on the network. The other results are delivered
                        // directly inside the purchase query callback.
                        fetchNetworkTime(new TimeListener() {
                            @Override
                            public void onTimeReceived(Date date) {
                                if (date == null) {
                                    // Falls back to the device clock when the server time could
                                    // not be read.
                                    date = new Date();
                                }

                                Date purchaseDate = new Date(autoRenewingPurchase.getPurchaseTime());
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(purchaseDate);

                                int monthsAmount = 0;
                                int weeksAmount = 0;
                                int subId;
                                // Any SKU not listed gets id -1. Both amounts then stay zero, so
                                // the purchase expires at its own purchase time.
                                switch (autoRenewingPurchase.getSku()) {
                                    case SUB_PER_1_MONTH_TRIAL:
                                        subId = 0;
                                        break;
                                    case SUB_PER_1_MONTH:
                                        subId = 1;
                                        break;
                                    case SUB_PER_3_MONTHS:
                                        subId = 2;
                                        break;
                                    case SUB_PER_6_MONTHS:
                                        subId = 3;
                                        break;
                                    case SUB_PER_12_MONTHS:
                                        subId = 4;
                                        break;
                                    default:
                                        subId = -1;
                                }

                                // The trial lasts two weeks, and each paid plan adds its number of
                                // months.
                                switch (subId) {
                                    case 0:
                                        monthsAmount = 0;
                                        weeksAmount = 2;
                                        break;
                                    case 1:
                                        monthsAmount = 1;
                                        weeksAmount = 0;
                                        break;
                                    case 2:
                                        monthsAmount = 3;
                                        weeksAmount = 0;
                                        break;
                                    case 3:
                                        monthsAmount = 6;
                                        weeksAmount = 0;
                                        break;
                                    case 4:
                                        monthsAmount = 12;
                                        weeksAmount = 0;
                                        break;
                                }

                                // The purchase stays valid until its purchase time plus the subscription period
                                cal.add(Calendar.MONTH, monthsAmount);
                                cal.add(Calendar.WEEK_OF_YEAR, weeksAmount);
                                // Calendar clamps the day to the month's end. For example, a
                                // one-month purchase on 31 January expires on 28 February, or 29
                                // in a leap year, at the same time of day.
                                Date purchaseDatePlusSubsFix = cal.getTime();

                                // Premium holds only while the expiry is strictly later than the
                                // reference time, so an expiry equal to it counts as expired.
                                if (purchaseDatePlusSubsFix.after(date)) {
                                    premiumCheckListener.onPremiumChecked(true);
                                } else {
                                    premiumCheckListener.onPremiumChecked(false);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reports the last entry of the queried list if it auto-renews. Otherwise it reports the first
     * auto-renewing purchase in list order, or null when none renews or the list is empty. The
     * list is not sorted here.
     */
    void queryLatestPurchase(final LatestPurchaseListener latestPurchaseListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchases) {
                if (purchases == null || purchases.size() == 0) {
                    latestPurchaseListener.onLatestPurchase(null);

                } else {
                    Purchase latestPurchase = purchases.get(purchases.size() - 1);
                    if (!latestPurchase.isAutoRenewing()) {
                        Purchase autoRenewingPurchase = null;
                        for (Purchase purchase : purchases) {
                            if (purchase.isAutoRenewing()) {
                                autoRenewingPurchase = purchase;
                                break;
                            }
                        }
                        latestPurchaseListener.onLatestPurchase(autoRenewingPurchase);

                    } else {
                        latestPurchaseListener.onLatestPurchase(latestPurchase);
                    }
                }
            }
        });
    }

    /**
     * Reports true as soon as any queried purchase has the trial SKU, whether or not it renews. It
     * reports false when there are no purchases.
     */
    public void checkTrial(final TrialCheckListener trialCheckListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(final List<Purchase> purchases) {

                if (purchases == null || purchases.size() == 0) {
                    trialCheckListener.onTrialChecked(false);
                } else {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(SUB_PER_1_MONTH_TRIAL)) {
                            trialCheckListener.onTrialChecked(true);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * When connected, the action runs on the calling thread. Otherwise a new connection is started
     * and the action runs only if setup returns zero; on any other code or a disconnect it is
     * dropped, so callers waiting on a listener get no callback.
     */
    private void executeWhenReady(final Runnable action) {
        if (billingClient.isReady()) {
            if (action != null) {
                action.run();
            }

        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == 0) {
                        if (action != null) {
                            action.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called from BillingActivity.onDestroy to release the client connection.
     */
    public void destroy() {
        billingClient.endConnection();
    }

    /**
     * Must be set before the first connection finishes for that setup to be reported. Reconnects
     * made by executeWhenReady use their own listener and never call it.
     */
    public void setSetupListener(SetupFinishedListener setupListener) {
        this.setupListener = setupListener;
    }

    /**
     * Only one listener is held, and a new call replaces the previous one.
     */
    public void setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }
}
