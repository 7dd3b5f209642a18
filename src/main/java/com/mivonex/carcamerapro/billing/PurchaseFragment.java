package com.mivonex.carcamerapro.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.c_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.i_2;
import com.android.billingclient.api.k;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.billing.sku.SkuRowData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseFragment extends c_2 {
    private BillingProvider billingProvider;
    private SkuAdapter adapter;
    private TextView errorText;
    private View loadingView;
    private RecyclerView recyclerView;

    private void setListVisible(boolean value) {
        recyclerView.setVisibility(value ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void showErrorIfEmpty() {
        if (f() != null && !f().isFinishing()) {
            loadingView.setVisibility(View.GONE);
            errorText.setText(R.string.billing_make_sure_internet_is_connected);
            if (adapter.a() == 0) {
                errorText.setVisibility(View.VISIBLE);
            } else errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        b(0, R.style.AppTheme);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acquire_fragment, container, false);
        errorText = rootView.findViewById(R.id.error_textview);
        recyclerView = rootView.findViewById(R.id.list);
        loadingView = rootView.findViewById(R.id.screen_wait);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PurchaseFragment.this.f() != null) {
                    PurchaseFragment.this.f().finish();
                }
            }
        });
        toolbar.setTitle(R.string.button_purchase);

        setListVisible(true);
        attachBillingProvider((BillingProvider)f());

        return rootView;
    }

    public void attachBillingProvider(BillingProvider billingProvider) {
        this.billingProvider = billingProvider;

        if (recyclerView != null) {
            adapter = new SkuAdapter(this.billingProvider, f());
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(m()));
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
        final List<SkuRowData> skuRowDataList = new ArrayList<>();

        k querySkuDetailsListener = new k() {
            @Override
            public void a(int responseCode, List<i_2> skuDetailsList) {
                if (responseCode == 0 && skuDetailsList != null) {
                    for (i_2 skuDetails : skuDetailsList) {
                        skuRowDataList.add(new SkuRowData(skuDetails.d(), skuDetails.e(), skuDetails.b(),
                                skuDetails.a(), skuDetails.f(), skuDetails.c()));
                    }
                    if (skuRowDataList.size() == 0) {
                        showErrorIfEmpty();
                    } else {
                        Collections.sort(skuRowDataList);
                        adapter.setItems(skuRowDataList);
                        setListVisible(false);
                        showErrorIfEmpty();
                    }
                }
            }
        };

        List<String> purchaseItems = billingProvider.getBillingManager().getSubscriptionSkus("inapp");
        if (purchaseItems != null && purchaseItems.size() > 0) {
            billingProvider.getBillingManager().querySkuDetails("inapp", purchaseItems, querySkuDetailsListener);
        }

        purchaseItems = billingProvider.getBillingManager().getSubscriptionSkus("subs");
        if (purchaseItems != null && purchaseItems.size() > 0) {
            billingProvider.getBillingManager().querySkuDetails("subs", purchaseItems, querySkuDetailsListener);
        }

        showErrorIfEmpty();
    }
}
