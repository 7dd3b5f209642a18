/*
 * Shows the list of subscription plans with their prices, a loading view while prices are fetched,
 * and a connection message when nothing could be loaded. On view creation it takes the
 * BillingManager from the host activity and queries SKU details at once. It also registers a setup
 * listener, so the query repeats when the first billing connection succeeds. Each successful
 * response fills the shared adapter and switches from loading to the list, and a tapped row is
 * handled by SkuAdapter.
 */
package com.mivonex.carcamerapro.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.billing.sku.SkuRowData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseFragment extends DialogFragment {
    private BillingProvider billingProvider;
    private SkuAdapter adapter;
    private TextView errorText;
    private View loadingView;
    private RecyclerView recyclerView;

    /**
     * The list and the loading view are always shown opposite each other.
     */
    private void showLoading(boolean loading) {
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showErrorIfEmpty() {
        // SKU responses arrive asynchronously and may land after the activity has started
        // finishing, so the views are left alone then.
        if (getActivity() != null && !getActivity().isFinishing()) {
            loadingView.setVisibility(View.GONE);
            errorText.setText(R.string.billing_make_sure_internet_is_connected);
            // The error text is visible only while the adapter holds no rows.
            if (adapter.getItemCount() == 0) {
                errorText.setVisibility(View.VISIBLE);
            } else errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acquire_fragment, container, false);
        errorText = rootView.findViewById(R.id.error_textview);
        recyclerView = rootView.findViewById(R.id.list);
        loadingView = rootView.findViewById(R.id.screen_wait);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow finishes the whole host activity, not just this fragment.
                if (PurchaseFragment.this.getActivity() != null) {
                    PurchaseFragment.this.getActivity().finish();
                }
            }
        });
        toolbar.setTitle(R.string.button_purchase);

        showLoading(true);
        // The host must implement BillingProvider, or this cast throws ClassCastException. The
        // views must already be found, because attachBillingProvider uses them.
        attachBillingProvider((BillingProvider)getActivity());

        return rootView;
    }

    public void attachBillingProvider(BillingProvider billingProvider) {
        this.billingProvider = billingProvider;

        // The query runs at once only when the view exists. The setup listener below can run it
        // again, so rows may arrive from either path.
        if (recyclerView != null) {
            adapter = new SkuAdapter(this.billingProvider, getActivity());
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            queryPurchases();
        }

        this.billingProvider.getBillingManager().setSetupListener(new SetupFinishedListener() {
            @Override
            public void onSetupFinished() {
                queryPurchases();
            }
        });
    }

    private void queryPurchases() {
        // Both queries' callbacks append to this one list, so the adapter always receives the
        // combined rows gathered so far.
        final List<SkuRowData> skuRowDataList = new ArrayList<>();

        SkuDetailsResponseListener querySkuDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Zero is the library's OK code. Any other code or a null list changes nothing on
                // screen.
                if (responseCode == 0 && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuRowDataList.add(new SkuRowData(skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getPrice(),
                                skuDetails.getDescription(), skuDetails.getType(), skuDetails.getPriceAmountMicros()));
                    }
                    if (skuRowDataList.size() == 0) {
                        showErrorIfEmpty();
                    } else {
                        // Rows are ordered by SkuRowData's own comparison before display.
                        Collections.sort(skuRowDataList);
                        adapter.setItems(skuRowDataList);
                        showLoading(false);
                        showErrorIfEmpty();
                    }
                }
            }
        };

        // BillingManager defines no "inapp" SKUs, so this lookup returns null and only the
        // subscription query below is sent.
        List<String> purchaseItems = billingProvider.getBillingManager().getSubscriptionSkus("inapp");
        if (purchaseItems != null && purchaseItems.size() > 0) {
            billingProvider.getBillingManager().querySkuDetails("inapp", purchaseItems, querySkuDetailsListener);
        }

        purchaseItems = billingProvider.getBillingManager().getSubscriptionSkus("subs");
        if (purchaseItems != null && purchaseItems.size() > 0) {
            billingProvider.getBillingManager().querySkuDetails("subs", purchaseItems, querySkuDetailsListener);
        }

        // This runs before any asynchronous response arrives, so an empty adapter hides the
        // loading view and shows the connection message. A later successful response reveals the
        // list and hides the message again.
        showErrorIfEmpty();
    }
}
