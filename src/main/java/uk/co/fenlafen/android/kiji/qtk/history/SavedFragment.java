/*
 * Fills the shared result list with up to 100 saved results from HistoryManager. Deletion here
 * unmarks results as saved rather than removing them from history.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import java.util.ArrayList;

import uk.co.fenlafen.android.kiji.qtk.R;

public class SavedFragment extends ResultListFragment {

    @Override
    protected ArrayList<HistoricalResult> getResultList() {
        return HistoryManager.getInstance().getSaved(100);
    }

    @Override
    protected String getNoDataText() {
        return getString(R.string.no_saved);
    }

    @Override
    protected String getDeleteAllConfirmString() {
        return getString(R.string.confirm_delete_all_list_saved);
    }

    @Override
    protected String getDeleteSelectedConfirmString() {
        return getString(R.string.confirm_delete_list_saved);
    }

    @Override
    protected void deleteAllResults() {
        HistoryManager.getInstance().unMarkAllSaved();
    }

    @Override
    protected void deleteResult(int location) {
        // Looks up the row in the current adapter by its position, then unmarks it by the result's
        // date.
        HistoricalResult item = mListAdapter.getItem(location);
        if (item != null) {
            HistoryManager.getInstance().unMarkSaved(item.getDate());
        }
    }
}
