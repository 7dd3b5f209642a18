/*
 * Shows the contributor names from a string array resource as a vertical list under a toolbar with
 * an up arrow, and opens a contributors dialog over it when created. The dialog is kept in a field
 * so onPause can dismiss it. Because it is only shown in onCreate, it comes back only when the
 * activity is created again.
 */
package com.mivonex.carcamerapro.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivonex.carcamerafree.R;
import com.mivonex.carcamerapro.util.DialogFactory;

public class ContributorsActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onPause; null means no dialog is being held.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contributors);
        RecyclerView recyclerView = findViewById(R.id.contributors_recycler_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        String[] contributors = getResources().getStringArray(R.array.contributors);
        ContributorsAdapter adapter = new ContributorsAdapter(contributors);
        recyclerView.setAdapter(adapter);
        dialog = DialogFactory.showContributorsDialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow acts like Back, and the item is still passed on to the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }
}
