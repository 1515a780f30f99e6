/*
 * Shows a contact's details as a checkable list and forwards selection calls to its
 * ContactListAdapter. onCreateView reads the Contact from the fragment arguments, builds the
 * adapter and notifies viewLoadedListener. onViewCreated then wires taps to toggle rows. The
 * delegate methods need the adapter, so call them only after the view was created with a contact.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.jetbrains.annotations.NotNull;

import uk.co.fenlafen.android.kiji.qtk.R;

public class ContactListFragment extends ListFragment {

    private static final String TAG = "ContactListFragment";

    public interface ViewLoadedListener {

        public void viewLoaded();

    }

    /**
     * Must be assigned before onCreateView runs to get the callback, since only that method calls
     * it.
     */
    public ViewLoadedListener viewLoadedListener;

    private ContactListAdapter mAdapter;

    /**
     * Returns null and logs an error when the arguments are missing, hold no Contact under
     * Contact.CONTACT_KEY, or the layout fails to inflate; no adapter is set in those cases.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View ret = null;
        Bundle args = getArguments();
        if (args != null) {
            Contact contact = (Contact)args.getSerializable(Contact.CONTACT_KEY);
            ret = inflater.inflate(R.layout.contact_list, container, false);
            if (ret != null && contact != null) {
                mAdapter = ContactListAdapter.getInstance(getActivity(), contact);
                setListAdapter(mAdapter);
                if (viewLoadedListener != null) {
                    viewLoadedListener.viewLoaded();
                }
            } else {
                ret = null;
            }
        }
        if (ret == null) {
            Log.e(TAG, "Error: Must pass contact in Bundle");
        }
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView list = getListView();
        if (list != null) {
            // Each tap flips the tapped row's selection; a tap on a separator changes nothing
            // because ContactDetail.toggle ignores separators.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    mAdapter.toggleSelection(position);
                }
            });
        }
    }

    public void setChecksForCardType(ContactCard.CardType cardType) {
        mAdapter.setChecksForCardType(cardType);
    }

    public void setEnabledFieldsOnContact(Contact contact) {
        mAdapter.setEnabledFieldsOnContact(contact);
    }

}
