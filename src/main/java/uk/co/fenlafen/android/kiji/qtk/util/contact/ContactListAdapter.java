/*
 * Turns a Contact into a flat, checkable list for a ListView and later writes the user's choices
 * back onto that contact. getInstance walks phone numbers, emails, web addresses, postal
 * addresses, then notes and nickname. For each group that has entries it adds one separator row
 * followed by one row per entry, each pre-checked from default shared preferences. Rows are
 * ContactDetail objects whose selected flag toggleSelection flips in place, and
 * setEnabledFieldsOnContact gathers those flags per category in list order.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.fenlafen.android.kiji.qtk.R;

public class ContactListAdapter extends ArrayAdapter<ContactListAdapter.ContactDetail> {

    private static final String TAG = "CreateContactListAdapter";

    public static final String NOTES_TITLE = "Notes";
    public static final String NICKNAME_TITLE = "Nickname";

    /**
     * Returns null when either argument is null. Groups always appear in the order phone, email,
     * web, address, more, and a group with no entries gets no separator.
     */
    public static ContactListAdapter getInstance(Context context, Contact contact) {
        ContactListAdapter ret = null;
        if (context != null && contact != null) {
            ArrayList<ContactDetail> data = new ArrayList<ContactDetail>();
            if (contact.hasNumbers()) {
                data.add(new ContactDetail(ContactCategory.PHONE));
                addToList(data, contact.numbers(), ContactCategory.PHONE, context);
            }
            if (contact.hasEmails()) {
                data.add(new ContactDetail(ContactCategory.EMAIL));
                addToList(data, contact.emails(), ContactCategory.EMAIL, context);
            }
            if (contact.hasUrls()) {
                data.add(new ContactDetail(ContactCategory.WEB));
                addToList(data, contact.urls(), ContactCategory.WEB, context);
            }
            if (contact.hasAddresses()) {
                data.add(new ContactDetail(ContactCategory.ADDRESS));
                // Each address is flattened to a single string with ", " between its parts.
                addToList(data, contact.simpleAddresses(", "), ContactCategory.ADDRESS, context);
            }
            // Notes and nickname share one MORE separator. Their checked defaults come from their
            // own preference keys rather than from ContactCategory.defaultSelected, and both
            // default to true when unset.
            if (contact.hasNotes() || contact.hasNickname()) {
                data.add(new ContactDetail(ContactCategory.MORE));
                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean notesSelected = sharedPrefs.getBoolean("pref_key_contact_text", true);
                boolean nicknameSelected = sharedPrefs.getBoolean("pref_key_contact_nickname", true);
                if (contact.hasNotes()) {
                    data.add(new ContactDetail(NOTES_TITLE, contact.notes(), notesSelected));
                }
                if (contact.hasNickname()) {
                    data.add(new ContactDetail(NICKNAME_TITLE, contact.nickname(), nicknameSelected));
                }
            }
            ret = new ContactListAdapter(context, data);
        }
        return ret;
    }

    /**
     * Appends one row per entry in the map's keySet order, the same positions
     * setEnabledFieldsOnContact later reports back. A null map adds nothing. The title is the
     * key's toString, so a PhoneType.CELL key gives "Mobile"; a null key gives an empty title.
     */
    private static <T> void addToList(ArrayList<ContactDetail> list, HashMap<T, String> map,
            ContactCategory category, Context context) {
        if (map != null) {
            for (T key : map.keySet()) {
                boolean checked = true;
                // Without a context every row starts checked; with one, the category's preference
                // decides, e.g. PHONE reads "pref_key_contact_phone".
                if (context != null) {
                    checked = category.defaultSelected(context);
                }
                String keyString = key == null ? "" : key.toString();
                list.add(new ContactDetail(keyString, map.get(key), category, checked));
            }
        }
    }

    private ContactListAdapter(Context context, ArrayList<ContactDetail> data) {
        super(context, R.layout.contact, data);
    }

    /**
     * Builds one boolean array per list category, where index i is the selection of that
     * category's i-th row in adapter order. MORE rows are told apart by title; a missing notes or
     * nickname row leaves its flag false. Example: rows PHONE separator, Home (checked), Mobile
     * (unchecked) give numbers = {true, false} and empty arrays elsewhere.
     */
    public void setEnabledFieldsOnContact(Contact contact) {
        ArrayList<Boolean> numbers = new ArrayList<Boolean>();
        ArrayList<Boolean> emails = new ArrayList<Boolean>();
        ArrayList<Boolean> urls = new ArrayList<Boolean>();
        ArrayList<Boolean> addresses = new ArrayList<Boolean>();
        boolean notes = false;
        boolean nickname = false;
        for (int i = 0; i < getCount(); i++) {
            ContactDetail item = getItem(i);
            // Separator rows carry no selection and would otherwise add a spurious flag to their
            // category.
            if (!item.isSeparator) {
                switch (item.category) {
                    case PHONE:
                        numbers.add(item.selected);
                        break;
                    case EMAIL:
                        emails.add(item.selected);
                        break;
                    case WEB:
                        urls.add(item.selected);
                        break;
                    case ADDRESS:
                        addresses.add(item.selected);
                        break;
                    case MORE:
                        if (item.title.equals(NOTES_TITLE)) {
                            notes = item.selected;
                        } else if (item.title.equals(NICKNAME_TITLE)) {
                            nickname = item.selected;
                        }
                }
            }
        }
        contact.setEnabledFields(toArray(numbers), toArray(emails),
                toArray(urls), toArray(addresses), notes, nickname);
    }

    public void setChecksForCardType(ContactCard.CardType cardType) {
    }

    /**
     * Invalidating the data set makes the list redraw so the checkbox shows the new state;
     * separators are left unchanged by ContactDetail.toggle.
     */
    public void toggleSelection(int position) {
        ContactListAdapter.ContactDetail item = getItem(position);
        if (item != null) {
            item.toggle();
            notifyDataSetInvalidated();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        View ret = null;
        ContactDetail item = getItem(position);
        if (item != null) {
            LayoutInflater inflater =
                    (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item.isSeparator) {
                ret = inflater.inflate(R.layout.contact_list_separator, parentView, false);
                if (ret != null) {
                    TextView textView =
                            (TextView)ret.findViewById(R.id.createListSeparatorText);
                    textView.setText(item.title);
                }
            } else {
                ret = inflater.inflate(R.layout.contact_list_item, parentView, false);
                if (ret != null) {
                    TextView title = (TextView)ret.findViewById(R.id.createListTitle);
                    if (item.title != null && !item.title.equals("")) {
                        title.setText(item.title);
                    } else {
                        // A zero height hides the title of entries whose key produced an empty
                        // title.
                        title.setHeight(0);
                    }
                    TextView text = (TextView)ret.findViewById(R.id.createListText);
                    text.setText(item.text);
                    CheckBox checkBox = (CheckBox) ret.findViewById(R.id.createListCheckbox);
                    checkBox.setChecked(item.selected);
                    Log.v(TAG, "Contact list item: " + title);
                }
            }
        }
        return ret;

    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSeparator;
    }

    private boolean[] toArray(ArrayList<Boolean> list) {
        boolean[] ret = new boolean[list.size()];
        int i = 0;
        for (Boolean value : list) {
            ret[i++] = value;
        }
        return ret;
    }

    /**
     * One list row, either a category separator or a selectable entry; its public fields are
     * changed in place by the adapter.
     */
    public static class ContactDetail {

        public String title;
        public String text;
        public boolean selected;
        public boolean isSeparator;
        public ContactCategory category;

        /**
         * Separator row: its title is the enum constant name, e.g. "EMAIL", and it is never
         * selected.
         */
        public ContactDetail(ContactCategory category) {
            this.category = category;
            title = category.toString();
            text = "";
            selected = false;
            isSeparator = true;
        }

        /**
         * Entry row filed under MORE, used for notes and nickname.
         */
        public ContactDetail(String title, String text, boolean selected) {
            this.category = ContactCategory.MORE;
            this.title = title;
            this.text = text;
            this.selected = selected;
            isSeparator = false;
        }

        public ContactDetail(String title, String text, ContactCategory category, boolean selected) {
            this.category = category;
            this.title = title;
            this.text = text;
            this.selected = selected;
            isSeparator = false;
        }

        public void toggle() {
            if (!isSeparator) {
                selected = !selected;
            }
        }

    }

    public enum ContactCategory {

        PHONE,
        EMAIL,
        WEB,
        ADDRESS,
        MORE;

        /**
         * Reads the boolean preference "pref_key_contact_" plus the lower-cased constant name,
         * defaulting to true; WEB reads "pref_key_contact_web".
         */
        public boolean defaultSelected(Context context) {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPrefs.getBoolean("pref_key_contact_" + toString().toLowerCase(), true);
        }

    }

}
