/*
 * Tests the contact detail screen and the Contact model under Robolectric. The Contacts provider
 * below is registered at the contacts authority, so the app's reads and inserts of device contacts
 * land in memory. Scanned codes are parsed by ZXing into a Contact, which is passed to the
 * activity as the contactKey extra. The tests then read the header views, the list rows, the rows
 * the Add menu item inserts, the latest toast and whether the activity is finishing. Each test
 * that checks inserts first builds a new provider, so its mRows starts empty.
 */
package uk.co.fenlafen.android.kiji.qtk.result.detail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.contact.Contact;
import uk.co.fenlafen.android.kiji.qtk.util.contact.ContactCard;
import uk.co.fenlafen.android.kiji.qtk.util.contact.ContactListAdapter.ContactDetail;
import uk.co.fenlafen.android.kiji.qtk.util.contact.PhoneType;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    /**
     * The device's contacts: it keeps every row a batch inserts, and holds Ann (contact 7, raw
     * contact 3, with a nickname, a mobile number and a photo) and Bob (contact 8, no data).
     */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are kept in insert order for this one provider instance, and the tests read them
         * back after the activity has run.
         */
        final List<ContentValues> mRows = new ArrayList<ContentValues>();
        static final String[] DATA = {"contact_id", "raw_contact_id", "mimetype", "data1", "data2"};

        @Override public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // The returned id is the row count after adding, so the first insert (the raw contact)
            // gets id 1 and later rows can refer to it.
            return ContentUris.withAppendedId(uri, mRows.size());
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The answer depends only on the path shape: a data path gives Ann's data rows, a
         * three-segment path such as contacts/7/photo gives a photo, and anything else gives one
         * contact row.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            List<String> path = u.getPathSegments();
            MatrixCursor c;
            if (path.get(0).equals("data")) {
                c = new MatrixCursor(DATA);
                for (Object[] row : new Object[][] {
                        {"7", "3", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Annie", null},
                        {"7", "3", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "0123", "2"}}) {
                    // The selection must start with one of the DATA column names followed by a
                    // space, such as "contact_id = ?". Rows are kept whose value in that column
                    // equals the first argument, so "7" keeps both of Ann's rows and "8" keeps
                    // none.
                    if (row[Arrays.asList(DATA).indexOf(s.split(" ")[0])].equals(a[0])) c.addRow(row);
                }
            } else if (path.size() == 3) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A real 2×2 PNG is encoded so that the photo bytes in data15 can be decoded as an
                // image.
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                c = new MatrixCursor(new String[] {"data15"});
                c.addRow(new Object[] {png.toByteArray()});
            } else {
                c = new MatrixCursor(new String[] {"_id", "display_name"});
                // The id is echoed from the path. Only "7" is named "Ann Lee", and every other id
                // is named "Bob".
                c.addRow(new Object[] {path.get(1), path.get(1).equals("7") ? "Ann Lee" : "Bob"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The code must parse as an address book result such as a MECARD or vCard; any other result
     * type fails the cast.
     */
    private static Contact scanned(String code) {
        return new Contact((AddressBookParsedResult) ResultParser.parseResult(
                new Result(code, null, null, BarcodeFormat.QR_CODE)));
    }

    /**
     * Registering under ContactsContract.AUTHORITY routes the activity's contact URIs to this
     * provider.
     */
    private static Contacts deviceContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        return Robolectric.buildContentProvider(Contacts.class).create(info).get();
    }

    /**
     * setup() runs create, start and resume. Idling the main looper then runs anything those
     * posted, so the views are filled before the assertions read them.
     */
    private ContactDetailActivity start(String code) {
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("contactKey", scanned(code))).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private String text(ContactDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHeaderAndCheckableRowsFromAMecard() {
        ContactDetailActivity activity = start(
                "MECARD:N:Lee,Ann;ORG:Fenlafen;TEL:01234 567890;EMAIL:ann@example.com;NOTE:Hi;;");

        assertEquals("Ann Lee", text(activity, R.id.contactNameText));
        assertEquals("Fenlafen", text(activity, R.id.contactCompanyText));
        // A scanned contact carries no photo, so the image view is not in the layout at all.
        assertNull(activity.findViewById(R.id.contactImage));

        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            ContactDetail row = (ContactDetail) list.getItemAtPosition(i);
            // Separators are recorded by title alone and other rows as title:text:selected. Every
            // data row starts out selected.
            rows.add(row.isSeparator ? row.title : row.title + ":" + row.text + ":" + row.selected);
        }
        assertEquals("[PHONE, :01234 567890:true, EMAIL, :ann@example.com:true, MORE, Notes:Hi:true]",
                rows.toString());

        // Position 1 is the first phone row, just below the PHONE separator; clicking it clears
        // its selected flag.
        list.performItemClick(null, 1, 1);
        assertFalse(((ContactDetail) list.getItemAtPosition(1)).selected);
    }

    @Test
    public void addPutsTheNameAndNumbersIntoTheDevicesContacts() {
        Contacts contacts = deviceContacts();
        ContactDetailActivity activity = start(
                "BEGIN:VCARD\nN:Lee;Ann\nNICKNAME:Annie\nTEL:01234 567890\nEND:VCARD");

        shadowOf(activity).clickMenuItem(R.id.actionAddContact);

        List<String> rows = new ArrayList<String>();
        for (ContentValues row : contacts.mRows) {
            rows.add(row.getAsString("mimetype") + "=" + row.getAsString("data1"));
        }
        // The nickname goes in the nickname row's own column (data1), as the provider stores it.
        assertEquals("[null=null, " + "vnd.android.cursor.item/name=Ann Lee, "
                + "vnd.android.cursor.item/nickname=Annie, "
                + "vnd.android.cursor.item/phone_v2=01234 567890]", rows.toString());
        // The name row points at raw contact 1, the id the provider returned for the first insert.
        assertEquals("1", contacts.mRows.get(1).getAsString("raw_contact_id"));
        assertEquals("Added contact Ann Lee", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addKeepsTwoUntypedUrlsAndEmailsOfAMecard() {
        Contacts contacts = deviceContacts();
        shadowOf(start("MECARD:N:Bob;EMAIL:a@example.com;EMAIL:b@example.com;"
                + "URL:http://a.example;URL:http://b.example;;")).clickMenuItem(R.id.actionAddContact);

        List<String> rows = new ArrayList<String>();
        for (ContentValues row : contacts.mRows) {
            // Email rows carry type 3 and website rows type 7, which are the Email and Website
            // TYPE_OTHER constants.
            rows.add(row.getAsString("data1") + "/" + row.getAsString("data2"));
        }
        // containsAll ignores row order and the name and raw contact rows.
        assertTrue(rows.containsAll(Arrays.asList("a@example.com/3", "b@example.com/3",
                "http://a.example/7", "http://b.example/7")));
        assertEquals("Added contact Bob", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addWithNoContactAddsNothing() {
        Contacts contacts = deviceContacts();
        // The intent carries no contactKey extra, so the activity has no contact; Add still
        // finishes it, but inserts nothing.
        ContactDetailActivity activity =
                Robolectric.buildActivity(ContactDetailActivity.class, new Intent()).setup().get();

        shadowOf(activity).clickMenuItem(R.id.actionAddContact);
        assertTrue(contacts.mRows.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeviceContactIsReadFromItsOwnDataRows() throws Exception {
        deviceContacts();
        Context app = RuntimeEnvironment.getApplication();
        Contact ann = new Contact(app, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7));

        assertEquals("Ann Lee", ann.displayName());
        assertEquals("Annie", ann.nickname());
        // The phone row's data2 of "2" is Phone.TYPE_MOBILE, which the Contact maps to
        // PhoneType.CELL.
        assertEquals("0123", ann.numbers().get(PhoneType.CELL));
        assertTrue(ann.hasImage());
        // It can be handed to another screen, as an intent's extras are.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ann);
        // A contact with no data rows has none.
        Contact bob = new Contact(app, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8));
        assertEquals("Bob", bob.displayName());
        // The data query for "8" matches no rows, so Bob gets a name but no numbers.
        assertFalse(bob.hasNumbers());
    }

    @Test
    public void theVCardHoldsTheNote() {
        // The MECARD's NOTE field must come out as its own NOTE line in the vCard text.
        assertTrue(scanned("MECARD:N:Bob;NOTE:Hi;;").getCardString(ContactCard.CardType.V_CARD)
                .contains("\nNOTE:Hi\n"));
    }

    @Test
    public void aOneWordNameIsTheDisplayName() {
        ContactDetailActivity activity = start("MECARD:N:Bob;TEL:0123;;");

        // A name with no comma-separated parts is shown as it stands.
        assertEquals("Bob", text(activity, R.id.contactNameText));
    }
}
