/*
 * Renders a contact as vCard 3.0 text, one property per line, and offers it as an email attachment
 * named contact.vcf. Addresses, numbers, URLs and emails are filtered through the contact's
 * per-entry enabled flags, and the note through its notes flag. Name, company and title are always
 * written when they are non-empty.
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import uk.co.fenlafen.android.kiji.qtk.util.EmailAttachment;
import uk.co.fenlafen.android.kiji.qtk.util.StringHelpers;

public class VCard extends ContactCard implements EmailAttachment.Attachment {

    private final static String TAG = "VCard";

    private final static String EMAIL_ATTACHMENT_FILENAME = "contact.vcf";

    /**
     * Cached attachment URI, created at most once per instance.
     */
    private Uri mUri;

    public VCard(Contact contact) {
        super(contact);
    }

    @Override
    protected void createCardString(Contact contact) {
        String note = null;
        if (contact.isNotesEnabled()) {
            note = contact.notes();
        }
        HashMap<String, String> addresses = contact.simpleAddresses(";");
        String[] lines = new String[] {
            "BEGIN:VCARD",
            "VERSION:3.0",
            createVCardLine("N", contact.displayName()),
            createVCardLine("ORG", contact.company()),
            createVCardLine("TITLE", contact.companyTitle()),
            createVCardLines("ADR", addresses, contact.areAddressesEnabled()),
            createVCardLines("TEL", contact.numbers(), contact.areNumbersEnabled()),
            createVCardLines("URL", contact.urls(), contact.areUrlsEnabled()),
            createVCardLines("EMAIL", contact.emails(), contact.areEmailsEnabled()),
            createVCardLine("NOTE", note),
            "END:VCARD"
        };
        mCardString = StringHelpers.join(lines, "\n");
    }

    @Override
    public Uri getEmailAttachment(Context context) {
        // The file is written only on the first call; later calls return the same URI with the
        // text as it stood then.
        if (mUri == null) {
            mUri = EmailAttachment.createUri(context, EMAIL_ATTACHMENT_FILENAME, mCardString);
        }
        return mUri;
    }

    /**
     * Returns null for a null or empty value, so the property is left out. Example: ("ORG", "")
     * gives null, while ("ORG", "X") gives "ORG:X".
     */
    private String createVCardLine(String title, String value) {
        String ret = null;
        if (value != null && !value.equals("")) {
            ret = title + ":" + value;
        }
        return ret;
    }

    // Only entries whose matching flag in enabled is set are written out.
    private <T> String createVCardLines(String title, HashMap<T, String> map, boolean[] enabled) {
        String ret = null;
        // Returns null for a null or empty map, or when the flag count differs from the map size.
        // Flags are matched by position against keySet order. Example: a phone map {CELL: "555"}
        // with flags {true} gives "TEL;CELL:555".
        if (map != null && map.size() > 0 && map.size() == enabled.length) {
            String[] array = new String[map.size()];
            int j = 0;
            int i = 0;
            for (T key : map.keySet()) {
                if (i < enabled.length && enabled[i]) {
                    String[] data = new String[]{title, createVCardType(key)};
                    String modifiedTitle = StringHelpers.join(data, ";");
                    array[j++] = createVCardLine(modifiedTitle, map.get(key));
                }
                i++;
            }
            ret = StringHelpers.join(array, "\n");
        }
        return ret;
    }

    /**
     * Gives the vCard TYPE for PhoneType, EmailType or UrlType keys; any other key, such as the
     * String keys of the address map, gives null.
     */
    private <T> String createVCardType(T type) {
        String ret = null;
        if (type instanceof PhoneType) {
            ret = ((PhoneType)type).toVCardString();
        } else if (type instanceof EmailType) {
            ret = ((EmailType)type).toVCardString();
        } else if (type instanceof UrlType) {
            ret = ((UrlType)type).toVCardString();
        }
        return ret;
    }

}
