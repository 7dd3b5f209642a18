/*
 * Shows the offered SKUs as rows and turns a row tap into either a purchase flow or a redirect to
 * subscription management. PurchaseFragment supplies rows through setItems, which replaces the
 * whole list and redraws it. A tap first asks the BillingManager for the user's current renewing
 * purchase. If there is none, or it has the tapped SKU, the billing flow opens for that row; a
 * different SKU shows the already-subscribed dialog instead.
 */
package com.mivonex.carcamerapro.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.billing.sku.SkuRowData;
import com.mivonex.carcamerapro.billing.sku.SkuViewHolder;
import com.mivonex.carcamerapro.util.DialogFactory;

import java.util.List;

public class SkuAdapter extends RecyclerView.Adapter<SkuViewHolder> implements
        SkuViewHolder.OnItemClickListener {
    private Context context;
    private BillingProvider billingProvider;
    private List<SkuRowData> skuDetails;

    SkuAdapter(BillingProvider billingProvider, Context context) {
        this.billingProvider = billingProvider;
        this.context = context;
    }

    private SkuRowData getItem(int position) {
        // Returns null while no list has been set; otherwise the position must lie inside the
        // list.
        return skuDetails == null ? null : skuDetails.get(position);
    }

    void setItems(List<SkuRowData> skuDetails) {
        this.skuDetails = skuDetails;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position) {
        final SkuRowData skuRow = getItem(position);
        if (skuRow != null) {
            holder.titleView.setText(skuRow.getTitle());
            holder.descriptionView.setText(skuRow.getDescription());
            holder.priceView.setText(skuRow.getPrice());
            holder.stateButton.setEnabled(true);

            int subId;
            // The four plan SKUs offered by BillingManager get the auto-renew icon, and other SKUs
            // leave the icon untouched.
            switch (skuRow.getSku()) {
                case "sub_per_1_month_1":
                    subId = 0;
                    break;
                case "sub_per_3_months_2":
                    subId = 1;
                    break;
                case "sub_per_6_months_1":
                    subId = 2;
                    break;
                case "sub_per_12_months_1":
                    subId = 3;
                    break;
                default:
                    subId = -1;
            }

            switch (subId) {
                case 0: case 1: case 2: case 3:
                    holder.skuIconView.setImageResource(R.drawable.ic_autorenew);
            }
        }
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewRow = inflater.inflate(R.layout.sku_details_row, viewGroup, false);
        // The adapter is the holder's click listener, so taps return to onItemClick with the row
        // position.
        return new SkuViewHolder(viewRow, this);
    }

    @Override
    public int getItemCount() {
        return skuDetails == null ? 0 : skuDetails.size();
    }

    @Override
    public void onItemClick(int position) {
        final SkuRowData skuRow = getItem(position);
        // The decision waits for the purchase query, so a tap does nothing if the billing client
        // cannot connect.
        billingProvider.getBillingManager().queryLatestPurchase(new LatestPurchaseListener() {
            @Override
            public void onLatestPurchase(final Purchase purchase) {
                // Same SKU as the current renewing purchase: the flow is launched again for it.
                if (purchase != null && skuRow != null && purchase.getSku().equals(skuRow.getSku())) {
                    billingProvider.getBillingManager().launchPurchaseFlow(skuRow.getSku(), skuRow.getBillingType());
                } else if (purchase != null && skuRow != null && !purchase.getSku().equals(skuRow.getSku())) {
                    // A different renewing plan is already active, so the dialog's callback sends
                    // the user to manage subscriptions instead of buying a second plan.
                    DialogFactory.showAlreadySubscribedDialog(context, null,
                            new DialogFactory.Callback() {
                                @Override
                                public void invoke() {
                                    try {
                                        // The market scheme opens the store app. When no activity
                                        // can handle it, the same page is opened in a browser.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://subscriptions?package=com.mivonex.carcamerafree")));
                                    } catch (ActivityNotFoundException e) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/account/subscriptions?package=com.mivonex.carcamerafree")));
                                    }
                                }
                            });
                } else if (skuRow != null) {
                    // No renewing purchase was found, so the flow opens for the tapped plan.
                    billingProvider.getBillingManager().launchPurchaseFlow(skuRow.getSku(), skuRow.getBillingType());
                }
            }
        });
    }
}
