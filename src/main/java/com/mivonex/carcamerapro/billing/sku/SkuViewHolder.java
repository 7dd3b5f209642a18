/*
 * Holds the views of one product row for a RecyclerView adapter, which fills the public fields,
 * and reports taps on the state button as the row's adapter position.
 */
package com.mivonex.carcamerapro.billing.sku;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivonex.carcamerafree.R;

public final class SkuViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView priceView;
    public TextView descriptionView;
    public ImageView skuIconView;
    public Button stateButton;

    public SkuViewHolder(View view, final OnItemClickListener listener) {
        super(view);

        this.titleView = view.findViewById(R.id.title);
        this.priceView = view.findViewById(R.id.price);
        this.descriptionView = view.findViewById(R.id.description);
        this.skuIconView = view.findViewById(R.id.sku_icon);
        this.stateButton = view.findViewById(R.id.state_button);

        // Layouts without a state button are allowed and then report no clicks; the listener must
        // be non-null when the button exists.
        if (stateButton != null) {
            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows later moves, and it is
                    // RecyclerView.NO_POSITION once the row is gone.
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
