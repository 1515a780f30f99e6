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
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import uk.co.fenlafen.android.kiji.qtk.R;
import uk.co.fenlafen.android.kiji.qtk.util.contact.Contact;
import uk.co.fenlafen.android.kiji.qtk.util.contact.ContactListAdapter.ContactDetail;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

    /** The device's contacts, as far as a batch of inserts goes: it keeps every row. */
    public static class Contacts extends ContentProvider {
        final List<ContentValues> mRows = new ArrayList<ContentValues>();

        @Override public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            return ContentUris.withAppendedId(uri, mRows.size());
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ContactDetailActivity start(String code) {
        AddressBookParsedResult parsed = (AddressBookParsedResult) ResultParser.parseResult(
                new Result(code, null, null, BarcodeFormat.QR_CODE));
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("contactKey", new Contact(parsed))).setup().get();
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
        assertNull(activity.findViewById(R.id.contactImage));

        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            ContactDetail row = (ContactDetail) list.getItemAtPosition(i);
            rows.add(row.isSeparator ? row.title : row.title + ":" + row.text + ":" + row.selected);
        }
        assertEquals("[PHONE, :01234 567890:true, EMAIL, :ann@example.com:true, MORE, Notes:Hi:true]",
                rows.toString());

        list.performItemClick(null, 1, 1);
        assertFalse(((ContactDetail) list.getItemAtPosition(1)).selected);
    }

    @Test
    public void addPutsTheNameAndNumbersIntoTheDevicesContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(info).get();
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
        assertEquals("1", contacts.mRows.get(1).getAsString("raw_contact_id"));
        assertEquals("Added contact Ann Lee", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aOneWordNameIsTheDisplayName() {
        ContactDetailActivity activity = start("MECARD:N:Bob;TEL:0123;;");

        assertEquals("Bob", text(activity, R.id.contactNameText));
    }
}
