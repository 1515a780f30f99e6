/*
 * Shows a list of past results that the user can open or delete, leaving the subclasses to supply
 * the rows, the messages and the deletion. onResume wires up three things: a click, which opens
 * the results screen; a long click, which starts the action mode; and modal multi-choice, which is
 * handled by the one shared listener. That listener counts the checked rows and flips each row's
 * own checked flag. The delete paths read that flag, ask for confirmation, call the subclass hooks
 * and then rebuild the adapter through syncListAdapter.
 */
package uk.co.fenlafen.android.kiji.qtk.history;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.result.ResultsActivity;

public abstract class ResultListFragment extends ListFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "ResultListFragment";
    /**
     * Number of rows checked in the current action mode. onItemCheckedStateChanged raises and
     * lowers it, unCheckAll resets it to zero, and updateSelectedText shows it.
     */
    private int mSelectedCount = 0;
    /**
     * Replaced by syncListAdapter each time the data may have changed, so subclasses read rows by
     * position from whichever adapter is current.
     */
    protected HistoryListAdapter mListAdapter;
    /**
     * Set when a long click starts the action mode. While it is non-null, further long clicks are
     * reported as unhandled.
     */
    private ActionMode mActionMode;
    /**
     * Menu item in the action mode whose title shows the selection count. It is found in
     * onCreateActionMode and retitled by updateSelectedText.
     */
    private MenuItem mSelectedItem;

    public View onCreateView(@NotNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.history_list, container, false);
        // The fragment only asks for an options menu when inflation produced a view.
        if (rootView != null) {
            setHasOptionsMenu(true);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ListView resultsList = getListView();

        if (resultsList != null) {
            // Modal multi-choice lets checking a row start the contextual action mode through the
            // same listener that the long click uses.
            resultsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            resultsList.setMultiChoiceModeListener(mMultiChoiceModeListener);
            resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A row opens the results screen only when its result has both a type and
                    // text. The text goes in as a string, marked as coming from saved data.
                    HistoricalResult item = mListAdapter.getItem(position);
                    if (item.getType() != null) {
                        String resultString = item.getText();
                        if (resultString != null) {
                            Intent intent = new Intent(getActivity(), ResultsActivity.class);
                            intent.putExtra("result", resultString);
                            intent.putExtra("resultSourceKey", ResultsActivity.ResultSource.SAVED);
                            startActivity(intent);
                        }
                    }
                }
            });
            resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean handled;

                    if (mActionMode != null) {
                        handled = false;
                    } else {
                        mActionMode = getActivity().startActionMode(mMultiChoiceModeListener);
                        handled = true;
                    }
                    return handled;
                }
            });

            // Clears leftover check flags and the count before the adapter is rebuilt, so a
            // resumed list starts with nothing selected.
            unCheckAll();
            syncListAdapter();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before this fragment's own menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.fragment_result_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The home button finishes the host activity.
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            case R.id.actionResultListDeleteAll:
                confirmAndDeleteAll();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void confirmAndDeleteAll() {
        AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmationDialogBuilder.setMessage(getDeleteAllConfirmString())
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // After the subclass deletes, the adapter is rebuilt so the list shows the
                    // current data.
                    deleteAllResults();
                    syncListAdapter();
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    private void confirmAndDeleteSelected(final ActionMode mode) {
        AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmationDialogBuilder.setMessage(getDeleteSelectedConfirmString())
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The indexes stay valid during this loop because the adapter is only replaced
                    // afterwards by syncListAdapter. Each checked row is passed to deleteResult by
                    // its position.
                    for (int i = 0; i < mListAdapter.getCount(); i++) {
                        HistoricalResult result = mListAdapter.getItem(i);
                        if (result.isChecked()) {
                            deleteResult(i);
                        }
                    }
                    syncListAdapter();
                    // Finishing the mode triggers onDestroyActionMode, which clears the remaining
                    // checks.
                    if (mode != null) {
                        mode.finish();
                    }
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    private void unCheckAll() {
        if (mListAdapter != null) {
            mListAdapter.unCheckAll();
        }
        mSelectedCount = 0;
    }

    private void syncListAdapter() {
        ArrayList<HistoricalResult> results = getResultList();
        mListAdapter = HistoryListAdapter.getInstance(getActivity(), results, getNoDataText());
        setListAdapter(mListAdapter);
    }

    private void updateSelectedText() {
        String newTitle = mSelectedCount + " ";

        // Only exactly one item takes the singular string. For example, 1 gives "1 " plus
        // item_selected, while 0 or 3 use items_selected.
        if (mSelectedCount <= 1 && mSelectedCount != 0) {
            newTitle += getString(R.string.item_selected);
        } else {
            newTitle += getString(R.string.items_selected);
        }
        mSelectedItem.setTitle(newTitle);
    }

    /**
     * Subclass hooks: the rows to show, the empty-list text, the two confirmation messages, and
     * deletion of everything or of the row at a given position.
     */
    protected abstract ArrayList<HistoricalResult> getResultList();
    protected abstract String getNoDataText();
    protected abstract String getDeleteAllConfirmString();
    protected abstract String getDeleteSelectedConfirmString();
    protected abstract void deleteAllResults();
    protected abstract void deleteResult(int location);

    /**
     * One listener serves both the list's modal choice mode and the action mode started by a long
     * click.
     */
    private AbsListView.MultiChoiceModeListener mMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                mSelectedCount++;
            } else {
                mSelectedCount--;
            }
            updateSelectedText();
            // Flipping the row's own flag keeps HistoricalResult.isChecked in step with the list's
            // check state, and confirmAndDeleteSelected depends on that.
            mListAdapter.getItem(position).toggle();
            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.fragment_result_list_edit, menu);
                mSelectedItem = menu.findItem(R.id.actionResultListSelected);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is left unchanged when the mode is prepared.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.actionResultListDeleteAll:
                    // The mode ends as soon as the dialog is shown, without waiting for the user's
                    // answer.
                    confirmAndDeleteAll();
                    mode.finish();
                    break;
                case R.id.actionResultListDelete:
                    // The mode is passed along so that it is finished only once the user confirms.
                    confirmAndDeleteSelected(mode);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            unCheckAll();
        }
    };
}
