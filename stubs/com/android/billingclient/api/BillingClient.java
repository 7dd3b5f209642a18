// Stand-in for the Play Billing client 1.x BillingClient (com.android.billingclient:billing), which is not served.
// It answers as for a user who has paid nothing: setup finishes OK, no purchases, no SKU details, and a
// purchase flow buys nothing. Only a test's own call to the setters below can give it purchases or SKU details.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static List<Purchase> testPurchases = new ArrayList<>();
    private static List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static BillingFlowParams lastBillingFlow;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real client binds to the Play billing service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the purchases that queryPurchases reports from now on (null or empty for none).
     * Nothing in the app may call this.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases);
    }

    /**
     * For tests only: the SKU details that querySkuDetailsAsync reports from now on, each one when its
     * SKU is asked for under its type (null or empty for none). Nothing in the app may call this.
     */
    public static void setTestSkuDetails(List<SkuDetails> skuDetails) {
        testSkuDetails = skuDetails == null ? new ArrayList<SkuDetails>() : new ArrayList<>(skuDetails);
    }

    /**
     * For tests only: the params of the last purchase flow launched (null when none was), so a test can
     * see which SKU was asked for.
     */
    public static BillingFlowParams getTestLastBillingFlow() {
        return lastBillingFlow;
    }

    /** For tests only: forgets the last purchase flow, so that a test sees only the flows it launches. */
    public static void clearTestLastBillingFlow() {
        lastBillingFlow = null;
    }

    /** Setup finishes with OK (0), delivered on the main looper. */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Buys nothing: the listener hears USER_CANCELED (1) with no purchases, on the main looper. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastBillingFlow = params;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(1, null);
                }
            }
        });
        // This always returns USER_CANCELED, whereas the real client returns OK (0) once the
        // purchase screen is shown and reports the purchase to the listener later.
        return 1;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> result = new ArrayList<>();
        for (SkuDetails details : testSkuDetails) {
            if (params.skusList.contains(details.getSku()) && details.getType().equals(params.skuType)) {
                result.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(0, result);
            }
        });
    }

    /**
     * The type is ignored, so every test purchase comes back for any type; the real client returns
     * only purchases of the given type, with a response code.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
