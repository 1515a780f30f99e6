/*
 * Shows a Contact passed under CONTACT_KEY in two fragments, a header and a list, inside the
 * contact layout. The menu adds an action that saves the contact to the device's contacts and
 * reports the outcome with a toast. Up navigation and other menu items are handled by
 * DetailActivity.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.contact.Contact;
import uk.co.fenlafen.android.kiji.qtk.util.contact.ContactHeaderFragment;
import uk.co.fenlafen.android.kiji.qtk.util.contact.ContactListFragment;

/**
 * Load a contact detail view.
 */
public class ContactDetailActivity extends DetailActivity {
    /**
     * Tag string; it is not used in this class.
     */
    private static final String TAG = "ContactDetailActivity";
    /**
     * Kept for addContact; null when the extra is missing.
     */
    private Contact mContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        // Without a contact no fragments are added, and the add action adds nothing.
        mContact = (Contact) getIntent().getSerializableExtra(Contact.CONTACT_KEY);

        if (mContact != null) {
            // Both fragments share this bundle and read the contact from CONTACT_KEY.
            Bundle arguments = new Bundle();
            arguments.putSerializable(Contact.CONTACT_KEY, mContact);

            FragmentManager fragmentManager = getFragmentManager();
            Fragment contactHeader =
                new ContactHeaderFragment();
            contactHeader.setArguments(arguments);
            // replace leaves exactly one fragment in each container, and the tags let the
            // fragments be found later by name.
            fragmentManager.beginTransaction().replace(
                R.id.headerContainer,
                contactHeader, "ContactHeaderFragment").commit();

            Fragment contactList = new ContactListFragment();
            contactList.setArguments(arguments);
            fragmentManager.beginTransaction().replace(
                R.id.listContainer,
                contactList, "ContactListFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the contact actions and then lets Activity build the rest of the menu.
        getMenuInflater().inflate(R.menu.activity_actions_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        switch(itemId) {
            case R.id.actionAddContact:
                // finish is called after addContact whether or not the add succeeded, so the
                // screen always closes on this action.
                addContact();
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Uses the application context for the add and for both toasts. Does nothing, and shows no
     * toast, when the context or the contact is null.
     */
    private void addContact() {
        Context context = getApplicationContext();
        if (context != null && mContact != null) {
            // addToContacts returns whether the insert worked; on false the user is pointed to the
            // app's permissions.
            boolean added = mContact.addToContacts(context);
            if (added) {
                Toast.makeText(
                    context, "Added contact " +
                    mContact.displayName(), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(
                    context, "Unable to add contact. Please check application permissions.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
