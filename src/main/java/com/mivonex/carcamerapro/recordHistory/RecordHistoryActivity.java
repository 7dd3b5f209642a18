/*
 * Binds the static historyRows to a RecordHistoryAdapter that also holds the application's
 * recordHistoryManager. The sort and edit buttons change the adapter's grouping or mode and then
 * rebind the whole list. A swipe reaches deleteRow, which first marks and hides the row and
 * deletes its files only after the Snackbar closes without an undo. onDestroy deletes the files of
 * rows still marked. A tutorial text stays on screen until it is tapped once.
 */
package com.mivonex.carcamerapro.recordHistory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.CarCameraApplication;
import com.mivonex.carcamerapro.util.PreferenceStore;

import java.util.ArrayList;

/**
 * Shows the history that RecordHistoryAdapter.loadHistory built. The buttons toggle the sort order
 * and edit mode; in edit mode a recording swiped away is deleted unless its undo is taken.
 */
public class RecordHistoryActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and handed to the adapter as it is, so it must be filled before the
     * activity is created.
     */
    public static ArrayList<RecordHistoryAdapter.RowData> historyRows;
    /**
     * Read by the sort button to pick the other order; the button's handler never writes it.
     */
    public static boolean sortDescending;

    private RecyclerView recyclerView;
    private RecordHistoryAdapter adapter;
    /**
     * Starts false on every creation. The edit button flips it, and getSwipeDirs reads it.
     */
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_history);

        recyclerView = findViewById(R.id.record_history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordHistoryAdapter(this, historyRows, CarCameraApplication.recordHistoryManager);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.record_history_sort_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the order opposite to the current one. Regrouping rebuilds the rows, so
                // the whole data set is reported as changed.
                if (sortDescending) {
                    adapter.regroupRowsAscending();
                } else {
                    adapter.regroupRowsDescending();
                }
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.record_history_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                adapter.setEditMode(editMode);
                adapter.notifyDataSetChanged();
            }
        });

        // Drag flags of 0 turn moving off, so onMove never reorders anything. Left and right
        // swipes are the default, and getSwipeDirs narrows them for each row.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Returning 0 blocks the swipe outside edit mode, for a holder already detached
                // from the adapter (NO_POSITION), and for header rows.
                if (!editMode || position == RecyclerView.NO_POSITION || adapter.rows.get(position).isHeader) return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is taken when the swipe ends; deleteRow keeps it for both the undo
                // and the dismissal.
                deleteRow(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);

        final TextView tutorial = findViewById(R.id.record_history_tutorial);
        // Once completion is stored, the tutorial view keeps whatever visibility the layout gives
        // it.
        if (!PreferenceStore.isRecordHistoryTutorialCompleted(this)) {
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceStore.setRecordHistoryTutorialCompleted(RecordHistoryActivity.this, true);
                    tutorial.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The row leaves the list at once; its files go when the undo offer ends without an undo.
     */
    private void deleteRow(final int position) {
        // The row is only marked and reported as removed here. Its files stay on disk until the
        // Snackbar is dismissed without an undo.
        adapter.markRow(position);
        adapter.notifyItemRemoved(position);
        Snackbar.make(recyclerView, R.string.record_history_snackbar_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.record_history_snackbar_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The undo reinserts the row at the position the swipe removed it from,
                        // mirroring the removal notice.
                        adapter.unmarkRow(position);
                        adapter.notifyItemInserted(position);
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Any dismissal other than the undo action deletes the files: a timeout, a
                        // swipe, or another Snackbar replacing this one. After an undo the row is
                        // already unmarked.
                        if (event != DISMISS_EVENT_ACTION) {
                            adapter.deleteFirstMarkedRow(position);
                            // Files and rows have changed beyond the earlier single-row notices,
                            // so every row is rebound.
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Rows still waiting for their undo offer to end are deleted with the screen.
        adapter.deleteMarkedFiles();
        super.onDestroy();
    }
}
