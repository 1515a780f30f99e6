/*
 * Base screen for picking one value from a list. A subclass supplies the adapter for the type
 * named by the SUBTITLE_KEY extra, and the key and value that belong to a row position. A tap
 * returns RESULT_OK with that single extra and finishes; up returns RESULT_OK with no data, which
 * ResultsActivity ignores.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.Serializable;

import uk.co.fenlafen.android.kiji.qtk.R;

/**
 * Lets the user pick one value from a list and returns it as the activity result.
 */
abstract public class ValueSelectActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The value type may be null when the extra is absent; each subclass decides how to handle
        // that.
        String valueType = getIntent().getStringExtra(ResultListAdapter.SUBTITLE_KEY);
        setListAdapter(getListAdapter(valueType));
        setContentView(R.layout.value_select);

        ListView listView = getListView();
        if (listView != null) {
            listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            Intent newIntent = new Intent();
                            // Positions map straight to values through getValue, so the adapter
                            // rows and getValue must follow the same order.
                            newIntent.putExtra(getKey(), getValue(position));
                            setResult(RESULT_OK, newIntent);

                            finish();
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                // No data is attached, so the caller sees no selection.
                setResult(RESULT_OK, null);

                finish();
                // Applied after finish, so only the exit slide plays.
                overridePendingTransition(0, android.R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Extra name under which the picked value is returned.
     */
    abstract protected String getKey();

    /**
     * Value returned for the tapped row position.
     */
    abstract protected Serializable getValue(int position);

    /**
     * Adapter that fills the list for the given value type.
     */
    abstract protected ListAdapter getListAdapter(String valueType);

}
