/*
 * Binds each string of the array to one row, which is a LinearLayout holding a text view. The
 * holder looks up that text view once, when the row is inflated, so binding a recycled row only
 * sets its text.
 */
package com.mivonex.carcamerapro.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivonex.carcamerafree.R;

class ContributorsAdapter extends RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder> {

    /**
     * The array is held by reference, and its length sets the row count.
     */
    private String[] contributors;

    ContributorsAdapter(String[] contributors) {
        this.contributors = contributors;
    }

    @Override
    public void onBindViewHolder(ContributorViewHolder viewHolder, int position) {

        // The array is indexed by the holder's adapter position, not by the position argument.
        viewHolder.nameText.setText(contributors[viewHolder.getAdapterPosition()]);
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null array gives an empty list instead of failing.
        if(contributors != null)
        {
            return contributors.length;
        }
        return 0;
    }

    @Override
    public ContributorsAdapter.ContributorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // With attachToRoot false, the parent only supplies layout parameters and RecyclerView
        // attaches the row itself. The cast needs the layout's root to be a LinearLayout.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contributors_item, viewGroup, false);

        return new ContributorViewHolder(layout);
    }

    static class ContributorViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView nameText;

        ContributorViewHolder(LinearLayout view) {
            super(view);
            itemLayout = view;
            nameText = itemLayout.findViewById(R.id.contributor_tv);
        }
    }
}
