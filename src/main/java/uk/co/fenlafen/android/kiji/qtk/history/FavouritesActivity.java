/*
 * Shows the saved list by putting a SavedFragment into the activity's content area. When launched
 * with the saveLastResultKey extra, it first marks the newest history entry as saved, keyed by
 * that entry's timestamp.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FavouritesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only the extra's presence matters; its value is never read.
        if (intent.hasExtra("saveLastResultKey")) {
            HistoryManager hm = HistoryManager.getInstance();
            HistoricalResult saveResult = hm.getLatest();
            if (saveResult != null)
                hm.markSaved(saveResult.getDate());
        }

		ResultListFragment fragment = new SavedFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

}
