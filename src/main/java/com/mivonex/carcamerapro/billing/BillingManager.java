package com.mivonex.carcamerapro.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BillingManager extends BillingManagerBase implements h_2 {

    private static final String TAG = "c";
    private static final String SUB_PER_1_MONTH_TRIAL = "sub_per_1_month_trial_1";
    private static final String SUB_PER_1_MONTH = "sub_per_1_month_1";
    private static final String SUB_PER_3_MONTHS = "sub_per_3_months_2";
    private static final String SUB_PER_6_MONTHS = "sub_per_6_months_1";
    private static final String SUB_PER_12_MONTHS = "sub_per_12_months_1";

    private final b_2 billingClient;
    private final Activity activity;
    private SetupFinishedListener setupListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private g_2 autoRenewingPurchase;

    private static final HashMap<String, List<String>> subscriptionSkus;

    static {
        subscriptionSkus = new HashMap<>();
        subscriptionSkus.put("subs", Arrays.asList(SUB_PER_1_MONTH, SUB_PER_3_MONTHS, SUB_PER_6_MONTHS, 
            SUB_PER_12_MONTHS));
    }

    public BillingManager(Activity activity) {
        super(activity);

        this.activity = activity;
        b_2.b_3 builder = b_2.a(this.activity);
        builder.a(this);
        billingClient = builder.a();
        billingClient.a(new d_2() {
            public void a(int billingResponseCode) {
                if (billingResponseCode == 0 && setupListener != null) {
                    setupListener.onSetupFinished();
                }
            }

            public void a() {}
        });
    }

    public void launchTrial() {
        String sku = SUB_PER_1_MONTH_TRIAL;
        String back_date = "subs";
        launchPurchaseFlow(sku, back_date);
    }

    void launchPurchaseFlow(final String sku, final String skuType) {
        executeWhenReady(new Runnable() {
            public void run() {
                e_2.b_2 builder = e_2.h();
                builder.b(skuType);
                builder.a(sku);
                e_2 purchaseParams = builder.a();
                billingClient.a(activity, purchaseParams);
            }
        });
    }

    @Override
    public void a(int responseCode, List<g_2> purchases) {
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onUpdate();
        }
    }

    List<String> getSubscriptionSkus(String itemType) {
        return subscriptionSkus.get(itemType);
    }

    void querySkuDetails(final String itemType, final List<String> skuList,
                         final k listener) {
        executeWhenReady(new Runnable() {
            public void run() {
                j.b_2 builder = j.c();
                builder.a(skuList);
                builder.a(itemType);
                j params = builder.a();
                billingClient.a(params, new k() {
                    @Override
                    public void a(int responseCode, List<i_2> skuDetailsList) {
                        listener.a(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    private void queryPurchases(final PurchasesListener listener) {
        executeWhenReady(new Runnable() {
            public void run() {
                g_2.a_2 result = billingClient.a("subs");
                listener.onPurchasesQueried(result.a());
            }
        });
    }

    // Reads the current time from an NTP server; delivers null when it cannot be read
    private void fetchNetworkTime(final TimeListener listener) {
        c.b.a.a_2.d_2<Date> serverTime = new c.b.a.a_2.d_2<>();
        serverTime.a(new c.b.a.a_2.c_2<Date>() {
            @Override
            public Date a() {
                long timeout = -1;
                try {
                    i.a.a.a.b.a_2 timeClient = new i.a.a.a.b.a_2();
                    try {
                        timeClient.c(500);
                        timeClient.a(500);
                        timeClient.a("time.nist.gov");
                        timeout = timeClient.c().getTime();
                        return new Date(timeout);
                    } finally {
                        timeClient.b();
                    }
                } catch (Exception e) {}
                return timeout != -1 ? new Date(timeout) : null;
            }
        });
        serverTime.a(new c.b.a.a_2.e_2<Date>() {
            @Override
            public void a(Date date) {
                listener.onTimeReceived(date);
            }
        });

        serverTime.a().b();
    }

    public void checkPremium(final PremiumCheckListener premiumCheckListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(final List<g_2> purchases) {
                if (purchases == null || purchases.size() == 0) {
                    premiumCheckListener.onPremiumChecked(false);

                } else {
                    for (int i = 0; i < purchases.size(); i++) {
                        if (purchases.get(i).f()) {
                            autoRenewingPurchase = purchases.get(i);
                            Log.e(TAG, "hasPremiumFeatures() FOUND AUTO-RENEWING PURCHASE AT" + i + " purchase: " +
                                    String.valueOf(autoRenewingPurchase));
                        }
                    }

                    Collections.sort(purchases, new Comparator<g_2>() {
                        @Override
                        public int compare(g_2 object1, g_2 object2) {
                            if (object2.b() > object1.b()) {
                                return -1;
                            }
                            return object2.b() < object1.b() ? 1 : 0;
                        }
                    });

                    if (autoRenewingPurchase == null || !autoRenewingPurchase.f()) {
                        autoRenewingPurchase = purchases.get(purchases.size() - 1);
                    }

                    if (autoRenewingPurchase.f()) {
                        premiumCheckListener.onPremiumChecked(true);
                    } else {
                        fetchNetworkTime(new TimeListener() {
                            @Override
                            public void onTimeReceived(Date date) {
                                if (date == null) {
                                    date = new Date();
                                }

                                Date purchaseDate = new Date(autoRenewingPurchase.b());
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(purchaseDate);

                                int monthsAmount = 0;
                                int weeksAmount = 0;
                                int subId;
                                switch (autoRenewingPurchase.e()) {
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
                                Date purchaseDatePlusSubsFix = cal.getTime();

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

    void queryLatestPurchase(final LatestPurchaseListener latestPurchaseListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(List<g_2> purchases) {
                if (purchases == null || purchases.size() == 0) {
                    latestPurchaseListener.onLatestPurchase(null);

                } else {
                    g_2 latestPurchase = purchases.get(purchases.size() - 1);
                    if (!latestPurchase.f()) {
                        g_2 autoRenewingPurchase = null;
                        for (g_2 purchase : purchases) {
                            if (purchase.f()) {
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

    public void checkTrial(final TrialCheckListener trialCheckListener) {
        queryPurchases(new PurchasesListener() {
            @Override
            public void onPurchasesQueried(final List<g_2> purchases) {

                if (purchases == null || purchases.size() == 0) {
                    trialCheckListener.onTrialChecked(false);
                } else {
                    for (g_2 purchase : purchases) {
                        if (purchase.e().equals(SUB_PER_1_MONTH_TRIAL)) {
                            trialCheckListener.onTrialChecked(true);
                            break;
                        }
                    }
                }
            }
        });
    }

    private void executeWhenReady(final Runnable action) {
        if (billingClient.b()) {
            if (action != null) {
                action.run();
            }

        } else {
            billingClient.a(new d_2() {
                public void a() {
                }

                @Override
                public void a(int responseCode) {
                    if (responseCode == 0) {
                        if (action != null) {
                            action.run();
                        }
                    }
                }
            });
        }
    }

    public void destroy() {
        billingClient.a();
    }

    public void setSetupListener(SetupFinishedListener setupListener) {
        this.setupListener = setupListener;
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }
}
